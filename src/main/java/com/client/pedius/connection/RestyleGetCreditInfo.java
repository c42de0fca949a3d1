/*
 * Fetches the user's credit on a background thread with the given cookie and hands it to the
 * ChooseContactRestyle screen on the UI thread; any failure ends in showErrMin.
 */
package com.client.pedius.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.json.Credit;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads the user's credit from the core service: showMin with it, or showErrMin when the request
 * fails.
 */
public class RestyleGetCreditInfo extends AsyncTask<Void, Void, Credit> {

	private String cookie;
	private ChooseContactRestyle activity;
	/**
	 * requestCode only tags the log lines of this request.
	 */
	private int requestCode;

	public RestyleGetCreditInfo(String cookie, ChooseContactRestyle activity, int requestCode) {
		this.cookie = cookie;
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	protected Credit doInBackground(Void... voids) {
		String url = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "get_credit.json";
		// A null cookie is sent as an empty field.
		RequestBody body = new FormBody.Builder().add("cookie", cookie == null ? "" : cookie).build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			// Only 200 is parsed; any other code or an exception falls through to null, and an
			// empty body also gives null from Gson.
			if (response.code() == HttpURLConnection.HTTP_OK) {
				return new Gson().fromJson(response.body().string(), Credit.class);
			}
			Log.d("RestyleGetCreditInfo", "request " + requestCode + " error " + response.code());
		} catch (Exception e) {
			Log.d("RestyleGetCreditInfo", "request " + requestCode + " exception " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Credit credit) {
		// null stands for every kind of failure above.
		if (credit != null) {
			activity.showMin(credit);
		} else {
			activity.showErrMin();
		}
	}
}
