/*
 * Makes two requests on a background thread: a JSON POST to setNewPassword, whose answer fills
 * loginCookie and stores the JWT and the confirmed flag, then a form POST to getaccountinfo.json
 * that completes loginCookie. Both steps share the preferences and the single OkHttpRequest
 * through fields, so getAccountInfo only works after doInBackground has set them.
 */
package com.client.pedius.connection;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.client.pedius.LoginAbstract;
import com.client.pedius.StartActivity;
import com.client.pedius.json.ParseLoginCookie;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Second step of a login answered -7 (unknown account: sign-up) or -8 (account without a password):
 * sets the typed password on the profile service, which logs the user in, then fetches the
 * account info like LoginConnection. The result code and the cookie, possibly null, go to
 * onLoginDone on the UI thread: "-1" rejected, "-4" expired version, "-5" any other failure.
 */
public class LoginConnectionSetNewPassword extends AsyncTask<Object, Void, String> {

	private LoginAbstract login_activity;
	/**
	 * This stays null unless the first request answers 200, and in that case onLoginDone gets null
	 * together with the error code.
	 */
	private ParseLoginCookie loginCookie;
	private SharedPreferences preferences;
	private OkHttpRequest httpRequest = new OkHttpRequest();

	/**
	 * params: [0] LoginAbstract, [1] user, [2] password, [3] login type.
	 */
	@Override
	protected String doInBackground(Object... params) {
		login_activity = (LoginAbstract) params[0];
		String username = (String) params[1];
		String password = (String) params[2];
		String type = (String) params[3];
		preferences = new SharedPreferencesManagerImpl(login_activity.getBaseContext()).getEncryptedSharedPreferences();

		try {
			String versionName = login_activity.getPackageManager()
					.getPackageInfo(login_activity.getPackageName(), 0).versionName;
			JsonObject json = new JsonObject();
			json.addProperty("email", username);
			// Like LoginConnection, only "normal" logins send the password as SHA-256.
			json.addProperty("password", type.equalsIgnoreCase("normal") ? Encoding.to_sha256(password) : password);
			json.addProperty("typeLogin", type);
			// Only the first three characters of the version name are sent, e.g. 2.10.1 becomes
			// 2.1; a name shorter than three characters throws here and ends as -5.
			json.addProperty("apk_version", versionName.substring(0, 3));
			json.addProperty("os", "android ");
			// The device ID is hashed before it is sent, while devToken carries the ANDROID_ID
			// exactly as it is read.
			json.addProperty("uuidDevToken", Encoding.to_sha256(Encoding.getUniqueID(login_activity)));
			json.addProperty("devToken", Settings.Secure.getString(login_activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			json.addProperty("os_version", Build.VERSION.RELEASE);
			json.addProperty("language", CommonUtilities.language);
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

			try (Response response = httpRequest.executePOST(StartActivity.USER_PROFILE_LINK + "setNewPassword/pedius", body)) {
				switch (response.code()) {
					case HttpURLConnection.HTTP_OK:
						String answer = response.body().string();
						loginCookie = new Gson().fromJson(answer, ParseLoginCookie.class);
						// The answer is parsed twice, by Gson for the cookie fields and by
						// org.json for jwt; a missing jwt key throws JSONException, which the
						// outer catch turns into -5.
						preferences.edit().putString("JWT", new JSONObject(answer).getString("jwt")).commit();
						preferences.edit().putInt("user_is_confirmed", loginCookie.getConfirmed()).commit();
						return getAccountInfo(loginCookie.getCookie());
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						return "-1";
					case HttpURLConnection.HTTP_FORBIDDEN:
						return "-4";
					default:
						Log.d("LoginConnectionSetNewPassword", "error " + response.code());
						return "-5";
				}
			}
		} catch (Exception e) {
			Log.d("LoginConnectionSetNewPassword", "exception " + e);
			return "-5";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread; loginCookie may be null, or only partly filled when the account
		// step stops early.
		login_activity.onLoginDone(result, loginCookie);
	}

	/**
	 * Copies the profile fields into loginCookie; the code is the login answer's result.
	 */
	private String getAccountInfo(String cookie) throws Exception {
		// This step uses the core server address from preferences, while the first step uses the
		// profile service link.
		String url = preferences.getString("pref_server_address", "") + "getaccountinfo.json";
		RequestBody body = new FormBody.Builder().add("cookie", cookie).build();
		try (Response response = httpRequest.executePOST(url, body)) {
			if (response.code() != HttpURLConnection.HTTP_OK) {
				Log.d("LoginConnectionSetNewPassword", "account info error " + response.code());
				// Here -1 comes after the password step has already succeeded, and the JWT saved
				// by that step is kept.
				return "-1";
			}
			// A missing key below throws JSONException out of this method, and doInBackground
			// turns it into -5.
			JSONObject json = new JSONObject(response.body().string());
			loginCookie.setCountry(json.getString("country"));
			loginCookie.setName(json.getString("name"));
			loginCookie.setSurname(json.getString("surname"));
			// The account answer overwrites confirmed, and the value is stored again, replacing
			// the one saved after the first step.
			loginCookie.setConfirmed(json.getInt("confirmed"));
			loginCookie.setCountry_accuracy(json.getString("country_accuracy"));
			preferences.edit().putInt("user_is_confirmed", loginCookie.getConfirmed()).commit();
			return Integer.toString(loginCookie.getResult());
		}
	}
}
