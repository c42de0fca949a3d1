/*
 * Receives Firebase Cloud Messaging data messages and dispatches on the type field. If a call is
 * in progress, any message whose cookie differs from the current call's cookie is answered with a
 * reject through Busy_Call_Task, and nothing else is done. Otherwise, GET_CONTACTS starts contact
 * sharing and incoming_call_invite closes any open call screen and hands the call to
 * RingingNotification. incoming_call_end and incoming_call_accepted clear that notification.
 * ENEL_ALERT builds a JSON payload for EnelNotification when the message is recent enough.
 * Preferences are reloaded at the start of each message and used by the helpers.
 */
package com.client.pedius.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.client.pedius.ChiamataSuperclass;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.IncomingCall;
import com.client.pedius.R;
import com.client.pedius.connection.Busy_Call_Task;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import core.pedius.contacts.LoadContact;
import core.pedius.contacts.SendContactsToWebClientActivity;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_PHONE_NUMBER = "phone_number";
    private static final String FIELD_NAME_CONTACT = "name_contact";
    private static final String FIELD_TIME = "time";
    private static final String FIELD_COOKIE = "cookie";
    private static final String FIELD_LANGUAGE = "language";


    private static final String TAG = "MyFirebaseIIDService";
	RingingNotification ringingNotification;
    private SharedPreferences preferences;

    /**
     * 2 * 60000 ms is 120000 ms, two minutes. A message whose sender time is at least this old is
     * treated as stale.
     */
    public static final long max_time_to_receive_call_incoming_call = 2 * 60000;
    private boolean there_is_ongoing_call = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
         Log.d("IDEV","YOOOOOO");
        // Reloaded on every message. The helpers reload it only when it is still null.
        preferences=new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        String current_cookie="";
        there_is_ongoing_call=false;

        // If getIsInCall throws, the flag stays false and the message is handled as if no call
        // were active. If only getInCallCookie throws, the cookie stays empty, so any arriving
        // cookie counts as different.
        try {
            there_is_ongoing_call= ChiamataSuperclass.getIsInCall();
            current_cookie=ChiamataSuperclass.getInCallCookie();
        } catch (Exception e) {e.printStackTrace();}



        // Messages without a data payload are ignored entirely, including their notification part,
        // since that log sits inside this block.
        if (remoteMessage.getData().size() > 0) {

            Log.d("ANDROID_GCM_TAG2", "remoteMessage guacamaya: " + remoteMessage.getData().toString());

            if(there_is_ongoing_call) {
                Log.d("ANDROID_GCM_TAG2", "There is a previous call.");
                String cookie_arrived=remoteMessage.getData().get(FIELD_COOKIE);

                // Example: with current cookie A, a message carrying B sends a reject for B. A
                // message with A, or with no cookie such as GET_CONTACTS, is only logged, so no
                // type is acted on during a call.
                if( (cookie_arrived!= null) && (!cookie_arrived.equals(current_cookie)) ){
                    Log.d("ANDROID_GCM_TAG2", "REjecting cookie call "+cookie_arrived  );
                   new Busy_Call_Task().execute(this,cookie_arrived,"reject");
                }
                else { Log.d("ANDROID_GCM_TAG2", "Ongoing call but same cookie "+cookie_arrived   ); }

            }
            else{
                Log.d("ANDROID_GCM_TAG2", "There is NO previous call.");
                // Types match case-insensitively and the branches are exclusive. An unknown or
                // missing type only reaches the notification log below.
                if( (remoteMessage.getData().get(FIELD_TYPE) != null) && ( remoteMessage.getData().get(FIELD_TYPE).equalsIgnoreCase("GET_CONTACTS"))){
                    Log.d("ANDROID_GCM", "Ok entro primo if");

                    performActionGetContacts();
                }
                else  if( (remoteMessage.getData().get(FIELD_TYPE) != null) && ( remoteMessage.getData().get(FIELD_TYPE).equalsIgnoreCase("incoming_call_invite") )) {
                    Log.d("ANDROID_GCM","==========> incoming notif START");

                    try {
                        // Any open call screen is closed first. Exceptions are printed and
                        // ignored, so the invite still goes ahead.
                        if (ChiamataSuperclass.getInstance() != null) {
                            ChiamataSuperclass.getInstance().finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // time must be present and numeric, because Long.parseLong throws otherwise
                    // and this branch does not catch it. The age check is not done here; the
                    // timestamp is passed on as is.
                    start_new_incoming_call(
                            new WebSocketMessageIncomingCall(
                                    remoteMessage.getData().get(FIELD_COOKIE),
                                    remoteMessage.getData().get(FIELD_PHONE_NUMBER),
                                    remoteMessage.getData().get(FIELD_NAME_CONTACT),
                                    remoteMessage.getData().get(FIELD_LANGUAGE)
                            ),
                            Long.parseLong(remoteMessage.getData().get(FIELD_TIME) )
                    );
                }
                else if ( (remoteMessage.getData().get(FIELD_TYPE) != null) && ( remoteMessage.getData().get(FIELD_TYPE).equalsIgnoreCase("incoming_call_end") )) {
                            Log.d("ANDROID_GCM","==========> incoming notif END");
                    		// End passes true for both flags, while accepted passes false as the
                    		// second, so the two events clear the ringing notification
                    		// differently.
                    		RingingNotification.getInstance(this).clearRingingNotification(true,true);
                }

                else if ((remoteMessage.getData().get(FIELD_TYPE) != null) && ( remoteMessage.getData().get(FIELD_TYPE).equalsIgnoreCase("incoming_call_accepted") )) {
                    Log.d("ANDROID_GCM","==========> incoming notif ACCEPTED");
                    RingingNotification.getInstance(this).clearRingingNotification(true,false);
                    Log.d("IDEV3","Call accepted");
                }
                else if ((remoteMessage.getData().get(FIELD_TYPE) != null) && ( remoteMessage.getData().get(FIELD_TYPE).equalsIgnoreCase("ENEL_ALERT") )) {

                    Log.d("IDEV3","ENEL baby!");

                    // Missing keys yield null. Android's JSONObject.put removes a key whose value
                    // is null, so absent fields are left out. time is the receive time, not the
                    // sender's.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("title", remoteMessage.getData().get("title"));
                        json.put("message", remoteMessage.getData().get("message"));
                        json.put("subtitle",  remoteMessage.getData().get("subtitle"));
                        json.put("language", remoteMessage.getData().get("language"));
                        json.put("time",System.currentTimeMillis());


                        Log.d("ENEL_PUSH","arrivo"+json.toString());

                        // Example: a sender time 30000 ms ago gives 30000 < 120000, so the alert
                        // shows; 150000 ms ago it is skipped. A missing or non-numeric time throws
                        // inside the try and the empty catch drops the alert.
                        if(System.currentTimeMillis()-Long.parseLong(remoteMessage.getData().get(FIELD_TIME) )<max_time_to_receive_call_incoming_call){
                            startEnel(json.toString());
                        }else{
                            Log.d("CHIUDO","skipped");
                        }


                    } catch (Exception e) { }

                }
                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                }
            }
        }
    }

    /**
     * Does nothing while load_contact_is_running is true. Otherwise it opens
     * SendContactsToWebClientActivity unless remember_get_contacts_choise is set, in which case
     * LoadContact runs at once. NEW_TASK is needed to start an activity from a service.
     */
    private void performActionGetContacts() {

        if (preferences==null){
            preferences=new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        }

        if(!preferences.getBoolean("load_contact_is_running",false)) {
            if (!preferences.getBoolean("remember_get_contacts_choise", false)) {
                Log.d("ANDROID_CONTACT_SEND", "passa da qui");
                Intent intent= new Intent(this, SendContactsToWebClientActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }  else {
                Log.d("ANDROID_CONTACT_SEND", "Carica direttamente");
                new LoadContact(getApplicationContext(), false, null,true,null).execute();
            }

        }else{
            Log.d("BUG_CONT","skip request load contact is already runnig");
        }
    }



    private void startEnel(String json) {
        Log.d("ENEL_PUSH", "ARRIVA NOTIFICA");

        // The service is passed as both context and service. The singleton keeps only the first
        // context it was given.
        EnelNotification.getInstance(this,this).buildRingingNotification(json);

    }




    private void start_new_incoming_call(WebSocketMessageIncomingCall msgIncomingCall, long gcm_incoming_call_timestamp) {
        RingingNotification.getInstance(this).buildRingingNotification(msgIncomingCall, gcm_incoming_call_timestamp);
    }

    /**
     * Builds a fixed call-style notification whose full-screen intent opens ChooseContactRestyle.
     * On Android 8 and later it makes this service a foreground service with that notification
     * under id 101; before that it posts it normally under the same id.
     */
    private void __start_new_incoming_call(WebSocketMessageIncomingCall fields, long gcm_incoming_call_timestamp) {


            Intent notificationIntent = new Intent(this, ChooseContactRestyle.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            // Below Android 8 the id stays empty, which NotificationCompat ignores there.
            String NOTIFICATION_CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NOTIFICATION_CHANNEL_ID = "my_service";
                String channelName = "My Background Service";
                NOTIFICATION_CHANNEL_ID = createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName);
            }

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.restyle_logo_pedius)
                    .setContentTitle("Incoming call")
                    .setContentText("(919) 555-1234")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVibrate(new long[] { 10 ,800, 200, 1200,300,2000})
                    .setLights(getResources().getColor(R.color.blu_pedius),3000,3000)
                    .setFullScreenIntent(pendingIntent, true)
                    .build();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(101, notification);
            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(101, notification);
            }

    }

    /**
     * If the push is less than two minutes old, sets NEW_INCOMING_CALL and opens IncomingCall with
     * the fields serialized by Gson as FIELDS. Otherwise it records the call as missed and
     * refreshes the missed-call summary.
     */
    private void _start_new_incoming_call(WebSocketMessageIncomingCall fields, long gcm_incoming_call_timestamp) {
        if (preferences==null){
            preferences=new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        }

        Log.d("INCOMING_INC_TAG","my value fields "+fields.toString()+ " KKK the current "+System.currentTimeMillis()+" and the gcm is "+gcm_incoming_call_timestamp+" the most important part is if NEW_INCOMING_CALL "+preferences.getBoolean("NEW_INCOMING_CALL", false));


        Log.d("INCOMING_INC_TAG","I'm inside little boy ");
        long current_timestamp=System.currentTimeMillis();

        long diff=current_timestamp-gcm_incoming_call_timestamp;

        Log.d("ANDROID_GCM","curr timestamp: "+current_timestamp+" gcm_incoming_call_timestamp: "+gcm_incoming_call_timestamp+" diff: "+diff);

        if(diff<max_time_to_receive_call_incoming_call) {

            Intent intent = new Intent(getBaseContext(), IncomingCall.class);

            Log.d("INCOMING_INC_TAG", "I'm REALLY inside little boy ");

            SharedPreferences.Editor ed = preferences.edit();
            Log.d("VIBRATE","set NEW_INCOMING_CALL to true");

            // commit writes synchronously, so the flag is stored before startActivity runs.
            ed.putBoolean("NEW_INCOMING_CALL", true);
            ed.commit();


            Gson gson = new Gson();


            Log.d("INCOMING_INC_TAG", "Inside 2 ");

            intent.putExtra("TEST", "test1");
            intent.putExtra("FIELDS", gson.toJson(fields));

            // CLEAR_TASK with NEW_TASK clears any existing task for IncomingCall before starting
            // it. NO_HISTORY removes the screen from the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);


            Log.d("INCOMING_INC_TAG", "Inside 3 ");
            startActivity(intent);

            Log.d("INCOMING_INC_TAG", "Inside 4 ");
        }
        else   {
                Log.d("INCOMING_INC_TAG", "CALL SKIPPED IS ALREADY IN CALL");
                MissedNotificationManager missed_not=new MissedNotificationManager(getApplicationContext());
                // Arguments go name, then number, then the sender's timestamp, which becomes the
                // time shown in the summary.
                missed_not.writeShAndRegisterCall(fields.getName_contact(),fields.getPhoneNumber(),gcm_incoming_call_timestamp);
            }
    }

    /**
     * Called only under an API 26 check, which the annotation reflects. It returns the id it was
     * given, for the caller to assign.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
