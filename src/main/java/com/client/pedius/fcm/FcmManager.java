package com.client.pedius.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.client.pedius.connection.OkHttpRequest;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Gets this device's FCM token, keeps it under FCM_TOKEN and registers it for the signed-in user
 * on the core service. Without an initialised Firebase the failure is only logged.
 */
public class FcmManager {

	private Context ctx;

	public FcmManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * activity is not used (callers pass null): the token arrives on the main thread either way.
	 */
	public void getRegId(Activity activity) {
		try {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful() || task.getResult() == null) {
						Log.d("FcmManager", "no token: " + task.getException());
						return;
					}
					sendRegistrationToServer(task.getResult());
				}
			});
		} catch (Exception e) {
			Log.d("FcmManager", "Firebase not available: " + e);
		}
	}

	private void sendRegistrationToServer(String token) {
		SharedPreferences preferences = new SharedPreferencesManagerImpl(ctx).getEncryptedSharedPreferences();
		preferences.edit().putString("FCM_TOKEN", token).apply();
		FormBody body = new FormBody.Builder()
				.add("cookie", preferences.getString("COOKIE", ""))
				.add("device", Encoding.to_sha256(Encoding.getUniqueID(ctx)))
				.add("token", token)
				.build();
		new OkHttpRequest().callPOST(preferences.getString("pref_server_address", "") + "register_push.json", body, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("FcmManager", "register failed " + e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				Log.d("FcmManager", "register " + response.code());
				response.close();
			}
		});
	}
}
