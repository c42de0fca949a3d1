/*
 * Shows three login buttons and opens the matching login screen with the state of the privacy
 * checkbox; any other clicked id falls back to email login. A static reference lets other screens
 * close it through finishActivity.
 */
package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

/**
 * Login chooser: email, Facebook or Google. The privacy choice goes to the chosen login screen as
 * the "privacy_policy_accepted" extra.
 */
public class LoginNew extends PediusBaseActivity implements View.OnClickListener {

    /**
     * Set on every create and never cleared, so finishActivity closes the latest chooser.
     */
    private static LoginNew instance;

    private CheckBox privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        getSupportActionBar().hide();
        instance = this;

        privacy = findViewById(R.id.login_privacy);
        findViewById(R.id.login_email).setOnClickListener(this);
        findViewById(R.id.login_facebook).setOnClickListener(this);
        findViewById(R.id.login_google).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> target;
        if (v.getId() == R.id.login_facebook)
            target = FacebookNativev4.class;
        else if (v.getId() == R.id.login_google)
            target = GoogleNativeLogin.class;
        else
            target = LoginEmail.class;
        Intent intent = new Intent(this, target);
        // Passed on every choice, checked or not, so each login screen reads an explicit value.
        intent.putExtra("privacy_policy_accepted", privacy.isChecked());
        startActivity(intent);
    }

    public static void finishActivity() {
        if (instance != null)
            instance.finish();
    }
}
