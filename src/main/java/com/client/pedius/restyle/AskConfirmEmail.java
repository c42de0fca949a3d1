/*
 * Lets a user ask for their account confirmation email again, either to the address stored under
 * PREF_USERNAME in encrypted preferences or to a new address that is checked and guarded by a
 * password prompt. onCreate shows the stored address and routes the toggle and both send buttons
 * to onClick. Each send shows a blocking wait dialog and starts SendRequestForConfirmEmail with
 * this activity. getResult takes the resulting ApiIntResult, hides that dialog and reports the
 * outcome. The change_email and new_email_to_save fields are set when a send starts; getResult
 * later reads them to decide whether to save the new address.
 */
package com.client.pedius.restyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.analytics.PediusTracker;
import com.client.pedius.connection.SendRequestForConfirmEmail;
import com.client.pedius.json.ApiIntResult;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AskConfirmEmail extends AppCompatActivity implements View.OnClickListener {

    ActionBar actionBar;

    private RelativeLayout layout_mail, layout_change_email;
    private TextView current_email;
    private EditText new_email;
    private TextView toggle;
    private Button button_send_to_my_email, button_send_to_new_email;
    private SendRequestForConfirmEmail srfce;
    private ProgressDialog dialog_connection;
    /**
     * Records which send path started the latest request; getResult writes new_email_to_save into
     * preferences only while this is true.
     */
    private boolean change_email = false;
    /**
     * Captured when the request is sent, so getResult saves the address that was submitted even if
     * the field is edited while waiting.
     */
    private String new_email_to_save;
    private SharedPreferences preferences;
    /**
     * Keys into the encrypted preferences; PREF_USER_LEVEL defaults to "1" when absent, which
     * turns analytics on.
     */
    public static final String PREFS_NAME = "LoginPrefsFile";
    public static final String PREF_USERNAME = "s_username";
    public static final String PREF_USER_LEVEL = "s_user_level";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_confirm_email);
        preferences = new SharedPreferencesManagerImpl(this)
                .getEncryptedSharedPreferences();
        String user_level = preferences.getString(PREF_USER_LEVEL,
                "1");
        // A missing level reads as "1", so users with no stored level are also tracked.
        if (user_level.equalsIgnoreCase("1")) {
            // Obtain the shared Tracker instance.
            Tracker mTracker = PediusTracker.getTracker(this);
            mTracker.setScreenName("Ask Confirm Email");
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.blue_pedius)));
        // setElevation is only available from Lollipop, so older devices keep the default action
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(10);
        }
        String tab_title = getResources().getString(R.string.account_verify_title);
        // All four spans cover the whole title: the custom typeface, bold, italic and 1.1 times
        // the normal size.
        SpannableString s = new SpannableString(tab_title);
        s.setSpan(new TypefaceSpan("fonts/Roboto-Bold_0.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(1.1f), 0, s.length(), 0);
        actionBar.setTitle(s);

        layout_mail = findViewById(R.id.confirm_email);
        layout_change_email = findViewById(R.id.change_email_and_confirm);
        current_email = findViewById(R.id.txt_curr_eamil);
        new_email = findViewById(R.id.Edit_text_new_email);
        toggle = findViewById(R.id.show_change_email);
        // OR-ing keeps the view's existing paint flags and adds only the underline.
        toggle.setPaintFlags(toggle.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        toggle.setOnClickListener(this);
        button_send_to_my_email = findViewById(R.id.button_send_to_my_email);
        button_send_to_new_email = findViewById(R.id.button_send_to_new_email);
        button_send_to_my_email.setOnClickListener(this);
        button_send_to_new_email.setOnClickListener(this);

        // Falls back to an empty string when no username has been stored, leaving the address line
        // blank.
        String mail = preferences.getString(PREF_USERNAME, "");
        Log.d("email","PRIMA "+preferences.getString(PREF_USERNAME, ""));
        current_email.setText(mail);

        // The change form starts hidden, so the first tap on the toggle takes the VISIBLE branch
        // in onClick and opens it.
        layout_change_email.setVisibility(View.GONE);
    }

    private void show_wait_dialog() {
        // The dialog is created cancelable, but setCancelable(false) right after makes it ignore
        // back presses, so it stays up until hide_dialog dismisses it.
        dialog_connection = ProgressDialog.show(this,
                getString(R.string.title_wait_service),
                getString(R.string.su_message_wait_send), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog_connection.dismiss();
                    }
                });
        dialog_connection.setCancelable(false);
    }

    private void hide_dialog() {
        // Guards against getResult running when no wait dialog was created or it is already gone.
        if (dialog_connection != null && dialog_connection.isShowing()) {
            dialog_connection.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_change_email: {
                // The toggle swaps the two layouts and flips its own label to match the one now
                // shown.
                if (layout_mail.getVisibility() == View.VISIBLE) {
                    toggle.setText(getResources().getString(
                            R.string.account_show_less));
                    layout_mail.setVisibility(View.GONE);
                    layout_change_email.setVisibility(View.VISIBLE);
                } else {
                    // Closing the change form hides the keyboard and clears any validation error,
                    // so reopening it does not show a stale error.
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(new_email.getWindowToken(), 0);
                    new_email.setError(null);
                    layout_mail.setVisibility(View.VISIBLE);
                    layout_change_email.setVisibility(View.GONE);
                    toggle.setText(getResources().getString(
                            R.string.account_show_more));
                }
                break;
            }

            case R.id.button_send_to_my_email: {
                // Empty address and password with the false flag ask for a resend to the address
                // already stored.
                show_wait_dialog();
                srfce = new SendRequestForConfirmEmail();
                srfce.execute(AskConfirmEmail.this, "", "", false);
                // Cleared so that an earlier new-address attempt cannot make getResult overwrite
                // the stored username after this resend.
                change_email = false;
                break;
            }

            case R.id.button_send_to_new_email: {
                // No request is sent here; validation and the password prompt come first in
                // showDialogAreYouSure.
                showDialogAreYouSure();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows or clears the error on the new-address field as a side effect and returns whether the
     * text is a valid address.
     */
    private boolean checkEmail() {
        String email = new_email.getText().toString();
        boolean validEmail = validateEmail(new_email.getText().toString());
        if (!validEmail) {
            new_email.setError(getString(R.string.registration_invalid_email));
            return false;
        } else {
            new_email.setError(null);
            return true;
        }
    }

    private boolean validateEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Always hides the wait dialog first, then picks the title and message from the result code
     * and shows them in a closing dialog.
     */
    public void getResult(ApiIntResult result_api) {
        hide_dialog();
        String title = "";
        String message = "";
        // Code 0 means success; every other code, and a null result, is handled as a failure
        // below.
        if (result_api != null && result_api.getResult() == 0) {
            if (change_email) {
                // Reloads preferences if the field is null, so the write below has a store to use.
                if (preferences == null) {
                    preferences = new SharedPreferencesManagerImpl(
                            getApplicationContext())
                            .getEncryptedSharedPreferences();
                }
                SharedPreferences.Editor editPrefs = preferences.edit();
                // commit writes synchronously, so the read just below already sees the new address
                // and the success message names it.
                editPrefs.putString(PREF_USERNAME, this.new_email_to_save)
                        .commit();
            }

            Log.d("email", "DOPO "+ preferences.getString(PREF_USERNAME, ""));
            title = getString(R.string.account_email_sent_title);
            // The message shows the stored username, which after a successful change is the new
            // address.
            message = getString(R.string.account_email_sent,
                    preferences.getString(PREF_USERNAME, ""));
            showDialog(title, message, 0);
        } else {
            // a missing result is reported as a generic send error
            int code = result_api != null ? result_api.getResult() : Integer.MIN_VALUE;
            // -1 shows the password error and -2 shows the address-taken message with an empty
            // title; any other code, including Integer.MIN_VALUE for a null result, gets the
            // generic send error.
            switch (code) {
                case -1:
                    title = getString(R.string.account_error_password_title);
                    message = getString(R.string.account_error_password);
                    break;
                case -2:
                    title = "";
                    message = getString(R.string.registration_email_already_exists);
                    break;

                default:
                    title = getString(R.string.account_error_send_email_title);
                    message = getString(R.string.account_error_send_email);
                    break;
            }
            // Passing the code lets showDialog close the activity on success only.
            showDialog(title, message, code);
        }
    }

    private void showDialog(String title, String msg, final int result) {
        AlertDialog.Builder dialogi = new AlertDialog.Builder(this);
        dialogi.setTitle(title);
        dialogi.setMessage(msg);
        dialogi.setCancelable(false);
        dialogi.setPositiveButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Only code 0 finishes the activity; on any error the user stays on the
                        // screen and can retry.
                        if (result == 0) {
                            AskConfirmEmail.this.finish();
                        }
                    }
                });
        dialogi.show();
    }

    private void showDialogAreYouSure() {
        // An invalid address puts the error on the field and shows no prompt.
        if (checkEmail()) {
            AlertDialog.Builder dialogi = new AlertDialog.Builder(this);
            dialogi.setTitle(getString(R.string.account_change_email_password_title));
            dialogi.setMessage(getString(R.string.account_change_email_password));
            // The password field is built in code and set as the dialog's only content view.
            final EditText input = new EditText(this);
            input.setHint(getString(R.string.password));
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These margin values are raw pixels, not density-independent units.
            lp.setMargins(15, 0, 15, 0);
            input.setLayoutParams(lp);
            dialogi.setView(input);
            dialogi.setCancelable(false);
            dialogi.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The address is checked again before sending; if that fails, the
                            // prompt still closes and no request is sent.
                            if (checkEmail()) {
                                change_email = true;
                                // change_email is set before the request starts, so getResult
                                // saves new_email_to_save when the result is a success.
                                show_wait_dialog();

                                String password = input.getText().toString();
                                String new_email_string = new_email.getText()
                                        .toString();
                                // Kept for getResult, which saves this address only when the
                                // server returns 0.
                                new_email_to_save = new_email_string;
                                srfce = new SendRequestForConfirmEmail();
                                srfce.execute(AskConfirmEmail.this,
                                        new_email_string, password, true);
                            }
                            // Runs whether or not a request was sent, so OK always closes the
                            // prompt.
                            dialog.dismiss();
                        }
                    });
            dialogi.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialogi.show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
