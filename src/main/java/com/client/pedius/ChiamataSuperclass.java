/*
 * Runs one call screen per call and keeps the live call in static fields, so other code can ask
 * whether a call is live (getIsInCall, getInCallCookie) and reach the current screen
 * (getInstance). For an outgoing call, onCreate posts start_call.json once. The reply goes through
 * onCallStarted, which on the UI thread marks the call live, updates the status and records the
 * call. Ending goes through endCall, which sets hungUp and posts end_call.json only while a call
 * is live; hangUp, the back button and a finishing onDestroy all lead there. The hungUp flag lets
 * a reply that arrives after hang-up end the just-started call instead of marking it live.
 */
package com.client.pedius;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.client.pedius.connection.OkHttpRequest;
import com.client.pedius.restyle.db.DatabaseHelper;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The call screen: who is called, the mode (text or voice) and the call's state, with a hang-up
 * button. An outgoing call is started on the core service (start_call.json) and recorded in the
 * calls table; an incoming call arrives already accepted (isAnIncomingCAll, cookie = the call's
 * cookie). Hanging up ends the call on the core service (end_call.json). The extras it reads:
 * contact_name, contact_number, contact_displayed, message, isAnIncomingCAll, VOICE, cookie, wait_message.
 */
public class ChiamataSuperclass extends PediusBaseActivity {

    /**
     * Set in each onCreate and cleared in onDestroy only while it still points to this screen, so
     * an older screen's destroy never clears a newer one.
     */
    private static ChiamataSuperclass instance;
    /**
     * Static, so the live call outlives a recreated screen; it is set true only once a call cookie
     * is known, and endCall resets it.
     */
    private static boolean isInCall = false;
    /**
     * The call's own cookie, sent to end_call.json; it is separate from sessionCookie, which
     * identifies the user session.
     */
    private static String inCallCookie = null;

    private TextView statusView;
    private String contactName;
    private String contactNumber;
    private String sessionCookie;
    private String message;
    private String waitMessage;
    private boolean voice;
    /**
     * Set before any end request, so a start reply that arrives later ends the call instead of
     * marking it connected.
     */
    private boolean hungUp = false;

    public static boolean getIsInCall() {
        return isInCall;
    }

    public static String getInCallCookie() {
        return inCallCookie;
    }

