/*
 * A base screen that styles the status bar and action bar, reads and writes settings through one
 * encrypted SharedPreferences instance, runs the main options menu with its logout confirmation,
 * and handles Firebase dynamic links on every resume. The static preferences field is shared by
 * every instance and by the static helpers. Each accessor creates it lazily, and onCreate replaces
 * it. The remember_login field links the logout dialog's checkbox, through onCheckedChanged, to
 * the dialog's confirm handler. A dynamic link that arrives while a COOKIE entry is stored flows
 * from onResume through serviceDeepLink to a background lookup of the business whose id matches
 * the link's serviceID.
 */
package com.client.pedius;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.connection.LogoutConnection;
import com.client.pedius.connection.OneSignalSender;
import com.client.pedius.ivr_v2.Start_Ivr;
import com.client.pedius.json.UserDataConfirmed;
import com.client.pedius.restyle.AccountMenuActivity;
import com.client.pedius.restyle.CallSettingsMenuActivity;
import com.client.pedius.restyle.CreditActivityNew;
import com.client.pedius.restyle.PromoCodeActivity;
import com.client.pedius.user_data.LoggedUserDataShManager;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own checkbox listener, so the checkbox inflated into each logout dialog writes
 * straight into remember_login, which the dialog's confirm handler reads only when it is clicked.
 */
