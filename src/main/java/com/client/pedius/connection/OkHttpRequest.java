package com.client.pedius.connection;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs a body to a service address, either on the calling thread or in the background. All
 * instances share one client.
 */
public class OkHttpRequest {

	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(80, TimeUnit.SECONDS)
			.build();

	/**
	 * Blocks until the answer arrives; the caller reads and closes the body. A malformed url
	 * throws IllegalArgumentException.
	 */
	public Response executePOST(String url, RequestBody body) throws IOException {
		Request request = new Request.Builder().url(url).post(body).build();
		return client.newCall(request).execute();
	}

	/**
	 * The callback runs on one of the client's threads, not on the UI thread. A malformed url is
	 * only logged.
	 */
	public void callPOST(String url, RequestBody body, Callback callback) {
		Request request;
		try {
			request = new Request.Builder().url(url).post(body).build();
		} catch (IllegalArgumentException e) {
			Log.d("OkHttpRequest", "bad url " + url + ": " + e);
			return;
		}
		client.newCall(request).enqueue(callback);
	}
}
