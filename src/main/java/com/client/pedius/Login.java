package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The remembered "normal" login StartActivity opens: logs in again with the stored user and
 * refresh token. Without a stored token it hands over to the login chooser.
 */
public class Login extends LoginAbstract {

    private static final String TYPELOGIN = "normal";

    private static Login instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wait);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        initSuperclass(this);
        instance = this;

        String user = readAStringStringSharedPreferences(PREF_USERNAME, "");
        String token = readAStringStringSharedPreferences(PREF_REFRESH_TOKEN, "");
        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, LoginNew.class));
            finish();
            return;
        }
        auto_login_on_Ws(user, token, TYPELOGIN, true);
    }

    public static void finish_activity() {
        if (instance != null)
            instance.finish();
    }
}
