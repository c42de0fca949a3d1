/*
 * Reads the invite data from the encrypted shared preferences once, in onCreate, and fills the
 * bonus, link and Facebook link texts. Sharing is enabled only when a normal link exists, and it
 * sends the invite message and the link through the system chooser.
 */
package com.client.pedius;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.util.SharedPreferencesManagerImpl;

/**
 * Shows the invite links and bonus values that the login stored (s_user_share_normal_link,
 * s_user_share_facebook_link, s_user_*_bonus_value) and shares the invite link.
 */
public class InviteAFriend extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_a_friend);
        SharedPreferences preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        // Final so the click listener uses the value read here; a later change to the preference
        // is not seen until the screen is created again.
        final String link = preferences.getString("s_user_share_normal_link", "");
        String facebookLink = preferences.getString("s_user_share_facebook_link", "");

        ((TextView) findViewById(R.id.invite_bonus)).setText(getString(R.string.invite_bonus,
                preferences.getString("s_user_registration_bonus_value", "-"),
                preferences.getString("s_user_share_top_up_bonus_value", "-"),
                preferences.getString("s_user_share_max_bonus_value", "-")));
        ((TextView) findViewById(R.id.invite_link)).setText(link == null || link.equals("") ? getString(R.string.invite_no_link) : link);
        ((TextView) findViewById(R.id.invite_facebook_link)).setText(facebookLink == null ? "" : facebookLink);

        // Disabled for an empty link, so the message is never shared without one; the link text
        // then shows the no-link string instead.
        Button share = findViewById(R.id.invite_share);
        share.setEnabled(link != null && !link.equals(""));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_share));
                // The message and the link are joined with a single space.
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message) + " " + link);
                startActivity(Intent.createChooser(send, getString(R.string.menu_share)));
            }
        });
    }
}
