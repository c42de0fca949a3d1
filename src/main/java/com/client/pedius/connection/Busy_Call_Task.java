package com.client.pedius.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.util.SharedPreferencesManagerImpl;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Answers an incoming call without its ringing screen, e.g. one that arrives during another
 * call: the core service is told the answer ([2], "reject"). Nothing is reported back.
 */
public class Busy_Call_Task extends AsyncTask<Object, Void, Void> {

	/**
	 * params: [0] Context, [1] the cookie of the arriving call, [2] the answer.
	 */
	@Override
	protected Void doInBackground(Object... params) {
		Context ctx = (Context) params[0];
		String url = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "incoming_call_answer.json";
		RequestBody body = new FormBody.Builder()
				.add("cookie", params[1] == null ? "" : (String) params[1])
				.add("answer", (String) params[2])
				.build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			Log.d("Busy_Call_Task", "answer " + response.code() + " " + response.body().string());
		} catch (Exception e) {
			Log.d("Busy_Call_Task", "exception " + e);
		}
		return null;
	}
}
