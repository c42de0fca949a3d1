package com.client.pedius.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.StartActivity;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Ends the session of the stored cookie on the profile service. With a refresh token ([1], not
 * empty) the token is revoked too; without one it stays valid for the remembered login.
 */
public class LogoutConnection extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		Context ctx = (Context) params[0];
		String refreshToken = params.length > 1 && params[1] != null ? (String) params[1] : "";

		SharedPreferences preferences = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences();
		JsonObject json = new JsonObject();
		json.addProperty("cookie", preferences.getString("COOKIE", ""));
		json.addProperty("refresh_token", refreshToken);
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		try (Response response = new OkHttpRequest().executePOST(StartActivity.USER_PROFILE_LINK + "logout/pedius", body)) {
			Log.d("LogoutConnection", "logout " + response.code());
		} catch (Exception e) {
			Log.d("LogoutConnection", "exception " + e);
		}
		return null;
	}
}