public class PediusBaseActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * These are key names in the encrypted preferences; they are public, so changing a string
     * changes which stored entry any code that uses the constant reads or writes.
     */
    public static final String PREFS_SERVER = "SERVER";
    public static final String PREFS_NAME = "LoginPrefsFile";
    public static final String PREF_USERNAME = "s_username";
    public static final String PREF_PASSWORD = "s_password";
    public static final String PREF_REMEMBER = "s_remeber";
    public static final String PREF_REMEMBER_USER_AND_PASS = "s_remeber_user_and_pass";
    public static final String PREF_IMEI = "s_imei";
    public static final String PREF_TYPELOGIN = "s_typelogin";
    public static final String MUST_ACCEPT_PRIVACY_POLICY = "must_accept_privacy_policy";
    public static final String PREF_TIM_FARE = "s_tim_fare";
    public static final String PREF_FACEBOOK_TOKEN = "s_facebook_token";
    public static final String PREF_GOOGLE_EMAIL = "s_google_email";
    public static final String PREF_GOOGLE_TOKEN = "s_google_token";
    public static final String PREF_USER_LEVEL = "s_user_level";
    public static final String PREF_REFRESH_TOKEN = "s_refreshToken";
    public ActionBar ai;
    protected static final String PREF_USER_COUNTRY = "s_user_country";
    protected String[] currency = {"EUR", "GBP"};
    private int new_language;
    protected Typeface tf;
    /**
     * Defaults to true, so if the logout checkbox never fires a change the confirm handler keeps
     * the remember flag and the saved credentials.
     */
    private boolean remember_login = true;
    protected static final String PREF_SHOW_SERVICE_BADGE = "show_service_badge";
    protected static final String PREF_USER_IS_CONFIRMED = "s_user_is_confirmed";
    protected static final String PREF_USER_TELECOM_PHONE = "user_telecom_phone";
    protected static final String PREF_USER_SHARE_MAX_BONUS_VALUE = "s_user_share_max_bonus_value";
    protected static final String PREF_USER_SHARE_REGISTRATION_BONUS_VALUE = "s_user_registration_bonus_value";
    protected static final String PREF_USER_SHARE_TOP_UP_BONUS_VALUE = "s_user_share_top_up_bonus_value";
    protected static final String PREF_USER_SHARE_NORMAL_LINK = "s_user_share_normal_link";
    protected static final String PREF_USER_SHARE_FACEBOOK_LINK = "s_user_share_facebook_link";
    protected static final String PREF_USER_SHARE_DATA = "s_user_share_data";

    /**
     * Shared across all instances and the static helpers; it stays null until the first onCreate
     * or the first accessor call, which is why every accessor checks it first.
     */
    private static SharedPreferences preferences;

    private Menu mOptionsMenu;

    public static void logOutFromFacebook(Context context) {
        Log.d("com.client.pedius", "callFacebookLogout");
        FacebookNativev4.Logout(context);
    }

    /**
     * Static so it can be called without an activity; the given context is used only when the
     * shared preferences have not been created yet, and commit writes synchronously before
     * returning.
     */
    public static void writeBnlPinPreferences(String pin, Context context) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();

        preferences.edit().putString("BNL_PIN", pin).commit();
    }

    public static String readBnlPinPreferences(Context context) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();

        // Returns the empty string when no pin was ever written.
        return preferences.getString("BNL_PIN", "");
    }

    /**
     * A null informativa throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void writeBnlInformativaPreferences(Boolean informativa, Context context) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BNL_INFORMATIVA", informativa);
        editor.commit();
    }

    public static boolean readBnlInformativaPreferences(Context context) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();

        // Defaults to false when the key was never written.
        return preferences.getBoolean("BNL_INFORMATIVA", false);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.splash);

        Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // Always replaces the shared instance, built from the application context so the static
        // field does not keep this activity alive.
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.blue_pedius_dark));
        }

        // Requires the theme to supply an action bar; getSupportActionBar returns null otherwise
        // and the calls below would throw.
        ActionBar ab = getSupportActionBar();

        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ab.setHomeAsUpIndicator(
                    getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ab.setHomeAsUpIndicator(
                    getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        // The title is the app name with bold, italic and 1.2x-size spans covering the whole
        // string, from index 0 to its length.
        SpannableString s = new SpannableString(getResources().
                getString(R.string.app_name_pedius));
        s.setSpan(new TypefaceSpan("fonts/Roboto-Bold_0.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), 0);
        ab.setTitle(s);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The elevation value is in pixels and is only set on API 21 and above, where
            // ActionBar supports it.
            ab.setElevation(10);
        }

        // Loaded once per creation and kept in the protected field so subclasses can apply the
        // same font to their views.
        tf = Typeface.createFromAsset(getAssets(),
                "fonts/BebasNeue.ttf");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isDevUser is true for a stored level below 4 or for one that cannot be parsed, so in
        // those cases the option entry is dropped each time the menu is prepared.
        if (isDevUser()) {
            menu.removeItem(R.id.id_item_option);
        }
        mOptionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * setLanguage fills CommonUtilities.language only if it is still empty, so this returns the
     * first resolved value for the rest of the process.
     */
    public String getLanguage() {
        setLanguage();
        return CommonUtilities.language;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Home returns at once, so none of the later checks run and super is not called for it.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        // The checks below are separate if statements, not else-if, so each id is tested and every
        // path that does not return early falls through to super at the end.
        if (item.getGroupId() == R.id.language_menu_group) {
            // Only if group is that of Language menu items
            // Toggle the checked state of the selected language item
            new_language = item.getItemId();
            item.setChecked(!item.isChecked());

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.title_language))
                    .setMessage(getString(R.string.message_confirm_language) + " "
                            + item.getTitle() + " " +
                            getString(R.string.message_confirm_language_second))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.d("LANGUAGE", CommonUtilities.language);

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .show();

        }

        if (item.getItemId() == R.id.id_item_share) {
            startActivity(new Intent(this, InviteAFriend.class));
        }

        if (item.getItemId() == R.id.id_item_option) {
            startActivity(new Intent(this, CallSettingsMenuActivity.class));
        }

        if (item.getItemId() == R.id.id_item_account) {

            // API 11 was the split point between the New and Old screens; both now open the
            // restyled account and credit screens.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                startActivity(new Intent(this, AccountMenuActivity.class));
            } else {
                startActivity(new Intent(this, AccountMenuActivity.class));
            }
        }

        if (item.getItemId() == R.id.id_item_credit) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                startActivity(new Intent(this, CreditActivityNew.class));
            } else {
                startActivity(new Intent(this, CreditActivityNew.class));
            }
        }

        if (item.getItemId() == R.id.id_item_promocod) {
            startActivity(new Intent(this, PromoCodeActivity.class));
        }

        if (item.getItemId() == R.id.id_item_contact) {
            // ACTION_SENDTO with a mailto URI targets email apps only; startActivity throws
            // ActivityNotFoundException if the device has none.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.label_menu_contact_subject));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            emailIntent.setData(Uri.parse("mailto:" + "info@mailbox.example"));
            startActivity(emailIntent);
        }

        if (item.getItemId() == R.id.id_item_logout) {

            // A fresh checkbox view is inflated for each dialog, and its listener updates
            // remember_login before the user presses yes.
            View checkBoxView = View.inflate(this, R.layout.check_remeber, null);
            CheckBox checkBox = (CheckBox) checkBoxView
                    .findViewById(R.id.checkbox);

            checkBox.setOnCheckedChangeListener(this);

            final Context this_context = this;
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.label_logout))
                    .setMessage(getString(R.string.message_confirm_logout))
                    .setView(checkBoxView)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Rebuilds the shared preferences if they are still null when the
                            // dialog is confirmed, since every write below goes through them.
                            if (preferences == null)
                                preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

                            // Logout first clears the confirmed flag and sets the businesses
                            // database version to 0, then logs out of OneSignal and runs the
                            // logout request, whatever the remember choice.
                            writeABooleanSharedPreferences(PREF_USER_IS_CONFIRMED, false);
                            new BusinessesDbManager(this_context).setBusinessesDbVersion(0);
                            new OneSignalSender().logout(getApplicationContext());

                            new LogoutConnection().execute(getApplicationContext());
                            // Save remember choice
                            if (remember_login) {
                                // Remembering only sets the flag, so username, password and social
                                // tokens stay stored for the next login.
                                preferences
                                        .edit().putBoolean(PREF_REMEMBER, true)
                                        .commit();
                                finish();
                            } else {
                                // Forgetting stores null for username, password and Google email,
                                // which SharedPreferences treats as removing those keys, blanks
                                // both tokens and sets the login type to "none".
                                preferences
                                        .edit().putBoolean(PREF_REMEMBER, false).putString(PREF_USERNAME, null).putString(PREF_PASSWORD, null).putString(PREF_GOOGLE_EMAIL, null).putString(PREF_GOOGLE_TOKEN, "").putString(PREF_FACEBOOK_TOKEN, "").putString(PREF_TYPELOGIN, "none")
                                        .commit();

                                // Only this menu path resets the contacts choice key; logout()
                                // does not.
                                preferences.edit().putBoolean("remember_get_contacts_choise", false).commit();
                                logOutFromGoogle();
                                logOutFromFacebook(this_context);
                                Log.d("SignIn", "esco da log");
                                finish();
                            }

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .show();

        }

        return super.onOptionsItemSelected(item);
    }

    private void logOutFromGoogle() {
        GoogleSignIn.getClient(this, GoogleNativeLogin.signInOptions()).signOut();
    }

    /**
     * Shows the same confirmation and runs the same steps as the menu's logout item, except that
     * the contacts choice key is left as it is; subclasses call it from their own buttons.
     */
    protected void logout() {

        View checkBoxView = View.inflate(this, R.layout.check_remeber, null);
        CheckBox checkBox = (CheckBox) checkBoxView
                .findViewById(R.id.checkbox);

        checkBox.setOnCheckedChangeListener(this);

        final Context this_context = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.label_logout))
                .setMessage(getString(R.string.message_confirm_logout))
                .setView(checkBoxView)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (preferences == null)
                            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

                        writeABooleanSharedPreferences(PREF_USER_IS_CONFIRMED, false);
                        new BusinessesDbManager(this_context).setBusinessesDbVersion(0);
                        new OneSignalSender().logout(getApplicationContext());
                        new LogoutConnection().execute(getApplicationContext());
                        // Save remember choice
                        if (remember_login) {
                            preferences
                                    .edit().putBoolean(PREF_REMEMBER, true)
                                    .commit();
                            finish();
                        } else {
                            preferences
                                    .edit().putBoolean(PREF_REMEMBER, false).putString(PREF_USERNAME, null).putString(PREF_PASSWORD, null).putString(PREF_GOOGLE_EMAIL, null).putString(PREF_GOOGLE_TOKEN, "").putString(PREF_FACEBOOK_TOKEN, "").putString(PREF_TYPELOGIN, "none")
                                    .commit();

                            logOutFromGoogle();
                            logOutFromFacebook(this_context);
                            Log.d("SignIn", "esco da log");
                            finish();
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();

    }

    /**
     * Asks no question and always forgets the credentials, but leaves the Google email, the
     * confirmed flag and the businesses database version untouched, and revokes Google access
     * instead of only signing out.
     */
    protected void logOutAndRevokeAccess() {

        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        preferences
                .edit().putBoolean(PREF_REMEMBER, false).putString(PREF_USERNAME, null).putString(PREF_PASSWORD, null).putString(PREF_GOOGLE_TOKEN, "").putString(PREF_FACEBOOK_TOKEN, "").putString(PREF_TYPELOGIN, "none")
                .commit();

        RevokeAccessFromGoogle();
        logOutFromFacebook(this);
        Log.d("SignIn", "esco da log");
        finish();
    }

    private void RevokeAccessFromGoogle() {
        GoogleSignIn.getClient(this, GoogleNativeLogin.signInOptions()).revokeAccess();
    }


    /**
     * Every string and boolean accessor below creates the shared preferences on demand and writes
     * with commit, which blocks until the value is stored.
     */
    public void writeAStringSharedPreferences(String key, String value) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns empty_value when the key is absent.
     */
    public String readAStringStringSharedPreferences(String key, String empty_value) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        return preferences.getString(key, empty_value);
    }

    /**
     * Appends to one growing string under LOG_CAT with "###" before each entry: starting empty,
     * writing "a" then "b" gives "###a###b".
     */
    public void writeCustomLogSh(String message) {
        writeAStringSharedPreferences("LOG_CAT", readAStringStringSharedPreferences("LOG_CAT", "") + "###" + message);
    }

    public void writeABooleanSharedPreferences(String key, boolean value) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean readABooleanStringSharedPreferences(String key) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        // A missing key reads as false; readABooleanSharedPreferences below lets the caller choose
        // that default.
        return preferences.getBoolean(key, false);
    }

    public boolean readABooleanSharedPreferences(String key, boolean value) {
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        return preferences.getBoolean(key, value);
    }

    /**
     * A null userdataConfirmed throws NullPointerException; a null country is stored as null,
     * which removes the key.
     */
    public void setUserCountry(UserDataConfirmed userdataConfirmed) {

        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_USER_COUNTRY, userdataConfirmed.getCountry());
        editor.commit();

    }

    public boolean isNormalUser() {
        // A missing level counts as "1", so a user with no stored level is treated as normal.
        return readAStringStringSharedPreferences(PREF_USER_LEVEL, "1").equalsIgnoreCase("1");
    }

    /**
     * The stored level is parsed twice, once for the log and once for the result, and a
     * non-numeric value throws NumberFormatException out of this method.
     */
    public int getUserLevel() {
        Log.d("TEST", "LIV: " + Integer.parseInt(readAStringStringSharedPreferences(PREF_USER_LEVEL, "1")));

        return Integer.parseInt(readAStringStringSharedPreferences(PREF_USER_LEVEL, "1"));
    }

    /**
     * Unlike getUserLevel, a parse failure is caught and the level stays 1; for example "5" gives
     * false, "2" gives true and "x" gives true.
     */
    public boolean isDevUser() {

        Integer usercat = 1;

        try {
            usercat = Integer.parseInt(readAStringStringSharedPreferences(PREF_USER_LEVEL, "1"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d("TEST", "LIV: " + usercat);

        return usercat >= 4 ? false : true;
    }

    public String getCountryUser() {

        // The loaded user data is dereferenced directly, so it must not be null here.
        String country = LoggedUserDataShManager.loadLoggedUserDataFromSh(this).getCountry();
        // A null, empty or "_" country falls back to "IT".
        if (country == null || country.equalsIgnoreCase("") || country.equalsIgnoreCase("_")) {
            return "IT";
        }

        return country;
    }

    /**
     * Resolves CommonUtilities.language only while it is still the empty literal compared with ==,
     * so a value set elsewhere is never overwritten.
     */
    public void setLanguage() {

        Log.d("PEDIUShk", "locale lang: " + Locale.getDefault().toString() + " " +
                Locale.getDefault().getLanguage() + " " +
                Locale.getDefault().getDisplayLanguage());

        // For a default locale of "it_IT" the first five characters "it_IT" are tried first; for a
        // bare "de" the length check fails and BASE_LANGUAGE is looked up with "de".
        if (CommonUtilities.language == "") {
            // Use the device locale if supported, otherwise its base language, otherwise en_US
            if (Locale.getDefault().toString().length() >= 5
                    && CommonUtilities.supported_language_contains(Locale.getDefault().toString()
                    .subSequence(0, 5).toString()))
                CommonUtilities.language = Locale.getDefault().toString()
                        .subSequence(0, 5).toString();
            else if (CommonUtilities.BASE_LANGUAGE.containsKey(Locale.getDefault()
                    .getLanguage()))
                CommonUtilities.language = CommonUtilities.BASE_LANGUAGE.get(Locale
                        .getDefault().getLanguage());
            else
                CommonUtilities.language = "en_US";
        }
    }

    /**
     * The only shown registration is on the logout dialog's checkbox, so this just records the
     * remember choice for that dialog.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        remember_login = isChecked;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("STANDARD_LOG_DEEP", "BASE ACTIVITY PARTE ON RESUME");

        // Queried on each resume against the current intent; both listeners are bound to this
        // activity and are dropped when it stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.d("STANDARD_LOG_DEEP", "BASE ACTIVITY PARTE ON RESUME RICEVE IL LINK");
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        // A null result means the intent carried no dynamic link, and in that case
                        // nothing is stored or started.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            // Taken once: a later resume of this screen does not handle it again.
                            getIntent().setData(null);
                            Log.d("STANDARD_LOG_DEEP", "BASE ACTIVITY PARTE ON RESUME RICEVE IL LINK E LO SALVA " + deepLink.toString());
                            SharedPreferences encryptedSharedPreferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
                            String cookie = encryptedSharedPreferences.getString("COOKIE", null);
                            Log.d("STANDARD_LOG_DEEP", "ho il cookie ? " + (cookie != null));
                            if (cookie != null) {
                                // This logs the link stored before, because the new one is written
                                // only on the next line.
                                Log.d("STANDARD_LOG_DEEP", "HO SALVATO IL LINK " + encryptedSharedPreferences.getString("DEEP_LINK", null));
                                // With a stored COOKIE the link is saved, handled here, and this
                                // screen is closed; without one, the link is saved and
                                // StartActivity is opened on top, while this screen stays open.
                                writeAStringSharedPreferences("DEEP_LINK", deepLink.toString());

                                serviceDeepLink(deepLink.toString());

                                finish();
                            } else {
                                Intent intent = new Intent(PediusBaseActivity.this, StartActivity.class);
                                writeAStringSharedPreferences("DEEP_LINK", deepLink.toString());
                                PediusBaseActivity.this.startActivity(intent);
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("STANDARD_LOG_DEEP", "BASE  getDynamicLink:onFailure", e);
                    }
                });

        // Facebook initialisation and app activation run on every resume, not once per process.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.app_id));
        // This covers subclasses that resume without having called getLanguage.
        if (CommonUtilities.language == "")
            setLanguage();

    }

    private void serviceDeepLink(String deep_link_data) {

        // Se il link punta a /service apriamo direttamente il servizio indicato da serviceID
        if (deep_link_data == null || deep_link_data.equalsIgnoreCase(""))
            return;

        Uri uri = Uri.parse(deep_link_data);

        if (uri.getPath() == null || !uri.getPath().equalsIgnoreCase("/service"))
            return;

        // A missing or non-numeric serviceID gives -1, which only matches a business whose id is
        // -1.
        int serviceID = getServiceIdFromDeepLink(uri);

        BusinessesDbManager bdbm = new BusinessesDbManager(getApplicationContext());

        Log.d("STANDARD_LOG_DEEP", "BASE_ACTIVITY fa partire con size dei businesses " + bdbm.getBusinessesArrayList(true).size());


        // The lookup runs off the main thread because it may wait for the business list to fill.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing counts this local latch down, so await simply waits out its two-second
                // timeout, and it does so only when the list is empty at first.
                CountDownLatch latch = new CountDownLatch(1);
                if (bdbm.getBusinessesArrayList(true).size() == 0) {
                    // nessun business ancora caricato: attendo due secondi
                    try {
                        latch.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("STANDARD_LOG_DEEP", "qua ci arriviamo ? " + serviceID);
                // The list is read again after the wait; if it is still empty nothing launches,
                // and each business whose id matches is started.
                bdbm.getBusinessesArrayList(true).forEach(business -> {
                    if (business.getId() == serviceID) {
                        launchBusinessActivity(business);
                    }
                });
            }
        }).start();
    }

    /**
     * The default "-1" is parsed the same way as a real value; for example "42" gives 42 and "abc"
     * fails to parse and gives -1.
     */
    private int getServiceIdFromDeepLink(Uri uri) {

        String serviceIdText = "-1";

        if (uri.getQueryParameter("serviceID") != null)
            serviceIdText = uri.getQueryParameter("serviceID");

        try {
            return Integer.parseInt(serviceIdText);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Starts the call flow with the application context, so it does not depend on this activity
     * still being open.
     */
    private void launchBusinessActivity(Business business) {
        new Start_Ivr(getApplicationContext()).start_ivr(business);
    }
}
