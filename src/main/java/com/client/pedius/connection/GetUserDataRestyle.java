/*
 * Takes the activity as its only parameter, reads the cookie through it, posts that cookie to
 * get_user_data.json and passes the raw body back to the same activity on the UI thread.
 */
package com.client.pedius.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.restyle.AccountMenuActivity;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads the account data (UserCredential JSON) from the core service with the stored cookie and
 * hands it to setData, or "-1" when the request fails.
 */
public class GetUserDataRestyle extends AsyncTask<AccountMenuActivity, Void, String> {

	private AccountMenuActivity activity;

	@Override
	protected String doInBackground(AccountMenuActivity... params) {
		// Kept in a field because onPostExecute needs the activity to deliver the result.
		activity = params[0];
		String url = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "get_user_data.json";
		RequestBody body = new FormBody.Builder()
				.add("cookie", activity.readAStringStringSharedPreferences("COOKIE", "")).build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			if (response.code() == HttpURLConnection.HTTP_OK) {
				return response.body().string();
			}
			Log.d("GetUserDataRestyle", "error " + response.code());
		} catch (Exception e) {
			Log.d("GetUserDataRestyle", "exception " + e);
		}
		// A non-200 code and an exception both fall through to this sentinel, so setData runs once
		// for every execution.
		return "-1";
	}

	@Override
	protected void onPostExecute(String result) {
		activity.setData(result);
	}
}
