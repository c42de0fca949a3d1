/*
 * Shows a full-screen ringing screen for an incoming call whose details arrive as JSON in the
 * FIELDS intent extra, and turns the user's choice into an accept or reject request sent through
 * Accept_Call_Task. onResume checks the shared NEW_INCOMING_CALL flag, binds the views and runs
 * init() to resolve the caller's name from contacts and businesses. It then either answers at
 * once, when reopened from a notification action, or starts vibration, camera flash and ringtone.
 * onStop posts an accept/decline notification when the user left without acting.
 * writeShAndRegisterCall and writeSh clear NEW_INCOMING_CALL; the first also records the call in
 * the database and, for a missed call, rebuilds a summary notification from a static list.
 */
package com.client.pedius;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.connection.Accept_Call_Task;
import com.client.pedius.fcm.MissedNotificationManager;
import com.client.pedius.incomingcall.FlashFromCamera;
import com.client.pedius.incomingcall.LightVibrationSoundAlert;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.client.pedius.ivr_v2.LeafActivity;
import com.client.pedius.json.AcceptCallResult;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.AndroidID;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;

import core.pedius.contacts.ContactsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class IncomingCall extends PediusBaseActivity implements
        View.OnClickListener {


    private static int value;
    private TextView caller_phone_name;
    private TextView caller_phone_number;
    private ImageView accept;
    private ImageView decline;
    private ImageView caller_img;
    /**
     * Set by init() from FIELDS; start_Incoming_call reads it back from the number view before
     * passing it on.
     */
    private String phoneNumber;
    private String name_contact;
    /**
     * Taken from FIELDS and sent with every accept or reject request for this call.
     */
    private String cookie;
    private Intent intentVibrate;
    /**
     * Application context kept statically; set in onCreate and used by init() for image loading
     * and by Notify for decoding the large icon.
     */
    private static Context context;
    /**
     * Holds the vibrator only while this screen is vibrating; stopVibrate and the flash-stopping
     * blocks reset it to null so later cancels are skipped.
     */
    private Vibrator v;
    /**
     * URL of the matching business image, set only when init() finds a business with the caller's
     * name; passed to reg_call.
     */
    private String img;
    public static final String INCOMING_CALL_START = "incoming_call_invite";
    public static final String INCOMING_CALL_END = "incoming_call_end";
    public static final String INCOMING_CALL_ACCEPTED = "incoming_call_accepted";
    private static IncomingCall instance;
    /**
     * Static, so missed calls pile up across separate ringing screens within one process, newest
     * at index 0.
     */
    private static ArrayList<Missed_call> missed_callArrayList;
    WebSocketMessageIncomingCall incoming_call_fields;
    private FlashFromCamera camera;
    private SurfaceView surfaceView;
    private SharedPreferences preferences;
    private boolean answer = false;
    /**
     * False after a decline, so a declined call is still recorded as missed but raises no
     * missed-call notification.
     */
    private boolean put_in_notification = true;
    /**
     * onStop posts the ringing notification only while this is false; a tap, either close method
     * or writeShAndRegisterCall sets it to true.
     */
    private boolean user_interact_with_app = false;
    /**
     * Chooses the "_businesses" call states over the "_standard" ones in writeShAndRegisterCall.
     */
    private boolean is_from_businesses = false;
    protected Typeface tf;
    Ringtone ringtone;
    static android.app.Notification.InboxStyle inboxStyle = new android.app.Notification.InboxStyle();
    /**
     * Id of the ringing notification that onStop posts and that onResume and both close methods
     * cancel.
     */
    private int curr_call_notification_id = 1002;

    public static final String EXTRA_FROM_MISSED_CALL_NOTIFICATION = "from_missed_call_notification";
    /**
     * Alternating off/on times in milliseconds, starting with a zero delay: buzz 400, pause 800,
     * buzz 600, pause 800, buzz 800, pause 800, buzz 1000, so one pass lasts 5200 ms.
     */
    long[] mVibratePattern = new long[]{0, 400, 800, 600, 800, 800, 800, 1000};

    private static int NOTIFICATION_ID = 237;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The encrypted preferences hold the NEW_INCOMING_CALL, start_call and CALL_MODE flags
        // shared with other screens; several methods read them again before use.
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        Log.d("INCOMING_INC_TAG", "The very first ");

        FacebookSdk.sdkInitialize(getApplicationContext());
        AndroidID.getInstance().setSpecificServer("pp01");
        setContentView(R.layout.incoming_call2);
        Log.d("INCOMING_INC_TAG", "onCreate the huge incoming");


        // Ends other screens of the app through their static stop methods, so this ringing screen
        // replaces whatever was showing.
        StartActivity.finish_activity();
        LeafActivity.stopActivity();
        com.client.pedius.ivr_v2.PediusIvr.stopActivity();
        ServiceNew.stopActivity();
        Window w = getWindow();
        // Lets the screen appear over the lock screen and wake the display for the incoming call;
        // onResume adds the same flags again.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this.getApplicationContext();
        getSupportActionBar().hide();

    }

    /**
     * Calls stopSound first so a second call does not leave an earlier Ringtone playing with its
     * reference lost; uses the device's default ringtone.
     */
    protected void managerOfSound() {
        stopSound();
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, notification);
        ringtone.play();
    }

    /**
     * Does nothing before the first managerOfSound; the reference is kept after stopping.
     */
    protected void stopSound() {
        if (ringtone != null)
            ringtone.stop();
    }

    /**
     * Clearing v means the later null checks in accept_call and onStop skip a vibrator that is
     * already stopped.
     */
    protected void stopVibrate() {

        if (v != null) {
            v.cancel();
            v = null;
        }


    }

    /**
     * Expects FIELDS in the current intent and the number and image views already bound, since it
     * hides one and loads into the other; onResume binds them before calling it. It can run on
     * every resume, which is why both flags are reset first.
     */
    private void init() {

        is_from_businesses = false;

        Log.d("ANDROID_GCM", "init: user_interact_with_app:" + user_interact_with_app);

        user_interact_with_app = false;

        Gson gson = new Gson();
        incoming_call_fields = gson.fromJson(getIntent().getStringExtra("FIELDS"), WebSocketMessageIncomingCall.class);
        Log.d("webocket", "ehi " + getIntent().getStringExtra("FIELDS"));
        cookie = incoming_call_fields.getCookie();

        phoneNumber = incoming_call_fields.getPhoneNumber();
        name_contact = incoming_call_fields.getName_contact();

        ArrayList<String> phones_residents = new ArrayList<>();

        boolean is_in_residents = false;

        // Contacts are searched so a known caller is shown by the contact's name instead of the
        // name that came in FIELDS.
        ArrayList<SelectUser> selectedContacts2 = ContactsManager.getContactList(this);

        if (selectedContacts2 != null) {
            for (SelectUser selectedContact : selectedContacts2) {

                for (String phone_resident : selectedContact.getPhone()) {

                    // The match is by suffix, so a stored "+390612345" matches an incoming
                    // "0612345". When several contacts match, the last one found supplies the
                    // name. A withheld (empty) number matches no contact.
                    if (!TextUtils.isEmpty(phoneNumber) && phone_resident.endsWith(phoneNumber)) {

                        name_contact = selectedContact.getName();
                        is_in_residents = true;
                    }

                }
            }
        } else {
            Log.d("CONTACTS_INCOMING_CALL", "is null");
        }

        // A caller not found among contacts shows only the name line; for a known contact the
        // number stays visible beside the contact name.
        if (!is_in_residents) {
            caller_phone_number.setVisibility(View.INVISIBLE);
        }

        BusinessesDbManager businessesDbManager = new BusinessesDbManager(this);
        ArrayList<Business> businesses = businessesDbManager.getBusinessesArrayList(true);
        // Compares business names, ignoring case, against name_contact after the contact lookup,
        // so a contact name equal to a business name also counts. If several businesses match,
        // each loads its image and the last one's URL stays in img.
        for (Business b : businesses) {

            if (b.getDenomination().equalsIgnoreCase(name_contact)) {

                img = b.getImg_url();
                ImageLoader imageLoader = new ImageLoader(getApplicationContext(), true);
                imageLoader.DisplayImage(img, caller_img, context);
                is_from_businesses = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Set before anything else so the onStop that follows leaving the screen posts no ringing
        // notification.
        user_interact_with_app = true;
        AndroidID.getInstance().setSpecificServer("pp01");
        switch (view.getId()) {
            case R.id.accept_call:
                accept.setColorFilter(getResources().getColor(R.color.grey_pedius_light));
                // Removing both listeners after accept stops a later tap from rejecting a call
                // that is already being accepted, or from accepting it twice.
                accept.setOnClickListener(null);
                decline.setOnClickListener(null);
                accept_call();

                break;

            case R.id.decline_call:
                // Decline greys the accept button too, then reports a reject and ends the screen.
                accept.setColorFilter(getResources().getColor(R.color.grey_pedius_light));
                decline_call();

                break;
            default:
                break;
        }
    }

    /**
     * Sends the reject request, then onRejected records the call and closes the screens. Because
     * answer and put_in_notification are both false, the call is stored as missed with no
     * missed-call notification.
     */
    private void decline_call() {
        answer = false;
        put_in_notification = false;
        Accept_Call_Task ac = new Accept_Call_Task();
        ac.execute(this, cookie, "reject", false);
        onRejected();
    }

    private void accept_call() {
        Accept_Call_Task ac = new Accept_Call_Task();

        Log.d("STATE_INC", " HO CLICCATO ACCEPT");
        // answer decides whether writeShAndRegisterCall records the call as answered or missed.
        answer = true;
        put_in_notification = true;
        // Ringing, vibration and flash stop before the request is sent, so the user is not still
        // alerted while the call connects.
        stopSound();
        stopVibrate();


        try {
            // do_flash is cleared before stopFlash, and camera is dropped so onStop and onResume
            // do not stop the same flash again.
            if (camera != null) {
                camera.do_flash = false;
                camera.stopFlash();
                camera = null;
            }
            if (v != null) {
                v.cancel();
                v = null;
            }
        } catch (Exception e) {
            // If stopping the flash throws, the vibrator is still cancelled.
            if (v != null) {
                v.cancel();
                v = null;
            }
        }

        // commit writes the flag at once, so it is stored before the accept request starts.
        preferences.edit().putBoolean("start_call", true).commit();

        Log.d("STATE_INC", "set start_call a true");
        ac.execute(this, cookie, "accept", false);
    }


    /**
     * Builds the call screen's intent from this screen's state and the accept result's cookie.
     * writeShAndRegisterCall runs before startActivity, so NEW_INCOMING_CALL is already false and
     * the call is recorded as answered when the next screen opens.
     */
    public void start_Incoming_call(AcceptCallResult acr) {
        Intent i = new Intent(IncomingCall.this,
                IncomingCallActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putString("message", "");

        // The number view was filled from phoneNumber in onResume, so this keeps the same value
        // unless the view was changed since.
        phoneNumber = caller_phone_number.getText().toString();

        mBundle.putString("contact_name", name_contact);
        mBundle.putString("contact_number", phoneNumber);
        // The displayed name is the resolved caller name, the same value as contact_name.
        mBundle.putString("contact_displayed", name_contact);
        mBundle.putBoolean("isAnIncomingCAll", true);

        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        // CALL_MODE defaults to "text"; VOICE is added only for "voice" (any case) and is
        // otherwise absent from the bundle.
        if (preferences.getString("CALL_MODE", "text").equalsIgnoreCase("voice")) {
            mBundle.putBoolean("VOICE", true);
        }

        mBundle.putString("cookie", acr.getCookie());

        i.putExtras(mBundle);

        Log.d("STATE_INC", "start_Incoming_call");

        writeShAndRegisterCall();
        startActivity(i);

    }


    /**
     * finishAffinity also finishes the activities below this one in the task that share its
     * affinity, not just this screen.
     */
    public void onRejected() {
        writeShAndRegisterCall();
        finishAffinity();
    }


    /**
     * Shows the dropped-call message, clears NEW_INCOMING_CALL and records the call with answer as
     * it stands. After an accept, answer is true, so the call is logged as answered.
     */
    public void onError(int error) {
        Toast.makeText(getBaseContext(),
                getString(R.string.dropped_call_string), Toast.LENGTH_LONG)
                .show();
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEW_INCOMING_CALL", false);
        editor.commit();
        writeShAndRegisterCall();
        finish();
    }


    /**
     * Ends the ringing screen from outside: cancels the ringing notification, stops the alert that
     * onStop may have started, records the call and finishes. A call nobody answered or declined,
     * for example when the caller hangs up, is stored as missed and raises the missed-call
     * notification.
     */
    public static void close() {

        Log.d("webocket", "IC close");
        if (instance != null) {
            Log.d("ANDROID_GCM", "close ");
            ((NotificationManager) instance.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(instance.curr_call_notification_id);
            LightVibrationSoundAlert.getInstance(instance.getApplicationContext()).stop();
            instance.writeShAndRegisterCall();
            instance.finish();
        } else {
            Log.d("ANDROID_GCM", "too fast");

            // The activity may not be resumed yet: retry once after a short delay
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One retry only: if instance is still null after 1000 ms nothing happens,
                        // and any exception in the retry is swallowed.
                        Thread.sleep(1000);
                        if (instance != null) {

                            Log.d("ANDROID_GCM", "re close ");
                            ((NotificationManager) instance.getApplicationContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(instance.curr_call_notification_id);
                            LightVibrationSoundAlert.getInstance(instance.getApplicationContext()).stop();
                            instance.writeShAndRegisterCall();
                            instance.finish();
                        }
                    } catch (Exception e) {

                    }
                }
            });
            t.start();
        }


    }


    /**
     * Ends the screen without recording the call: writeSh only clears NEW_INCOMING_CALL, so no
     * call-log row and no missed-call notification are written. Setting user_interact_with_app
     * stops onStop from posting the ringing notification. Unlike close(), there is no retry when
     * instance is null.
     */
    public static void close_no_notification() {

        if (instance != null) {
            instance.user_interact_with_app = true;
            Log.d("ANDROID_GCM", "close_no_notification: user_interact_with_app:" + instance.user_interact_with_app);
            Log.d("ANDROID_GCM", "close_no_notification ");
            ((NotificationManager) instance.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(instance.curr_call_notification_id);
            LightVibrationSoundAlert.getInstance(instance.getApplicationContext()).stop();
            instance.writeSh();
            instance.finish();
        }else{
            Log.d("ANDROID_GCM", "close_no_notification INSTANCE NULL");
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("STATE_INC", "onDestroy");
        // A destroyed screen is no longer the one that close() and close_no_notification() end.
        if (instance == this) {
            instance = null;
        }

    }

    @Override
    protected void onStop() {
        // Posts the ringing notification only if the user neither tapped a button nor ended the
        // call, then always stops sound, vibration and flash, since the screen is no longer in
        // front.
        super.onStop();
        Gson gson = new Gson();


        if (!user_interact_with_app) {

            Log.d("ANDROID_GCM", "onStop leave notification");

            // The accept and decline actions reopen this activity with INCOMING_ANSWER set, and
            // onResume then answers at once without ringing again. FIELDS is re-serialised because
            // init() parses it again from the new intent. The three intents differ only in their
            // extras, so each takes its own request code; else FLAG_CANCEL_CURRENT would cancel the
            // one made before it.
            Intent intentAnswerY = new Intent(this, IncomingCall.class);
            intentAnswerY.putExtra("INCOMING_ANSWER", "true");
            intentAnswerY.putExtra("FIELDS", gson.toJson(incoming_call_fields));
            intentAnswerY.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentAnswerY = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intentAnswerY, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent intentAnswerN = new Intent(this, IncomingCall.class);
            intentAnswerN.putExtra("FIELDS", gson.toJson(incoming_call_fields));
            intentAnswerN.putExtra("INCOMING_ANSWER", "false");
            intentAnswerN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentAnswerN = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, intentAnswerN, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intent = new Intent(this, IncomingCall.class);
            intent.putExtra("FIELDS", gson.toJson(incoming_call_fields));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The ringing-call channel, which RingingNotification makes before this screen opens.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_id_01")
                    .setSmallIcon(R.drawable.restyle_notification_call_pedius_white)
                    .setColor(getResources().getColor(R.color.blu_pedius))
                    .setContentTitle(getString(R.string.incoming_call_push_text))
                    .setContentText(name_contact)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLights(getResources().getColor(R.color.blu_pedius), 3000, 3000)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.incoming_call_push_text)))
                    .addAction(R.drawable.restyle_ic_done_black_24dp, getString(R.string.accept), pendingIntentAnswerY)
                    .addAction(R.drawable.ic_clear_black_24dp, getString(R.string.decline), pendingIntentAnswerN);
            // Tapping the body or an action removes the notification; the reopened screen also
            // cancels it by id in onResume.
            mBuilder.setAutoCancel(true);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(curr_call_notification_id, mBuilder.build());
            // Keeps alerting the user through LightVibrationSoundAlert while the ringing screen is
            // hidden; onResume and the close methods stop it.
            LightVibrationSoundAlert.getInstance(getApplicationContext()).start();

        }
        stopSound();
        stopVibrate();

        try {
            if (camera != null) {
                camera.do_flash = false;
                camera.stopFlash();
                camera = null;
            }
            if (v != null) {
                v.cancel();
                v = null;
            }
        } catch (Exception e) {
            if (v != null) {
                v.cancel();
                v = null;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("INCOMING_INC_TAG", "Maybe I'm here?");
        // preferences still holds the instance set in onCreate here; the next line reads it again.
        Log.d("ANDROID_GCM", "PASSO DA QUI " + preferences.getBoolean("NEW_INCOMING_CALL", false));
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        // NEW_INCOMING_CALL is cleared by writeShAndRegisterCall, writeSh and onError. A false
        // value here means the call is already over, for example when a stale notification is
        // tapped, so no ringing screen is shown.
        if (!preferences.getBoolean("NEW_INCOMING_CALL", false)) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.call_generic_error), Toast.LENGTH_LONG)
                    .show();
            ((NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(curr_call_notification_id);
            Intent s = new Intent(this, StartActivity.class);
            startActivity(s);
            finish();

        } else {
            // Keeps the display on while the call rings.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.blue_pedius_dark));
            }

            tf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.ttf");
            // instance is set only here and cleared in onDestroy. Until the first onResume the
            // static close methods see null, which is why close() retries once.
            instance = this;

            Log.d("webocket", "ehi " + getIntent().getStringExtra("FIELDS"));

            // The views are bound before init() because init() hides the number view and loads the
            // business image into caller_img.
            accept = findViewById(R.id.accept_call);

            decline = findViewById(R.id.decline_call);


            caller_img = findViewById(R.id.id_img_caller);

            caller_phone_name = findViewById(R.id.id_businesses_name);
            caller_phone_number = findViewById(R.id.textView_contact_number);
            init();
            // Set after init() so the view shows the resolved contact or business name, not the
            // raw one from FIELDS.
            caller_phone_name.setText(name_contact);

            caller_phone_number.setText(phoneNumber);


            // Listeners are attached again on each resume, including after accept_call removed
            // them.
            accept.setOnClickListener(this);

            decline.setOnClickListener(this);

            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


            // Back on the screen, the call notice that onStop posted is done with.
            ((NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(curr_call_notification_id);
            if (getIntent().hasExtra("INCOMING_ANSWER")) {
                LightVibrationSoundAlert.getInstance(getApplicationContext()).stop();
                Log.d("STATE_INC", "onCreate answ: " + getIntent().getStringExtra("INCOMING_ANSWER"));
                // "true" accepts; any other value declines.
                if (getIntent().getStringExtra("INCOMING_ANSWER").equalsIgnoreCase("true")) {
                    accept_call();
                } else {
                    decline_call();
                }
            } else {
                // The screen rings itself, so the alert that onStop started stops.
                LightVibrationSoundAlert.getInstance(getApplicationContext()).stop();

                v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                // Defaults to true, so the ringtone plays unless the user turned it off; vibration
                // and flash run either way.
                boolean show_sound_activation = preferences.getBoolean("SHOW_SOUND_ACTIVATION", true);
                // Repeat index 1 replays the pattern from its first buzz until stopVibrate cancels
                // it; since the first delay is zero, every cycle matches the first.
                v.vibrate(mVibratePattern, 1);
                // Stops a flash from an earlier resume before replacing it, so two flash objects
                // never run at once.
                if (camera != null) {
                    camera.stopFlash();
                }
                camera = new FlashFromCamera();
                surfaceView = findViewById(R.id.surfaceview);
                camera.StartCameraFlash(surfaceView);
                if (show_sound_activation) {
                    managerOfSound();


                }
            }
        }
    }


    /**
     * Clears NEW_INCOMING_CALL and writes one call-log row. answer and is_from_businesses choose
     * among four states: answered gives incoming_standard or incoming_businesses, otherwise the
     * matching "_missed" state. Example: the caller hangs up, not a business, nothing tapped, so
     * the state is incoming_standard_missed and, with put_in_notification still true, Notify runs.
     */
    private void writeShAndRegisterCall() {
        // Marks the call as handled so the onStop that follows finish() posts no ringing
        // notification.
        user_interact_with_app = true;
        Log.d("ANDROID_GCM", "writeShAndRegisterCall: user_interact_with_app: " + user_interact_with_app + " " + instance);
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEW_INCOMING_CALL", false);
        editor.commit();
        Log.d("VIBRATE", "set NEW_INCOMING_CALL to false");
        Log.d("webocket", "IC on destroy");
        if (answer) {
            if (is_from_businesses) {
                reg_call(phoneNumber, name_contact, "incoming_businesses", img);
            } else {
                reg_call(phoneNumber, name_contact, "incoming_standard", img);
            }
        } else {
            if (is_from_businesses) {
                reg_call(phoneNumber, name_contact, "incoming_businesses_missed", img);
                if (this.put_in_notification) {
                    Notify(name_contact);
                }

            } else {
                reg_call(phoneNumber, name_contact, "incoming_standard_missed", img);
                if (this.put_in_notification) {
                    Notify(name_contact);
                }

            }
        }
    }

    /**
     * Same flag clearing as writeShAndRegisterCall, without a call-log row or missed-call
     * notification; used by close_no_notification.
     */
    private void writeSh() {
        user_interact_with_app = true;
        Log.d("ANDROID_GCM", "writeSh: user_interact_with_app: " + user_interact_with_app);
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEW_INCOMING_CALL", false);
        editor.commit();
        Log.d("VIBRATE", "set NEW_INCOMING_CALL to false");
        Log.d("webocket", "IC on destroy");

    }

    /**
     * Returns the missed-call notification's id (notifyID), not the ringing notification's id, so
     * other code can cancel that summary.
     */
    public static int getIncomingCallNotificationID() {
        return notifyID;
    }


    /**
     * One shared id, so each Notify replaces the previous missed-call notification with the
     * rebuilt summary instead of adding another.
     */
    public static int notifyID = 1;

    /**
     * Adds this call to the static missed-call list and posts one summary notification built from
     * the whole list, which opens the contact chooser with the missed-call extra.
     */
    private void Notify(String remote_caller) {

        if (missed_callArrayList == null) {
            missed_callArrayList = new ArrayList<Missed_call>();
        }

        // When another part of the app sets CLEAR_INCOMING_CALL, earlier entries are dropped;
        // resetting it to false lets the following missed calls accumulate again.
        if (preferences.getBoolean("CLEAR_INCOMING_CALL", false))
            missed_callArrayList.clear();
        preferences.edit().putBoolean("CLEAR_INCOMING_CALL", false).commit();
        // Formats the time as two-digit day and month, then hour and minute.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM HH:mm");
        Date dt = new Date();

        Missed_call ml = new Missed_call(remote_caller, df.format(dt));
        missed_callArrayList.add(0, ml);


        Intent intent = new Intent(this, ChooseContactRestyle.class);
        intent.putExtra(EXTRA_FROM_MISSED_CALL_NOTIFICATION, true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The singular title is used only for one entry; otherwise the plural title gets the
        // number of calls, not of distinct callers. Example: three calls from one caller give the
        // plural title with "3".
        String string_top = missed_callArrayList.size() == 1 ? getString(R.string.call_clsed_by_remote_with_name)
                : String.format(getString(R.string.incoming_call_notification_title_plural), Integer.toString(missed_callArrayList.size()));

        String build_call_string = "";
        String contextText = "";

        // Count missed calls per caller
        HashMap<String, Integer> calls_per_name = new HashMap<>();
        for (Missed_call acc : missed_callArrayList) {

            if (!calls_per_name.containsKey(acc.denomination)) {
                calls_per_name.put(acc.denomination, 1);
            } else {
                calls_per_name.put(acc.denomination, 1 + calls_per_name.get(acc.denomination));
            }

        }

        int MAX_SIZE = 4;
        int plus = 0;
        int i_i = 0;
        // Callers are listed newest first and each name only once, at its newest call. At most
        // MAX_SIZE names are written and the rest are only counted in plus. Example: calls from
        // A, B, A, C, D, E, F give "A (2), B, C, D, ..." and "+ 2 ...".
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < missed_callArrayList.size(); i++) {
            if (seen.add(missed_callArrayList.get(i).denomination)) {

                // A separator goes in only after a name is already written and while fewer than
                // MAX_SIZE names are shown, so names beyond the cap add no stray commas.
                if (!contextText.equals("")) {
                    if (i_i < MAX_SIZE) {
                        contextText += ", ";
                        build_call_string += "\n";
                    }
                }

                if (calls_per_name.containsKey(missed_callArrayList.get(i).denomination)) {

                    if (i_i < MAX_SIZE) {
                        contextText += missed_callArrayList.get(i).denomination;
                        build_call_string += missed_callArrayList.get(i).denomination + " " + missed_callArrayList.get(i).time;
                        if (calls_per_name.get(missed_callArrayList.get(i).denomination) > 1) {
                            contextText += " (" + calls_per_name.get(missed_callArrayList.get(i).denomination) + ")";
                            build_call_string += " (" + calls_per_name.get(missed_callArrayList.get(i).denomination) + ")";
                        }
                        i_i++;
                    } else {
                        plus++;
                    }

                }
            }
        }

        // Names past the cap are summed in plus, so the summary ends with ", ..." and a "+ plus
        // ..." line.
        if (plus > 0) {
            contextText += ", ...";
            build_call_string += "\n" + "+ " + plus + " ...";
        }

        Log.d("NOT_STRING", "build_call_string " + build_call_string);
        Log.d("NOT_STRING", "contextText " + contextText);

        Bitmap largeicon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.call_missed_icon_notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MissedNotificationManager.MISSED_CALL_CHANNEL_ID)
                .setLargeIcon(largeicon)
                .setSmallIcon(R.drawable.icona_app)
                .setColor(getResources().getColor(R.color.pedius_grey))
                .setContentTitle(string_top)
                .setContentText(contextText)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(build_call_string));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call channel is created before notify so the notification has a channel to
        // post to.
        MissedNotificationManager.createMissedCallChannel(notificationManager);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        notificationManager.notify(notifyID, builder.build());


    }

    /**
     * One missed call: the caller name and the time formatted when Notify ran.
     */
    private class Missed_call {

        public Missed_call(String denomination, String time) {
            this.denomination = denomination;
            this.time = time;
        }

        public String denomination;
        public String time;

        @Override
        public String toString() {
            return denomination + " " + time;
        }
    }

    protected static DatabaseHelper db;

    /**
     * Opens a new DatabaseHelper on each call, storing it in the static db, and adds one row with
     * the number, name and call state.
     */
    private void reg_call(String number, String denomination, String call_state,
                          String url_img) {
        db = new DatabaseHelper(this);

        db.AddCall(number, denomination, call_state);

    }


    /**
     * Clears the menu each time it is prepared, so this screen shows no menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    /**
     * Back counts as ending the call: after the default handling, close() records it (missed
     * unless accepted) and finishes the screen.
     */
    @Override
    public void onBackPressed() {
        Log.d("DialogSignUpTAG2", "Back pressed");

        super.onBackPressed();
        close();
    }
}
