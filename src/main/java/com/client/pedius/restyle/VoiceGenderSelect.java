/*
 * Lets the user pick the voice used for calls and saves the choice to the server. onCreate
 * preselects a radio button from the gender extra. Save sends 1 for the male button and 0
 * otherwise through AccountDataSender. onTaskCompletedPedius then closes on result 0, or
 * re-enables Save and shows an error.
 */
package com.client.pedius.restyle;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.connection.OnTaskCompletedPedius;

import org.json.JSONObject;

/**
 * Voice choice for calls: 0 female, 1 male (the "gender" extra preselects it; -1 means none yet).
 * Saves it on the core service (setgender) and closes, so AccountMenuActivity reloads it.
 */
public class VoiceGenderSelect extends AppCompatActivity implements OnTaskCompletedPedius {

    private RadioGroup voices;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_gender_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_pedius_voice_title);

        voices = findViewById(R.id.voice_gender_group);
        save = findViewById(R.id.voice_gender_save);
        // Any value other than 0 or 1, including the default -1, leaves both buttons unchecked.
        int gender = getIntent().getIntExtra("gender", -1);
        if (gender == 0)
            voices.check(R.id.voice_gender_female);
        else if (gender == 1)
            voices.check(R.id.voice_gender_male);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = voices.getCheckedRadioButtonId();
                // Until a button is chosen, a tap does nothing and Save stays enabled.
                if (checked == View.NO_ID)
                    return;
                save.setEnabled(false);
                // Only the male button maps to "1"; any other checked id sends "0".
                new AccountDataSender(VoiceGenderSelect.this, "setgender", VoiceGenderSelect.this)
                        .execute("gender", checked == R.id.voice_gender_male ? "1" : "0");
            }
        });
    }

    @Override
    public void onTaskCompletedPedius(JSONObject result) {
        // Nothing is stored locally; on success the screen only closes, and a null answer or a
        // missing result counts as a failure.
        if (result != null && result.optInt("result", -1) == 0) {
            finish();
        } else {
            save.setEnabled(true);
            Toast.makeText(this, R.string.login_save_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
