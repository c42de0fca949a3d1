/*
 * Shows the cached CREDIT_AV total at once, then posts the session cookie to get_credit.json. Both
 * request callbacks pass a parsed Credit, or null on any failure, to showCredit. showCredit moves
 * the view updates onto the UI thread, so they are safe from whatever thread the callback runs on.
 * The screen then shows one of three states: a load error, unlimited until a date, or the minute
 * counts.
 */
package com.client.pedius.restyle;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.connection.OkHttpRequest;
import com.client.pedius.json.Credit;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * The user's credit as the core service answers it (get_credit.json): unlimited minutes with their
 * end date, or the free and premium minutes and their sum. The last known value (CREDIT_AV) shows
 * until the answer arrives.
 */
public class CreditActivityNew extends AppCompatActivity {

    private TextView total, free, premium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_new);
        total = findViewById(R.id.credit_total);
        free = findViewById(R.id.credit_free);
        premium = findViewById(R.id.credit_premium);

        SharedPreferences preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        // Shows "--" when no credit was ever stored.
        total.setText(getString(R.string.credit_total_minutes, preferences.getString("CREDIT_AV", "--")));
        String cookie = preferences.getString("COOKIE", "");
        // Turns a stored null cookie into an empty string before it reaches the form builder.
        FormBody body = new FormBody.Builder().add("cookie", cookie == null ? "" : cookie).build();
        new OkHttpRequest().callPOST(preferences.getString("pref_server_address", "") + "get_credit.json", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("CreditActivityNew", "credit request failed: " + e);
                showCredit(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Credit credit = null;
                try {
                    // A non-2xx status leaves credit null, which shows the load error.
                    if (response.isSuccessful()) {
                        credit = new Gson().fromJson(response.body().string(), Credit.class);
                    }
                } catch (Exception e) {
                    Log.d("CreditActivityNew", "bad credit answer: " + e);
                } finally {
                    // Closing in finally releases the response whether or not parsing worked.
                    response.close();
                }
                showCredit(credit);
            }
        });
    }

    private void showCredit(final Credit credit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (credit == null) {
                    // On failure only the total changes. The free and premium rows keep whatever
                    // state the layout gave them.
                    total.setText(R.string.credit_load_error);
                } else if ("1".equals(credit.getUnlimited())) {
                    total.setText(getString(R.string.credit_unlimited_until, credit.getUnlimited_expiration()));
                    // The minute rows are hidden in unlimited mode and shown again in the other
                    // branch.
                    free.setVisibility(View.GONE);
                    premium.setVisibility(View.GONE);
                } else {
                    // Example: free_min "30" and premium_min "15" give a total of "45" plus the
                    // localized minute unit, with 30 and 15 on their own rows. A null or
                    // non-integer value such as "12.5" counts as 0.
                    int freeMin = parse(credit.getFree_min()), premiumMin = parse(credit.getPremium_min());
                    total.setText(getString(R.string.credit_total_minutes, (freeMin + premiumMin) + " " + getString(R.string.credit_min)));
                    free.setText(getString(R.string.credit_free_minutes, String.valueOf(freeMin)));
                    premium.setText(getString(R.string.credit_premium_minutes, String.valueOf(premiumMin)));
                    free.setVisibility(View.VISIBLE);
                    premium.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both give
     * 0.
     */
    private static int parse(String minutes) {
        try {
            return Integer.parseInt(minutes);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
