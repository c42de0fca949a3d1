/*
 * Redeems a typed promo code on the server and shows the outcome. onClick checks the code,
 * disables the button and runs RedeemTask with the server address, the session cookie and the code
 * from encrypted preferences. The task posts them in the background. onPostExecute then runs on
 * the main thread, re-enables the button and picks a message from the result field of the answer.
 */
package com.client.pedius.restyle;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.steflc.restmobile.RestClient;

import org.json.JSONObject;

/**
 * A promo code field: redeems the code on the core service (promo_code.json with the session
 * cookie) and shows the minutes it added, or that the code was already used or is not valid.
 */
public class PromoCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText codeField;
    private TextView resultView;
    private Button redeem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        codeField = findViewById(R.id.promo_code_field);
        resultView = findViewById(R.id.promo_code_result);
        redeem = findViewById(R.id.promo_code_redeem);
        redeem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String code = codeField.getText().toString().trim();
        // Nothing is sent for an empty or blank code; only a message is shown.
        if (code.isEmpty()) {
            resultView.setText(R.string.promo_code_empty);
            return;
        }
        SharedPreferences preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        // Kept disabled until onPostExecute, so one tap gives one request.
        redeem.setEnabled(false);
        // The parameters reach doInBackground in this order: address, cookie, code.
        new RedeemTask().execute(preferences.getString("pref_server_address", ""), preferences.getString("COOKIE", ""), code);
    }

    private class RedeemTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The endpoint name is appended directly to the stored address.
            RestClient client = new RestClient(params[0] + "promo_code.json", 30000);
            client.AddParam("cookie", params[1]);
            client.AddParam("code", params[2]);
            try {
                client.Execute(RestClient.RequestMethod.POST);
            } catch (Exception e) {
                Log.d("PromoCodeActivity", "redeem failed: " + e);
                // A failed request gives null to onPostExecute.
                return null;
            }
            return client.getResponse();
        }

        @Override
        protected void onPostExecute(String response) {
            // Re-enabled before parsing, whatever the outcome.
            redeem.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                // A missing result reads as -1 and shows the invalid-code message. For
                // {"result":0,"minutes":"30"}, the done message is formatted with "30".
                int result = json.optInt("result", -1);
                if (result == 0) {
                    resultView.setText(getString(R.string.promo_code_done, json.optString("minutes")));
                } else if (result == -2) {
                    resultView.setText(R.string.promo_code_used);
                } else {
                    resultView.setText(R.string.promo_code_invalid);
                }
            } catch (Exception e) {
                // A body that cannot be parsed as a JSON object shows the no-connection message.
                resultView.setText(R.string.error_no_connection);
            }
        }
    }
}
