package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.client.pedius.json.ParseLoginCookie;

/**
 * Web Facebook login ("facebook"): logs in with the s_facebook_token that LoginFacebookWebView
 * saved. When the server asks for the Facebook page first, LoginFacebookWebView opens with the
 * server's token and comes back here once the page reports success.
 */
public class LoginFacebook extends LoginAbstract {

    private static final String TYPELOGIN = "facebook";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wait);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        initSuperclass(this);

        login_on_Ws(readAStringStringSharedPreferences(PREF_USERNAME, ""),
                readAStringStringSharedPreferences(PREF_FACEBOOK_TOKEN, ""), TYPELOGIN, true);
    }

    public void saveCred() {
        writeABooleanSharedPreferences(PREF_REMEMBER, true);
        writeAStringSharedPreferences(PREF_TYPELOGIN, TYPELOGIN);
    }

    public void requestLoginOnFacebook(ParseLoginCookie p) {
        Intent intent = new Intent(this, LoginFacebookWebView.class);
        intent.putExtra("token", p.getCookie());
        startActivity(intent);
        finish();
    }
}
