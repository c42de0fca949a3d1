/*
 * On create, reads the stored device id and refresh token and logs in at once. With a token it
 * uses auto_login_on_Ws; without one it sends the device id as both user and secret. Privacy
 * counts as accepted in both cases, and saveCred stores the account for the next start.
 */
package com.client.pedius;

import android.os.Bundle;
import android.view.View;

/**
 * The remembered "ImeiSpecial" login: the device id stored in s_imei is the account. The stored
 * refresh token is used when there is one.
 */
public class ImeiLogin extends LoginAbstract {

    private static final String TYPELOGIN = "ImeiSpecial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wait);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        initSuperclass(this);

        // With nothing stored, the id is empty and is sent as is.
        String imei = readAStringStringSharedPreferences(PREF_IMEI, "");
        String token = readAStringStringSharedPreferences(PREF_REFRESH_TOKEN, "");
        if (token != null && !token.isEmpty())
            auto_login_on_Ws(imei, token, TYPELOGIN, true);
        else
            login_on_Ws(imei, imei, TYPELOGIN, true);
    }

    public void saveCred(String user, String refreshToken) {
        // The user is written both as the device id and as the username.
        writeAStringSharedPreferences(PREF_IMEI, user);
        writeAStringSharedPreferences(PREF_USERNAME, user);
        writeAStringSharedPreferences(PREF_REFRESH_TOKEN, refreshToken);
        writeAStringSharedPreferences(PREF_TYPELOGIN, TYPELOGIN);
        writeABooleanSharedPreferences(PREF_REMEMBER, true);
    }
}
