package com.client.pedius;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.client.pedius.fcm.RingingNotification;
import com.client.pedius.util.SharedPreferencesManagerImpl;

/**
 * The ringing screen opened from RingingNotification (full-screen intent or the answer action).
 * It is IncomingCall, with the notification's state handed over: OPEN_FROM_NOTIFICATION (set when
 * the notification is posted) becomes NEW_INCOMING_CALL, which IncomingCall checks, and the
 * notification and its alert give way to the screen. The notification's close broadcast (call
 * ended or answered elsewhere, already recorded there) closes the screen.
 */
public class IncomingCallNew extends IncomingCall {

    public static final String ACTION_CLOSE = "android.intent.CLOSE_ACTIVITY";

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("INCOMING_CALL_NEW", "close broadcast");
            IncomingCall.close_no_notification();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
        }
    }

    @Override
    protected void onResume() {
        SharedPreferences preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        if (preferences.getBoolean("OPEN_FROM_NOTIFICATION", false)) {
            preferences.edit().putBoolean("OPEN_FROM_NOTIFICATION", false).putBoolean("NEW_INCOMING_CALL", true).commit();
            RingingNotification.getInstance(getApplicationContext()).clearRingingNotification(false, false);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
