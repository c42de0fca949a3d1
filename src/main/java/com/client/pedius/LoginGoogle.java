package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.client.pedius.json.ParseLoginCookie;

/**
 * Login with the stored Google email and token ("google"). When the server asks for a Google
 * sign-in first, the native Google sign-in screen takes over.
 */
public class LoginGoogle extends LoginAbstract {

    private static final String TYPELOGIN = "google";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wait);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        initSuperclass(this);

        login_on_Ws(readAStringStringSharedPreferences(PREF_GOOGLE_EMAIL, ""),
                readAStringStringSharedPreferences(PREF_GOOGLE_TOKEN, ""), TYPELOGIN,
                getIntent().getBooleanExtra("privacy_policy_accepted", false));
    }

    public void saveCred() {
        writeABooleanSharedPreferences(PREF_REMEMBER, true);
        writeAStringSharedPreferences(PREF_TYPELOGIN, TYPELOGIN);
    }

    public void requestLoginOnGoogle(ParseLoginCookie p) {
        Intent intent = new Intent(this, GoogleNativeLogin.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
