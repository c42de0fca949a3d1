/*
 * Posts a call-style, high-priority notification built from a JSON string, then starts the light,
 * vibration and sound alert on the main thread. getInstance keeps one shared instance and replaces
 * its stored service on every call. buildRingingNotification reads title and message from the
 * JSON. It points both the tap and full-screen intents at EnelAlert, passing the raw JSON as the
 * FIELDS extra. It posts under a fixed id, so a newer alert replaces the one still shown.
 */
package com.client.pedius.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.client.pedius.EnelAlert;
import com.client.pedius.R;
import com.client.pedius.incomingcall.LightVibrationSoundAlertEnel;

import org.json.JSONException;
import org.json.JSONObject;

public class EnelNotification {

    private static EnelNotification instance;
    private Context context;
    private MyFirebaseMessagingService service;

    /**
     * The first context given is kept for the life of the process; later calls only swap the
     * service reference.
     */
    public static EnelNotification getInstance(Context ctx,MyFirebaseMessagingService service) {
        if (instance == null) {
            instance = new EnelNotification(ctx);
        }
        instance.service=service;
        return instance;
    }

    public EnelNotification(Context ctx) {
        context = ctx;
    }

    public void buildRingingNotification(String fields) {

        NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // This id matches MissedNotificationManager.MISSED_CALL_CHANNEL_ID. Android keeps the
            // importance, DND bypass, lights and vibration of whichever code creates the channel
            // first, and later creations change only name and description.
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_02", "My Notifications 2", importance);
            notificationChannel.setDescription("Channel description 2");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }


        Intent intent = new Intent(context, EnelAlert.class);


        // The whole JSON is passed on unchanged, so EnelAlert also receives subtitle, language and
        // time, which the notification itself does not show.
        intent.putExtra("FIELDS",fields);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,"my_channel_id_02");

        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP reuses an EnelAlert already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0 for
        // EnelAlert, so the new FIELDS extra is the one delivered.
        PendingIntent notificationPendingIntent =
                PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // If parsing fails both stay empty. getString throws on a missing key, so a JSON with a
        // title but no message keeps the title and leaves message empty.
        String titolo="";
        String message="";
        try {
            JSONObject json = new JSONObject(fields);

            titolo=json.getString("title");
            message=json.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Later builder calls win, so auto-cancel ends up false. Together with setOngoing, the
        // notification stays until it is cancelled in code.
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                 .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(notificationPendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.restyle_notification_call_pedius_white)
                .setColor(context.getResources().getColor(R.color.blu_pedius))
                .setContentIntent(notificationPendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(titolo)
                .setContentText(message)
                .setFullScreenIntent(notificationPendingIntent, true)
                .setContentInfo("Info");

        notificationManager.notify(1002 , notificationBuilder.build());


        // Posting to the main looper runs start() on the UI thread, whichever thread built the
        // notification, such as the messaging service's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                LightVibrationSoundAlertEnel.getInstance(context).start();
            }
        });

    }

}
