package com.client.pedius.incomingcall;

import android.content.Context;
import android.media.RingtoneManager;

/**
 * The alarm sound and vibration of an ENEL_ALERT push, kept apart from the incoming-call alert so
 * stopping one leaves the other. One instance per process.
 */
public class LightVibrationSoundAlertEnel extends LightVibrationSoundAlert {

    private static LightVibrationSoundAlertEnel instance;

    private LightVibrationSoundAlertEnel(Context context) {
        super(context);
    }

    public static LightVibrationSoundAlertEnel getInstance(Context context) {
        if (instance == null) {
            instance = new LightVibrationSoundAlertEnel(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    @Override
    protected int getRingtoneType() {
        return RingtoneManager.TYPE_ALARM;
    }

    /**
     * An alert always sounds, whatever the call sound setting.
     */
    @Override
    protected boolean soundEnabled() {
        return true;
    }
}
