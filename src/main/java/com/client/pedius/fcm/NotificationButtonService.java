package com.client.pedius.fcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.client.pedius.connection.Busy_Call_Task;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.google.gson.Gson;

/**
 * The decline button of the ringing notification: rejects the call on the core service, removes
 * the notification and records the call as missed (no missed-call notification, like a decline
 * on the ringing screen).
 */
public class NotificationButtonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("FIELDS")) {
            WebSocketMessageIncomingCall fields = new Gson().fromJson(intent.getStringExtra("FIELDS"), WebSocketMessageIncomingCall.class);
            Log.d("NOTIFICATION_BUTTON", "answer " + intent.getStringExtra("INCOMING_ANSWER"));

            new Busy_Call_Task().execute(this, fields.getCookie(), "reject");
            RingingNotification.getInstance(this).clearRingingNotification(false, false);

            IncomingCallData incomingCallData = new IncomingCallData(getApplicationContext(), fields);
            incomingCallData.init();
            incomingCallData.writeShAndRegisterCall(false);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
