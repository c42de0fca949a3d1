package com.client.pedius.connection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.client.pedius.fcm.MissedNotificationManager;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Ties this device's push registration to the signed-in user on the core service, drops it on
 * logout, and after the app opens shows the missed calls the service kept for the user.
 */
public class OneSignalSender {

	public void login(Context ctx, String user) {
		SharedPreferences preferences = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences();
		FormBody body = new FormBody.Builder()
				.add("cookie", preferences.getString("COOKIE", ""))
				.add("device", Encoding.to_sha256(Encoding.getUniqueID(ctx)))
				.add("user", user == null ? "" : user)
				.add("token", preferences.getString("FCM_TOKEN", ""))
				.build();
		new OkHttpRequest().callPOST(preferences.getString("pref_server_address", "") + "push_login.json", body, logOnly("login"));
	}

	public void logout(Context ctx) {
		SharedPreferences preferences = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences();
		FormBody body = new FormBody.Builder()
				.add("cookie", preferences.getString("COOKIE", ""))
				.add("device", Encoding.to_sha256(Encoding.getUniqueID(ctx)))
				.build();
		new OkHttpRequest().callPOST(preferences.getString("pref_server_address", "") + "push_logout.json", body, logOnly("logout"));
	}

	/**
	 * The open app counts as having shown the missed calls so far, so the next missed-call summary
	 * starts a new list (CLEAR_INCOMING_CALL). The calls the service kept while the device was
	 * not reached are then recorded and notified on the UI thread.
	 */
	public void showNotificationAfterOpen(final Activity activity) {
		SharedPreferences preferences = new SharedPreferencesManagerImpl(activity).getEncryptedSharedPreferences();
		preferences.edit().putBoolean("CLEAR_INCOMING_CALL", true).commit();
		FormBody body = new FormBody.Builder().add("cookie", preferences.getString("COOKIE", "")).build();
		new OkHttpRequest().callPOST(preferences.getString("pref_server_address", "") + "pending_notifications.json", body, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("OneSignalSender", "pending notifications failed " + e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (!response.isSuccessful()) {
						Log.d("OneSignalSender", "pending notifications error " + response.code());
						return;
					}
					final JSONArray missed = new JSONObject(response.body().string()).getJSONArray("missed_calls");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MissedNotificationManager manager = new MissedNotificationManager(activity);
							for (int i = 0; i < missed.length(); i++) {
								JSONObject call = missed.optJSONObject(i);
								manager.writeShAndRegisterCall(call.optString("name_contact"),
										call.optString("phone_number"), call.optLong("time"));
							}
						}
					});
				} catch (Exception e) {
					Log.d("OneSignalSender", "pending notifications exception " + e);
				} finally {
					response.close();
				}
			}
		});
	}

	private Callback logOnly(final String what) {
		return new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("OneSignalSender", what + " failed " + e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				Log.d("OneSignalSender", what + " " + response.code());
				response.close();
			}
		};
	}
}