    public static ChiamataSuperclass getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiamata_superclass);
        instance = this;

        // With no extras an empty Bundle is used, so every field below takes its default: empty
        // name and number, text mode, outgoing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        contactName = extras.getString("contact_name", "");
        contactNumber = extras.getString("contact_number", "");
        String displayed = extras.getString("contact_displayed", contactName);
        voice = extras.getBoolean("VOICE", false);
        boolean incoming = extras.getBoolean("isAnIncomingCAll", false);
        message = extras.getString("message", "");
        // No default here: null or empty means the standard calling status is shown while the call
        // starts.
        waitMessage = extras.getString("wait_message");

        ((TextView) findViewById(R.id.chiamata_contact_name)).setText(displayed);
        ((TextView) findViewById(R.id.chiamata_contact_number)).setText(contactNumber);
        ((TextView) findViewById(R.id.chiamata_mode)).setText(voice ? R.string.chiamata_mode_voice : R.string.chiamata_mode_text);
        statusView = findViewById(R.id.chiamata_status);
        Button hangUp = findViewById(R.id.chiamata_hang_up);
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        // The session cookie saved at login; for an outgoing call, an explicit cookie extra takes
        // precedence over it.
        String storedCookie = readAStringStringSharedPreferences("COOKIE", null);
        if (incoming) {
            // IncomingCall already accepted the call on the core service and recorded it.
            sessionCookie = storedCookie;
            isInCall = true;
            inCallCookie = extras.getString("cookie");
            statusView.setText(R.string.chiamata_status_connected);
        } else {
            sessionCookie = extras.getString("cookie", storedCookie);
            // Only a fresh start posts start_call.json. After recreation, for example a rotation,
            // the static state tells whether the call is already connected; without it the status
            // keeps its layout default.
            if (savedInstanceState == null) {
                startCall();
            } else if (isInCall) {
                statusView.setText(R.string.chiamata_status_connected);
            }
        }
    }

    /**
     * Joins the saved server address and the endpoint with no separator, so the address must end
     * where the endpoint can follow; with no address saved, the URL is just the endpoint name.
     */
    private String coreUrl(String endpoint) {
        return readAStringStringSharedPreferences("pref_server_address", "") + endpoint;
    }

    private void startCall() {
        // A service node's own wait message, if it has one, while the call starts.
        if (waitMessage != null && !waitMessage.isEmpty()) statusView.setText(waitMessage);
        else statusView.setText(R.string.chiamata_status_calling);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null session cookie is sent as an empty field rather than left out.
        builder.addFormDataPart("cookie", sessionCookie == null ? "" : sessionCookie);
        builder.addFormDataPart("number", contactNumber);
        builder.addFormDataPart("name", contactName);
        builder.addFormDataPart("mode", voice ? "voice" : "text");
        if (message != null && !message.isEmpty()) {
            // A service call's first message and form fields, for the operator.
            builder.addFormDataPart("message", message);
        }
        RequestBody body = builder.build();
        Log.d("CHIAMATA", "start_call " + contactNumber);
        try {
            // Each path below, whether failure, any reply or an exception while posting, ends in a
            // call to onCallStarted.
            new OkHttpRequest().callPOST(coreUrl("start_call.json"), body, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("CHIAMATA", "start_call failed " + e);
                    onCallStarted(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String callCookie = null;
                    try {
                        String answer = response.body().string();
                        Log.d("CHIAMATA", "start_call " + response.code() + " " + answer);
                        // Only HTTP 200 with result 0 yields a call cookie, and a missing result
                        // counts as -1. Any other status or result, a parse error or a missing
                        // call_cookie leaves it null, which reports a failed start.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            JSONObject json = new JSONObject(answer);
                            if (json.optInt("result", -1) == 0) {
                                callCookie = json.optString("call_cookie", null);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("CHIAMATA", "start_call answer " + e);
                    }
                    onCallStarted(callCookie);
                }
            });
        } catch (Exception e) {
            Log.d("CHIAMATA", "start_call " + e);
            onCallStarted(null);
        }
    }

    /**
     * On the UI thread: a null cookie means the core service did not start the call.
     */
    private void onCallStarted(final String callCookie) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hang-up happened while start_call.json was pending: endCall saw isInCall false
                // and sent nothing, so the new call is ended here with its cookie. The static
                // state and the calls table are left untouched.
                if (callCookie != null && hungUp) {
                    // Hung up while the call was starting: end it at once.
                    endCallOnServer(callCookie);
                    return;
                }
                if (callCookie != null) {
                    isInCall = true;
                    inCallCookie = callCookie;
                    statusView.setText(R.string.chiamata_status_connected);
                } else if (!hungUp) {
                    statusView.setText(R.string.chiamata_status_failed);
                }
                // Records each start reply that reaches here, connected or failed, with the number
                // and name from the extras.
                new DatabaseHelper(getApplicationContext()).AddCall(contactNumber, contactName,
                        callCookie != null ? "outgoing_standard" : "outgoing_standard_failed");
            }
        });
    }

    /**
     * Protected so subclasses can reuse it. The call is ended before the screen closes, so
     * onDestroy finds hungUp set and does not end it a second time.
     */
    protected void hangUp() {
        endCall();
        finish();
    }

    private void endCall() {
        hungUp = true;
        // Only a connected call is ended on the server; a start that is still pending is handled
        // by onCallStarted through hungUp.
        if (isInCall) {
            endCallOnServer(inCallCookie);
        }
        // Cleared in every case, so the static state never reports a call after hang-up.
        isInCall = false;
        inCallCookie = null;
    }

    /**
     * Fire-and-forget: the outcome is only logged, and nothing is retried whatever the reply.
     */
    private void endCallOnServer(String callCookie) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("cookie", sessionCookie == null ? "" : sessionCookie);
        builder.addFormDataPart("call_cookie", callCookie == null ? "" : callCookie);
        try {
            new OkHttpRequest().callPOST(coreUrl("end_call.json"), builder.build(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("CHIAMATA", "end_call failed " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("CHIAMATA", "end_call " + response.code() + " " + response.body().string());
                }
            });
        } catch (Exception e) {
            Log.d("CHIAMATA", "end_call " + e);
        }
    }

    /**
     * Back ends the call rather than leaving it running behind a closed screen.
     */
    @Override
    public void onBackPressed() {
        hangUp();
    }

    /**
     * isFinishing is false during a configuration change, so a rotation keeps the call going and
     * only a real close ends it.
     */
    @Override
    protected void onDestroy() {
        // Closed another way (the action bar's back arrow, a new invite): the call ends too.
        if (isFinishing() && !hungUp) {
            endCall();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
