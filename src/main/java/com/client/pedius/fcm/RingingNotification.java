/*
 * Shows a ringing notification for a pushed incoming call and, when the call ends, removes it and
 * can add a missed-call summary. buildRingingNotification drops pushes older than a maximum age
 * and picks a display name from the phone's contacts. It then posts a full-screen call
 * notification with accept and decline actions under id 1, and starts the light, vibration and
 * sound alert on the main thread. clearRingingNotification stops that alert and cancels id 1; when
 * both flags are set it also broadcasts a close request, adds the call to a static missed-call
 * list and registers it. It uses the name and fields stored by the latest buildRingingNotification
 * call.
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.client.pedius.IncomingCallNew;
import com.client.pedius.R;
import com.client.pedius.incomingcall.LightVibrationSoundAlert;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import core.pedius.contacts.ContactsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class RingingNotification {
    /**
     * Created lazily by getInstance, which has no locking. The constructor is public, so other
     * instances can exist, each with its own phoneNumber, name_contact and fields.
     */
    private static RingingNotification instance = null;
    private Context context;
    private String phoneNumber;
    private String name_contact;
    /**
     * Id of the missed-call summary; it differs from the ringing id 1, so the two notifications
     * replace or cancel independently.
     */
    public static int notifyID = 10001;
    /**
     * Static, so missed calls build up across instances for the life of the process, newest first.
     */
    private static ArrayList<Missed_call> missed_callArrayList;


    /**
     * Payload of the call being rung, kept so clearRingingNotification can serialize and register
     * it later; null until buildRingingNotification runs.
     */
    private WebSocketMessageIncomingCall fields;
    public static RingingNotification getInstance(Context context) {
        if (instance == null){
            instance =new  RingingNotification(context);
        }
        return instance;
    }
    public RingingNotification(Context context) {
        this.context = context;
    }

    /**
     * timestamp is the push time in epoch milliseconds. setContactName runs before the age check,
     * so fields and name_contact are replaced even when a stale push is then dropped.
     */
    public void buildRingingNotification(WebSocketMessageIncomingCall fields,long timestamp) {
        this.fields = fields;
        setContactName(fields);
        long current_timestamp = System.currentTimeMillis();
        long dff_milli =  (current_timestamp-timestamp);
        Log.d("ANDROID_GCM","curr timestamp: "+current_timestamp+" gcm_incoming_call_timestamp: "+timestamp+" diff: "+(dff_milli));
        // Example: with a push stamped 10000 and a current time of 10000 plus the limit plus 1,
        // the difference exceeds the limit and no notification or alert is produced.
        if (dff_milli > MyFirebaseMessagingService.max_time_to_receive_call_incoming_call){
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating an existing id again keeps the channel's
        // original importance and vibration; only its name and description can change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_01",
                    "My Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // commit writes synchronously, so the flag is stored before the notification below can
        // launch the call screen.
        setOpenFromNotification(true);

        // Tapping the notification or showing it full-screen opens the call screen with the fields
        // as JSON but without an INCOMING_ANSWER extra.
        Intent fullScreenIntent = new Intent(context, IncomingCallNew.class);
        fullScreenIntent.putExtra("FIELDS", new Gson().toJson(fields));



        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "my_channel_id_01");

// -- answer button
        Intent answerIntent = new Intent(context, IncomingCallNew.class);
        // INCOMING_ANSWER is a string, "true" here and "false" for decline, not a boolean extra.
        answerIntent.putExtra("INCOMING_ANSWER", "true");
        answerIntent.putExtra("FIELDS", new Gson().toJson(fields));

// -- decline button
        Intent declineIntent = new Intent(context, NotificationButtonService.class);
        declineIntent.putExtra("FIELDS", new Gson().toJson(fields));
        declineIntent.putExtra("INCOMING_ANSWER", "false");

// -- launch flags
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        declineIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // The current time, cast to int, is the request code. With FLAG_CANCEL_CURRENT, any
        // earlier PendingIntent with the same key is cancelled so stale extras are not reused.
        // Answer is an activity and decline a service, so they stay distinct even if the codes
        // match.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                answerIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent declinePendingIntent = PendingIntent.getService(
                context,
                (int) System.currentTimeMillis(),
                declineIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous full-screen PendingIntent
        // each time a new call rings.
        PendingIntent full_screen_intent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAutoCancel is called twice and the later false wins. Together with setOngoing, this
        // leaves the notification in place until cancel(1).
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(full_screen_intent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.restyle_notification_call_pedius_white)
                .setColor(context.getResources().getColor(R.color.blu_pedius))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.incoming_call_push_text))
                .setContentText(name_contact)
                .setFullScreenIntent(full_screen_intent, true)
                .addAction(R.drawable.restyle_ic_done_black_24dp, context.getString(R.string.accept),
                        answerPendingIntent)
                .addAction(R.drawable.ic_clear_black_24dp, context.getString(R.string.decline),
                        declinePendingIntent)
               .setContentInfo("Info");

        // The id 1 must match cancel(1) in clearRingingNotification.
        notificationManager.notify(1, notificationBuilder.build());

        // Posting to the main looper runs the alert's start on the UI thread, whichever thread
        // called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LightVibrationSoundAlert.getInstance(context).start();
            }
        });

    }

    private void setOpenFromNotification(boolean isOpenFromNotification)
    {
        Log.d("NEW_INCOMINT_HOPE","OPEN_FROM_NOTIFICATION to  "+isOpenFromNotification);
        SharedPreferencesManagerImpl sharedPreferencesManager = new SharedPreferencesManagerImpl(context);
        SharedPreferences sharedPreferences = sharedPreferencesManager.getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("OPEN_FROM_NOTIFICATION", isOpenFromNotification);
        editor.commit();
    }


    /**
     * The alert stops and id 1 is cancelled in every case. SaveIncomingCall takes effect only when
     * send_broadcast_close is also true.
     */
    public void clearRingingNotification(boolean send_broadcast_close,boolean SaveIncomingCall)
    {
        LightVibrationSoundAlert.getInstance(context).stop();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);


        if (send_broadcast_close) {
            // The broadcast carries no extras; receivers can tell it apart only by its action
            // string.
            Intent intent = new Intent("android.intent.CLOSE_ACTIVITY");
            context.sendBroadcast(intent);

            //update data
            if (SaveIncomingCall)
            {
                // The summary uses the name resolved when the call rang; the call is then stored
                // through writeShAndRegisterCall(false).
                Notify(name_contact);
                IncomingCallData incomingCallData = new IncomingCallData(context,fields);
                incomingCallData.init();
                incomingCallData.writeShAndRegisterCall(false);
            }

        }
    }
    /**
     * Matches on suffix, so a stored number with a prefix still matches the bare incoming number.
     * If several contacts match, the last one in the list wins. If the list is null, or the number
     * is withheld (empty), the name from the push is kept.
     */
    private void setContactName(WebSocketMessageIncomingCall fields)
    {
        // The push's own name is the fallback whenever no contact number matches.
        phoneNumber = fields.getPhoneNumber();
        name_contact = fields.getName_contact();
        ArrayList<SelectUser> contactList = ContactsManager.getContactList(context);


        if (contactList != null) {
            for (SelectUser contact : contactList) {
                for (String numero : contact.getPhone()) {
                    // Example: the stored number "+39123456" ends with the incoming "123456" and
                    // matches. A short incoming number matches every stored number that ends with
                    // it.
                    if (!TextUtils.isEmpty(phoneNumber) && numero.endsWith(phoneNumber)) {
                        name_contact = contact.getName();
                    }
                }
            }
        }
        else
        {
            Log.d("CONTACTS_INCOMING_CALL","is null");
        }
    }



    /**
     * Prepends this call to the shared list, then rebuilds the whole summary from the list. It
     * posts under notifyID, so each call replaces the previous summary instead of stacking.
     */
    private void Notify(String contact_name_or_phone_number)
    {
        SharedPreferencesManagerImpl sharedPreferencesManager = new SharedPreferencesManagerImpl(context);
        SharedPreferences sharedPreferences = sharedPreferencesManager.getEncryptedSharedPreferences();


        if(missed_callArrayList ==null)
        {
            missed_callArrayList =new ArrayList<Missed_call>();
        }
        // When CLEAR_INCOMING_CALL is true, the list restarts with this call. The flag is then
        // written back as false, so later calls append until it is set again.
        if(sharedPreferences.getBoolean("CLEAR_INCOMING_CALL",false)){
            missed_callArrayList.clear();
        }

        SharedPreferences.Editor e1 = sharedPreferences.edit();
        e1.putBoolean("CLEAR_INCOMING_CALL",false);
        e1.commit();


        // Day-month and 24-hour time without a year, in the device's default locale and time zone.
        DateFormat df = new SimpleDateFormat("dd-MM HH:mm");
        Date date = new Date();
        Missed_call missed_call = new Missed_call(contact_name_or_phone_number, df.format(date));
        missed_callArrayList.add(0,missed_call);

        Intent notificationIntent = new Intent(context, ChooseContactRestyle.class);
        notificationIntent.putExtra("from_missed_call_notification",true);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
              notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = "";
        // The plural title counts calls, not distinct names. Example: three calls from one person
        // give "3".
        if(missed_callArrayList.size()==1){
            title=context.getString(R.string.call_clsed_by_remote_with_name);
        }else
        {
            title=String.format(context.getString(R.string.incoming_call_notification_title_plural),Integer.toString(missed_callArrayList.size()));
        }
        int show_max_notification_number = 4;
        String build_call_string = "";
        String contextText="";
        android.app.Notification n;
        // Counts calls per name. Example: A, B, A gives A=2 and B=1.
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        for (Missed_call caller_call : missed_callArrayList) {
            if(!hm.containsKey(caller_call.denomination)){
                hm.put(caller_call.denomination, 1);
            }else
            {
                hm.put(caller_call.denomination, hm.get(caller_call.denomination)+1);
            }
        }
        int not_shown_from = 0;
        int show_counter=0;
        // Shows at most 4 distinct names, newest first. Example: A,B,A,C,D,E gives "A (2), B, C,
        // D, ..." and a last line "+ 1 ...". Each name is taken once, at its newest call.
        HashSet<String> seen = new HashSet<String>();
        for(int i=0; i < missed_callArrayList.size();i++){
            if(seen.add(missed_callArrayList.get(i).denomination)){
                // Separators are added only between shown names, so none follow the fourth.
                if(!contextText.equals("") && show_counter <show_max_notification_number){
                    contextText = contextText+", ";
                    build_call_string=build_call_string+"\n";
                }
                // Every listed name was counted into hm above, so this test always passes.
                if(hm.containsKey(missed_callArrayList.get(i).denomination)){
                    if(show_counter <show_max_notification_number){
                        contextText = contextText+missed_callArrayList.get(i).denomination ;
                        build_call_string = build_call_string+ missed_callArrayList.get(i).denomination+ " "+missed_callArrayList.get(i).time ;
                        if(hm.get(missed_callArrayList.get(i).denomination)>1) {
                            contextText = contextText+ " ("+hm.get(missed_callArrayList.get(i).denomination)+")";
                            build_call_string = build_call_string+ " ("+hm.get(missed_callArrayList.get(i).denomination)+")";
                        }
                        show_counter++;
                    }else
                    {
                        // Counts distinct names past the fourth, not calls. In the example above,
                        // E adds 1.
                        not_shown_from++;
                    }
                }
            }
        }
        // Runs only when more than four distinct names exist.
        if (not_shown_from >0){
            contextText = contextText+ ", ...";
            build_call_string = build_call_string+ "\n+ "+not_shown_from+" ...";
        }
        Log.d("NOT_STRING","build_call_string "+build_call_string);

        Log.d("NOT_STRING","contextText "+contextText);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A separate channel id gives the summary its own settings, apart from the ringing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_02",
                    "My Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{
                    0,
                    1000,
                    500,
                    1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.call_missed_icon_notification);

        NotificationCompat.Builder builder;
        // setDefaults is called twice and the later call wins, so the summary gets default lights
        // and vibration but no default sound.
        builder = new NotificationCompat.Builder(context,"my_channel_id_02")
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.icona_app)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setColor(context.getResources().getColor(R.color.pedius_grey)) 
                .setContentTitle(title)
                .setContentText(contextText)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(build_call_string));

        builder.setContentIntent(intent);
        n = builder.build();
        // The flag is set on the built Notification, so tapping the summary both opens the contact
        // screen and dismisses it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notifyID, n);
    }

    /**
     * One entry per missed call: the name or number shown, and its time as an already formatted
     * string. This is an inner non-static class, so each entry refers to the creating
     * RingingNotification.
     */
    private class Missed_call {
        public String denomination;
        public String time;
        public Missed_call(String d,String t){
            denomination = d;
            time = t;
        }
        public String toString(){
            return denomination+" "+time;
        }
    }
}
