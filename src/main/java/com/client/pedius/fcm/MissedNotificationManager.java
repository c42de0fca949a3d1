/*
 * Records a missed incoming call in the database and posts or refreshes one summary notification
 * listing recent missed callers. writeShAndRegisterCall stores the call with a type chosen by
 * is_from_businesses, then calls Notify. Notify adds the call to a static list shared by every
 * instance, newest first, that lasts as long as the process. The list is emptied only when the
 * encrypted preference CLEAR_INCOMING_CALL is set. Notify then counts calls per name, builds a
 * short one-line text and a longer multi-line text, and reposts under IncomingCall.notifyID, so
 * each call replaces the earlier summary.
 */
package com.client.pedius.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.client.pedius.IncomingCall;
import com.client.pedius.R;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class MissedNotificationManager {

    /**
     * EnelNotification creates a channel with this same id. The lights, vibration and DND settings
     * come from whichever class creates it first.
     */
    public static final String MISSED_CALL_CHANNEL_ID = "my_channel_id_02";


    private Context context;
    private boolean is_from_businesses;
    private static ArrayList<Missed_call> missed_callArrayList;

    public MissedNotificationManager(Context cnt) {
        context = cnt;
        is_from_businesses = false;
    }

    /**
     * Both branches post the same notification; only the type stored in the database differs.
     */
    public void writeShAndRegisterCall(String name, String phoneNumber, long timestamp) {
        if (is_from_businesses) {
            reg_call(phoneNumber, name, "incoming_businesses_missed", timestamp);
            Notify(name, timestamp);
        } else {
            reg_call(phoneNumber, name, "incoming_standard_missed", timestamp);
            Notify(name, timestamp);

        }
    }


    /**
     * Takes the number before the name, the reverse of writeShAndRegisterCall, so argument order
     * matters here.
     */
    private void reg_call(String phoneNumber, String name, String completed, long timestamp) {
        DatabaseHelper database = new DatabaseHelper(context);

        database.AddMissedCall(phoneNumber, name, completed, timestamp);

    }



    private void Notify(String name, long timestamp) {

        SharedPreferences shp = new SharedPreferencesManagerImpl(context.getApplicationContext()).getEncryptedSharedPreferences();
        if(missed_callArrayList==null){
            missed_callArrayList=new ArrayList<>();
        }
        // When the flag is set, the earlier calls are dropped before this one is added, so the
        // count restarts at 1.
        if (shp.getBoolean("CLEAR_INCOMING_CALL", false)) {

                missed_callArrayList.clear();
           }

        // The flag is reset on every call, so calls after a clear accumulate again. commit writes
        // synchronously.
        shp.edit().putBoolean("CLEAR_INCOMING_CALL", false).commit();

        // Day-month then 24-hour time, with no year, in the default time zone.
        DateFormat simple = new SimpleDateFormat("dd-MM HH:mm");

        Date date = new Date(timestamp);
        Missed_call missed_call=new Missed_call(name,simple.format(date));
        // Index 0 keeps the list newest first. The loop below relies on this so each name is shown
        // at its latest call time.
        missed_callArrayList.add(0,missed_call);


        Intent intent = new Intent(context, ChooseContactRestyle.class);
        intent.putExtra("from_missed_call_notification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes its
        // extras.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // The plural title counts calls, not people. For example, three calls from two people give
        // 3.
        String textIncomingCalls=(missed_callArrayList.size()==1) ?  context.getString(R.string.call_clsed_by_remote_with_name) : String.format( context.getString(R.string.incoming_call_notification_title_plural), Integer.toString(missed_callArrayList.size()));

        // Names are compared exactly. A null name is counted under a null key and later shows as
        // the text null.
        HashMap<String,Integer> map=new HashMap<>();

        for(Missed_call call:missed_callArrayList){
            if(!map.containsKey(call.denomination))
                map.put(call.denomination,1);
            else map.put(call.denomination,map.get(call.denomination)+1);
        }

        // build_call_string is the expanded text, one line per name with its time. contextText is
        // the comma-separated short text.
        String build_call_string = "";
        String contextText="";
        int number_of_dif_contact=0;
        int remaining_contact=0;
        // Only the first four distinct names are written, and each further new name adds one to
        // remaining_contact. Each name is taken once, at its newest call. For example, newest
        // first A, B, A gives contextText "A (2), B".
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < missed_callArrayList.size(); i++) {
            if(seen.add(missed_callArrayList.get(i).denomination)) {
                // Separators are added only while fewer than four names have been written, so
                // names past the fourth add no text.
                if (!contextText.equals("") && number_of_dif_contact<4) {
                    contextText += ", ";
                    build_call_string += "\n";
                }

                // map was filled from this same list, so this check passes for every entry.
                if(map.containsKey(missed_callArrayList.get(i).denomination)){

                    if(number_of_dif_contact<4) {

                        // ATTENZIONE ALL'ACAPO
                        contextText+=missed_callArrayList.get(i).denomination;
                        // The time shown is that name's newest call, because the list is newest
                        // first.
                        build_call_string += missed_callArrayList.get(i).denomination + " " + missed_callArrayList.get(i).time;
                        if (map.get(missed_callArrayList.get(i).denomination) > 1) {
                            contextText += " (" + map.get(missed_callArrayList.get(i).denomination) + ")";
                            build_call_string += " (" + map.get(missed_callArrayList.get(i).denomination) + ")";
                        }
                        number_of_dif_contact++;
                    }  else{ remaining_contact++; }
                }



            }
        }
        // Example: six distinct names give four written names and remaining_contact 2. The short
        // text then ends with ", ..." and the expanded text gains a line "+ 2 ...".
        if(remaining_contact>0){
            contextText+=", ...";
            build_call_string+="\n+ "+remaining_contact+" ...";
        }

        Log.d("NOT_STRING", "build_call_string " + build_call_string);
        Log.d("NOT_STRING", "contextText " + contextText);


        Bitmap largeIcon= BitmapFactory.decodeResource(context.getApplicationContext().getResources(),R.drawable.call_missed_icon_notification);


        // On Android 8 and later the channel's settings govern sound, lights and vibration, and
        // setDefaults has no effect there.
        NotificationCompat.Builder builder=new NotificationCompat.Builder(context, MISSED_CALL_CHANNEL_ID)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.icona_app)
                        .setColor(context.getResources().getColor(R.color.pedius_grey))
                        .setContentTitle(textIncomingCalls)
                        .setContentText(contextText)
                        .setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(build_call_string));

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createMissedCallChannel(mNotifyMgr);


        builder.setContentIntent(notificationPendingIntent);

        // Automatically removes the notification when the user taps it.
        builder.setAutoCancel(true);

        // Builds the notification and issues it.
        mNotifyMgr.notify(IncomingCall.notifyID, builder.build());
    }



    /**
     * On Android 8 and later a notification is posted only on an existing channel. This makes the
     * missed-call channel (MISSED_CALL_CHANNEL_ID) as RingingNotification makes it.
     */
    public static void createMissedCallChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(MISSED_CALL_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * One missed call: the caller name and its already-formatted time string. toString joins them
     * with a space.
     */
    private class Missed_call{
        public String denomination;
        public String time;
        public Missed_call (String denomination,String time){
            this.denomination=denomination;
            this.time=time;
        }

        @Override
        public String toString() {
            return denomination+" "+time;
        }
    }

}
