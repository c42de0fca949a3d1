package com.client.pedius.connection;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.json.ApiIntResult;
import com.client.pedius.restyle.AskConfirmEmail;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the core service to send the confirmation mail again, or (change true) to move the account
 * to a new address, checked with the password, and send the mail there. The answer goes to
 * getResult, null when the request failed.
 */
public class SendRequestForConfirmEmail extends AsyncTask<Object, Void, ApiIntResult> {

	private AskConfirmEmail activity;

	/**
	 * params: [0] AskConfirmEmail, [1] new address, [2] password, [3] Boolean change.
	 */
	@Override
	protected ApiIntResult doInBackground(Object... params) {
		activity = (AskConfirmEmail) params[0];
		String email = (String) params[1];
		String password = (String) params[2];
		boolean change = (Boolean) params[3];

		SharedPreferences preferences = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences();
		String url = preferences.getString("pref_server_address", "") + "send_confirm_email.json";
		RequestBody body = new FormBody.Builder()
				.add("cookie", preferences.getString("COOKIE", ""))
				.add("change", Boolean.toString(change))
				.add("email", change ? email : "")
				.add("password", change ? Encoding.to_sha256(password) : "")
				.build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			if (response.code() == HttpURLConnection.HTTP_OK) {
				return new Gson().fromJson(response.body().string(), ApiIntResult.class);
			}
			Log.d("SendRequestForConfirmEmail", "error " + response.code());
		} catch (Exception e) {
			Log.d("SendRequestForConfirmEmail", "exception " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(ApiIntResult result) {
		activity.getResult(result);
	}
}
