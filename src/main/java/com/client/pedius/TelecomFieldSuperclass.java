package com.client.pedius;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

/**
 * A service without an IVR (extras class_obj = the Business as Gson JSON, classFrom = the screen
 * it was chosen on): its logo, name and number, and a button that calls it.
 */
public class TelecomFieldSuperclass extends PediusBaseActivity {

    /**
     * The call screen for an outgoing call, with the extras ChiamataSuperclass reads; text or voice
     * as the CALL_MODE setting says, on the session cookie.
     */
    public static Intent callIntent(Context context, String name, String number, String displayed, String message) {
        android.content.SharedPreferences preferences =
                new SharedPreferencesManagerImpl(context.getApplicationContext()).getEncryptedSharedPreferences();
        Bundle b = new Bundle();
        b.putString("contact_name", name);
        b.putString("contact_number", number);
        b.putString("contact_displayed", displayed);
        b.putString("message", message);
        b.putBoolean("isAnIncomingCAll", false);
        b.putBoolean("VOICE", preferences.getString("CALL_MODE", "text").equalsIgnoreCase("voice"));
        b.putString("cookie", preferences.getString("COOKIE", null));
        return new Intent(context, ChiamataSuperclass.class).putExtras(b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telecom_field_superclass);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Log.d("TelecomFieldSuperclass", "from " + extras.getString("classFrom"));
        final Business business = new Gson().fromJson(extras.getString("class_obj"), Business.class);

        ((TextView) findViewById(R.id.telecom_name)).setText(business.getDenomination());
        ((TextView) findViewById(R.id.telecom_number)).setText(business.getPhone_number());
        new ImageLoader(getApplicationContext(), true).DisplayImage(business.getImg_url(),
                (ImageView) findViewById(R.id.telecom_logo), getApplicationContext());
        findViewById(R.id.telecom_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(callIntent(TelecomFieldSuperclass.this, business.getDenomination(),
                        business.getPhone_number(), business.getDenomination(), ""));
            }
        });
    }
}
