package com.client.pedius.restyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.connection.OnTaskCompletedPedius;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.steflc.restmobile.RestClient;

import org.json.JSONObject;

/**
 * Saves one account value on the core service: a form POST of the session cookie and the given
 * name/value pairs to pref_server_address + endpoint + ".json". The answer JSON, or null when
 * the request or its answer failed, goes to the listener on the UI thread.
 */
public class AccountDataSender extends AsyncTask<String, Void, JSONObject> {

    private final String url;
    private final String cookie;
    private final OnTaskCompletedPedius listener;

    public AccountDataSender(Context context, String endpoint, OnTaskCompletedPedius listener) {
        SharedPreferences preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();
        this.url = preferences.getString("pref_server_address", "") + endpoint + ".json";
        this.cookie = preferences.getString("COOKIE", "");
        this.listener = listener;
    }

    /** params: name, value, name, value ... */
    @Override
    protected JSONObject doInBackground(String... params) {
        RestClient client = new RestClient(url, 80000);
        client.AddParam("cookie", cookie);
        for (int i = 0; i + 1 < params.length; i += 2)
            client.AddParam(params[i], params[i + 1]);
        try {
            client.Execute(RestClient.RequestMethod.POST);
            return new JSONObject(client.getResponse());
        } catch (Exception e) {
            Log.d("AccountDataSender", url + " failed: " + e + " " + client.getErrorMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onTaskCompletedPedius(result);
    }
}
