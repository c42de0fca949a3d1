/*
 * Posts the cookie as a form to company_status.json at the stored server address on a background
 * thread and parses the body as a JSON object. A non-200 code or an exception is logged and yields
 * null, which onPostExecute drops, so the listener is called at most once and only on the UI
 * thread.
 */
package com.client.pedius.connection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the core service for the company status of the logged user (its "companyID", if any). The
 * listener hears only a successful answer.
 */
public class CompanyHttpRequest extends AsyncTask<Void, Void, JSONObject> {

	private Activity activity;
	private OnTaskCompletedPedius listener;
	private String cookie;

	public CompanyHttpRequest(Activity activity, OnTaskCompletedPedius listener, String cookie) {
		this.activity = activity;
		this.listener = listener;
		this.cookie = cookie;
	}

	@Override
	protected JSONObject doInBackground(Void... voids) {
		String url = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "company_status.json";
		// A null cookie is sent as an empty field, so the form never gets a null value.
		RequestBody body = new FormBody.Builder().add("cookie", cookie == null ? "" : cookie).build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			if (response.code() == HttpURLConnection.HTTP_OK) {
				return new JSONObject(response.body().string());
			}
			Log.d("CompanyHttpRequest", "error " + response.code());
		} catch (Exception e) {
			Log.d("CompanyHttpRequest", "exception " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			listener.onTaskCompletedPedius(result);
		}
	}
}
