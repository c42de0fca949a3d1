/*
 * Reads the FIELDS extra as JSON and shows three of its strings. The close button and back both go
 * through closeAlert, which stops the alert's sound and vibration, cancels its notification and
 * finishes.
 */
package com.client.pedius;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.client.pedius.incomingcall.LightVibrationSoundAlertEnel;

import org.json.JSONObject;

/**
 * The alert that EnelNotification opens: the title, subtitle and message of the FIELDS JSON.
 * Closing it stops the alert's sound and vibration and removes its notification (id 1002).
 */
public class EnelAlert extends PediusBaseActivity {

    /**
     * Must equal the id the notification was posted with, or cancel leaves it showing.
     */
    private static final int ENEL_NOTIFICATION_ID = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enel_alert);
        // Lets the alert appear over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        String title = "";
        String subtitle = "";
        String message = "";
        try {
            // A missing or invalid FIELDS extra is caught below and leaves all three texts empty;
            // a missing key also gives empty text.
            JSONObject json = new JSONObject(getIntent().getStringExtra("FIELDS"));
            title = json.optString("title", "");
            subtitle = json.optString("subtitle", "");
            message = json.optString("message", "");
        } catch (Exception e) {
            Log.d("ENEL_ALERT", "fields " + e);
        }
        ((TextView) findViewById(R.id.enel_alert_title)).setText(title);
        ((TextView) findViewById(R.id.enel_alert_subtitle)).setText(subtitle);
        ((TextView) findViewById(R.id.enel_alert_message)).setText(message);

        findViewById(R.id.enel_alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlert();
            }
        });
    }

    private void closeAlert() {
        LightVibrationSoundAlertEnel.getInstance(getApplicationContext()).stop();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ENEL_NOTIFICATION_ID);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeAlert, so the sound does not keep playing after the screen
        // goes.
        closeAlert();
    }
}
