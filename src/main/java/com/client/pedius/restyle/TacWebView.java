package com.client.pedius.restyle;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Terms to accept (extras TAC_LINK = their address, SERVICE_ID = the service). Accept stores
 * tac_<service>_<link> in the TAC_KEYSET set, where PediusIvr looks for it, and returns result
 * code 3; back returns without it.
 */
public class TacWebView extends AppCompatActivity {
    public static final int RESULT_ACCEPTED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tac_web_view);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final String link = extras.getString("TAC_LINK", "");
        // PediusIvr passes the service id as a String, the privacy policy screen as an int.
        final String service = String.valueOf(extras.get("SERVICE_ID"));
        Log.d("TacWebView", "terms " + link + " service " + service);

        WebView web = findViewById(R.id.tac_webview);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(link);

        findViewById(R.id.tac_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
                Set<String> keys = new HashSet<>(prefs.getStringSet("TAC_KEYSET", new HashSet<String>()));
                keys.add("tac_" + service + "_" + link);
                prefs.edit().putStringSet("TAC_KEYSET", keys).commit();
                setResult(RESULT_ACCEPTED);
                finish();
            }
        });
    }
}
