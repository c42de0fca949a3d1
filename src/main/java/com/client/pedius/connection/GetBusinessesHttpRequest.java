package com.client.pedius.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the core service for the business list with the session cookie and hands the answer to
 * GetBusinessesOrigin. A failed request is only logged, so the stored list is kept.
 */
public class GetBusinessesHttpRequest extends AsyncTask<Void, Void, JSONObject> {

	private Context ctx;
	private GetBusinessesOrigin origin;
	private String cookie;

	public GetBusinessesHttpRequest(Context ctx, GetBusinessesOrigin origin, String cookie) {
		this.ctx = ctx;
		this.origin = origin;
		this.cookie = cookie;
	}

	@Override
	protected JSONObject doInBackground(Void... voids) {
		String url = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences()
				.getString("pref_server_address", "") + "list_service.json";
		RequestBody body = new FormBody.Builder().add("cookie", cookie == null ? "" : cookie).build();
		try (Response response = new OkHttpRequest().executePOST(url, body)) {
			if (response.code() == HttpURLConnection.HTTP_OK) {
				return new JSONObject(response.body().string());
			}
			Log.d("GetBusinessesHttpRequest", "error " + response.code());
		} catch (Exception e) {
			Log.d("GetBusinessesHttpRequest", "exception " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			origin.onResultFromServer(result);
		}
	}
}
