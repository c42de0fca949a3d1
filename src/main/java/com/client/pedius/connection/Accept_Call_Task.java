package com.client.pedius.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.IncomingCall;
import com.client.pedius.json.AcceptCallResult;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the user's answer ("accept" or "reject") to a ringing call. An accepted call goes on to
 * start_Incoming_call with the call session; a failed accept goes to onError with the HTTP code or
 * the service's result. A reject reports nothing, since the screen closes at once.
 */
public class Accept_Call_Task extends AsyncTask<Object, Void, AcceptCallResult> {

	private IncomingCall activity;
	private String answer;
	private boolean fromNotification;
	private int error = -1;

	/**
	 * params: [0] IncomingCall, [1] the call cookie, [2] "accept" or "reject", [3] Boolean.
	 */
	@Override
	protected AcceptCallResult doInBackground(Object... params) {
		activity = (IncomingCall) params[0];
		String cookie = (String) params[1];
		answer = (String) params[2];
		fromNotification = (Boolean) params[3];

		String url = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "incoming_call_answer.json";
		RequestBody body = new FormBody.Builder()
				.add("cookie", cookie == null ? "" : cookie)
				.add("answer", answer)
				.build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			if (response.code() != HttpURLConnection.HTTP_OK) {
				error = response.code();
				Log.d("Accept_Call_Task", answer + " error " + error);
				return null;
			}
			AcceptCallResult result = new Gson().fromJson(response.body().string(), AcceptCallResult.class);
			if (result.getResult() != 0) {
				error = result.getResult();
				return null;
			}
			return result;
		} catch (Exception e) {
			Log.d("Accept_Call_Task", answer + " exception " + e + " notification " + fromNotification);
		}
		return null;
	}

	@Override
	protected void onPostExecute(AcceptCallResult result) {
		if (!"accept".equals(answer)) {
			return;
		}
		if (result != null) {
			activity.start_Incoming_call(result);
		} else {
			activity.onError(error);
		}
	}
}
