/*
 * Reads both settings from the encrypted preferences when created and sets the controls to match.
 * Only then does it attach listeners, which write each later change straight back with commit. No
 * save button exists, and leaving the screen needs no extra step.
 */
package com.client.pedius.restyle;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.util.SharedPreferencesManagerImpl;

/**
 * Call settings: the call mode CALL_MODE ("text" or "voice", "text" when unset) and
 * SHOW_SOUND_ACTIVATION (ring on incoming calls, on when unset), saved as they change.
 */
public class CallSettingsMenuActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_settings_menu);
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        RadioGroup mode = findViewById(R.id.call_settings_mode);
        // The match ignores case, so "VOICE" also selects voice. Any other stored value shows the
        // text mode.
        boolean voice = preferences.getString("CALL_MODE", "text").equalsIgnoreCase("voice");
        ((RadioButton) findViewById(voice ? R.id.call_settings_voice : R.id.call_settings_text)).setChecked(true);
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the voice button saves "text". commit writes
                // synchronously on the UI thread.
                preferences.edit().putString("CALL_MODE", checkedId == R.id.call_settings_voice ? "voice" : "text").commit();
            }
        });

        CheckBox sound = findViewById(R.id.call_settings_sound);
        // As with the mode, the stored value is applied before the listener exists, so it is not
        // written back.
        sound.setChecked(preferences.getBoolean("SHOW_SOUND_ACTIVATION", true));
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("SHOW_SOUND_ACTIVATION", isChecked).commit();
            }
        });
    }
}
