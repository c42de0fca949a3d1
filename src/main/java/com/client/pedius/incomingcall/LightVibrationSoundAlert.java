/*
 * Keeps one process-wide alert that vibrates in a repeating pattern and, when soundEnabled allows,
 * plays the default sound of getRingtoneType until stop; a subclass changes the sound type and the
 * sound rule by overriding those two methods, as LightVibrationSoundAlertEnel does.
 */
package com.client.pedius.incomingcall;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.client.pedius.util.SharedPreferencesManagerImpl;

/**
 * Rings and vibrates while the incoming-call notification is shown. One instance per process.
 */
public class LightVibrationSoundAlert {

    private static LightVibrationSoundAlert instance;
    protected Context context;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Timings in milliseconds alternating off and on, starting with a 0 ms wait so the vibration
     * begins at once.
     */
    private final long[] vibratePattern = new long[]{0, 400, 800, 600, 800, 800, 800, 1000};

    protected LightVibrationSoundAlert(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LightVibrationSoundAlert getInstance(Context context) {
        if (instance == null) {
            instance = new LightVibrationSoundAlert(context);
        }
        // The context is replaced on every call with the application context, so the instance
        // holds no activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The ringtone type this alert plays.
     */
    protected int getRingtoneType() {
        return RingtoneManager.TYPE_RINGTONE;
    }

    /**
     * Like the ringing screen, the sound follows SHOW_SOUND_ACTIVATION (default true); the
     * vibration always starts.
     */
    protected boolean soundEnabled() {
        return new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences()
                .getBoolean("SHOW_SOUND_ACTIVATION", true);
    }

    public void start() {
        // Stopping first releases a ringtone and vibration left from an earlier start; otherwise
        // the old ringtone reference would be overwritten while it keeps playing.
        stop();
        Log.d("LIGHT_VIBRATION_SOUND", "start");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Repeat index 1 loops the pattern from its second entry until cancel, so the initial
            // zero wait is used once.
            vibrator.vibrate(vibratePattern, 1);
        }
        if (soundEnabled()) {
            Uri uri = RingtoneManager.getDefaultUri(getRingtoneType());
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    public void stop() {
        Log.d("LIGHT_VIBRATION_SOUND", "stop");
        if (ringtone != null) {
            ringtone.stop();
            // Fields are cleared so a second stop does nothing.
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
