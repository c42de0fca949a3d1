/*
 * Base activity for the login screens that sends credentials to the server and turns the numeric
 * answer into the next step. A subclass first calls initSuperclass, then starts an attempt with
 * login_on_Ws or auto_login_on_Ws, which store the user, password or token and type in fields and
 * run a LoginConnection task. The task reports back through onLoginDone. That method picks one of
 * these outcomes: an error dialog or toast that closes the screen, a retry through
 * LoginConnectionSetNewPassword, a provider request handed to the child activity, or loginSuccess.
 * loginSuccess persists tokens, user data and the cookie, then perform_login opens
 * ChooseContactRestyle and requests the businesses list.
 */
package com.client.pedius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.client.pedius.analytics.SenderAnalyticManager;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.connection.LoginConnection;
import com.client.pedius.connection.LoginConnectionSetNewPassword;
import com.client.pedius.connection.OneSignalSender;
import com.client.pedius.json.ParseLoginCookie;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.user_data.LoggedUserData;
import com.client.pedius.user_data.LoggedUserDataShManager;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.client.pedius.util.Utilities;
import com.facebook.FacebookSdk;

public abstract class LoginAbstract extends PediusBaseActivity {

    /*
     * Server result codes
     */
    private static final int SUCCESS_CODE = 0;
    /**
     * Each constant is compared with Integer.parseInt(result) in onLoginDone. A value with no
     * constant, such as -6, -9 or -10, reaches the default branch, which does nothing after the
     * progress dialog has been dismissed.
     */
    private static final int FAIL_LOGIN = -1;
    private static final int CONFIRMATION_REQUIRED = -2;
    private static final int EXPIRATION = -3;
    private static final int EXPIRED = -4;
    private static final int UNEXPECTED_ERROR = -5;
    private static final int SET_NEW_UNKNOWN_PASS  = -7;
    private static final int SET_NEW_KNOWN_PASS  = -8;
    /**
     * The -1x codes are handled for Google and the -2x codes for Facebook. The request code hands
     * p to the matching child activity, and the error code shows the no-connection toast and
     * closes the screen.
     */
    private static final int REQUESTGOOGLE = -11;
    private static final int GOOGLELOGINERROR = -12;
    private static final int IMEI_ERROR_LOGIN = -13;
    private static final int REQUESTFACEBOOK  = -21;
    private static final int FACEBOOKLOGINERROR = -22;

    /*
     * Default fonts
     */
    public static final String DEFAULT_BOLD_FONT_FILENAME = "fonts/Roboto-Bold_0.ttf";
    /**
     * Paths inside the app's assets; they are public, and nothing in this class reads them.
     */
    public static final String DEFAULT_ITALIC_FONT_FILENAME = "fonts/Roboto-Light_0.ttf";
    public static final String DEFAULT_BOLD_ITALIC_FONT_FILENAME = "fonts/ROBOTO-CONDENSEDITALIC.TTF";

    /*
     * UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs right after super.onCreate, so the Facebook SDK is set up before any subclass code
        // that follows its own super.onCreate call.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // Login screens run with the action bar hidden and a plain white window background.
        getSupportActionBar().hide();
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        // The encrypted store is opened once here. loginSuccess reopens it only if the field is
        // null, and setCookie always reopens it before writing.
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
    }

    /**
     * Subclasses must call this with themselves before any result arrives. loginSuccess
     * dereferences childactivity, and the result dialogs use dialog_cancel_listener so that
     * cancelling them closes the activity.
     */
    protected void initSuperclass(LoginAbstract childactivity){

        // Created here rather than in onCreate. If a subclass skips this call, the dialogs get a
        // null cancel listener, and cancelling them just dismisses them without closing the
        // screen.
        dialog_cancel_listener 	= new DialogCancelListener();

        this.childactivity = childactivity;
    }



    /*
     * Login field on BBDD & Server
     */
    private String 	  str_user;
    private String 	  str_password;
    private String 	  str_type;

    /**
     * The values are kept in fields because later steps reuse them: the set-new-password codes
     * resend str_user, str_password and str_type, and loginSuccess stores str_user.
     */
    protected void login_on_Ws(String str_user, String str_password, String str_type, boolean rememberLogin){

        this.str_user      = str_user;
        this.str_password  = str_password;
        this.str_type      = str_type;

        // A new analytics manager is created for each attempt, so parameters from a previous
        // attempt are not carried over. A type such as "FacebookNative" is reported with method
        // "Facebook". str_type must not be null, or replace throws.
        senderAnalyticManager = new SenderAnalyticManager(getApplicationContext());
        senderAnalyticManager.addParams("method", this.str_type.replace("Native", ""));
        Log.d("ANALYTICS_TAG", "LOGIN ABSTRACT_START_LOGIN: " + str_type);
        login_task = new LoginConnection();
        // The last argument is the token slot, which is null for a password login.
        // auto_login_on_Ws does the reverse and passes null as the password.
        login_task.execute(this,str_user, str_password, str_type,rememberLogin, null);
    }
    private String str_token;

    /**
     * Same flow as login_on_Ws, but the request authenticates with a stored token instead of a
     * password, and only str_token is updated, not str_password.
     */
    protected void auto_login_on_Ws(String str_user,  String str_token, String str_type, boolean rememberLogin){

        this.str_user      = str_user;
        this.str_token  = str_token;
        this.str_type      = str_type;

        senderAnalyticManager = new SenderAnalyticManager(getApplicationContext());
        senderAnalyticManager.addParams("method", this.str_type.replace("Native", ""));
        Log.d("ANALYTICS_TAG", "LOGIN ABSTRACT_START_LOGIN: " + str_type);
        Log.d("LOGIN_TAG","user "+str_user+" type "+str_type);
        login_task = new LoginConnection();
        login_task.execute(this,str_user, null, str_type,rememberLogin,str_token);
    }
    /**
     * Does not change str_type or recreate the analytics manager, so the signup-failure branches
     * still report through the manager from the first attempt. The task's answer comes back into
     * onLoginDone like a normal login.
     */
    protected void login_set_new_pass_on_Ws(String str_user, String str_password, String type){

        this.str_user      = str_user;
        this.str_password  = str_password;

        login_set_new_pass_task = new LoginConnectionSetNewPassword();
        login_set_new_pass_task.execute(this, str_user, str_password, type);
    }


    // Login & REGISTER
    // login_task & login_set_new_pass_task sono i due AsyncTask
    // (leggi la classi LoginConnection e LoginConnectionSetNewPassword)
    // che si occupano delle reguest di login e register
    private	 LoginConnection             	     	    login_task;
    private	 LoginConnectionSetNewPassword             login_set_new_pass_task;

    // 2° step login - salva credenziali e dati dell'utente, poi completa il login
    public void loginSuccess(ParseLoginCookie p) {

        if(p != null){


            Log.d("FABRIZIO_TAG", "P: "+p.toString());
            Log.d("FABRIZIO_TAG", "P: "+p.isShould_upgrade());
            // onLoginDone later reads this key back, with "1" as the default when it is absent.
            writeAStringSharedPreferences("s_user_level", p.getUser_level());

            Log.d("SEARCH_TOKEN ", "login ABASTRACT qui vado a salvarlo");
            // The token is written and then read twice, through the helper and straight from the
            // encrypted store. The two values are compared only for the log, and nothing below
            // depends on the result.
            writeAStringSharedPreferences("s_refreshToken", p.getRefreshToken());
            String helperRefreshToken = readAStringStringSharedPreferences("s_refreshToken", "");
            if (preferences == null) {
                preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
            }
            String storedRefreshToken = preferences.getString("s_refreshToken", "");
            Log.d("SEARCH_TOKEN ", "rf2 equals rf1: " + storedRefreshToken.equals(helperRefreshToken));

            Log.d("LoginActivity", "On Login Done Success code " + this.childactivity.getClass().getName() + " " + this.childactivity.getClass().getSimpleName());

            Log.d("REFRESH_TOKEN","VADO A SALVARE");

            // These checks are independent ifs, not else-if. Each child type saves its credentials
            // in its own way: GoogleNativeLogin gets the refresh token, and LoginEmail and
            // ImeiLogin get str_user plus the refresh token.
            if(this.childactivity instanceof LoginGoogle)
                ((LoginGoogle) this.childactivity).saveCred();


            if(this.childactivity instanceof GoogleNativeLogin)
                ((GoogleNativeLogin) this.childactivity).saveCred(p.getRefreshToken());

            if(this.childactivity instanceof FacebookNativev4)
                ((FacebookNativev4) this.childactivity).saveCred();

            if(this.childactivity instanceof LoginFacebook) {
                ((LoginFacebook) this.childactivity).saveCred();
            }
            if(this.childactivity instanceof LoginEmail)
                ((LoginEmail) this.childactivity).saveCred(str_user, p.getRefreshToken());

            if(this.childactivity instanceof ImeiLogin)
                ((ImeiLogin) this.childactivity).saveCred(str_user, p.getRefreshToken());

            // A static value, so it holds the user of the most recent successful login for the
            // whole process.
            Utilities.username = str_user;
            LoginNew.finishActivity();

            // Must run before perform_login, because doLogin and askForBusinessesListOrigin both
            // read the cookie field that this sets.
            setCookie(p.getCookie());

            Log.d("TESTLOGIN","test: "+p.toString());

            writeABooleanSharedPreferences("must_accept_privacy_policy", p.isAccept_privacy_policy());

            writeAStringSharedPreferences("s_user_share_normal_link", p.getInvite_a_friend_link());
            writeAStringSharedPreferences("s_user_share_facebook_link", p.getFacebook_invite_a_friend_link());
            writeAStringSharedPreferences("s_user_registration_bonus_value", p.getRegistrationBonusValue());
            writeAStringSharedPreferences("s_user_share_top_up_bonus_value", p.getTopUpBonusValue());
            writeAStringSharedPreferences("s_user_share_max_bonus_value", p.getMaxBonusValue());

            // Bundles the profile fields and the cookie into one stored object; it is then loaded
            // back only to be logged.
            LoggedUserDataShManager.updateLoggedUserDataSh(
                    new LoggedUserData(p.getBusinesses_db_version(), p.getCookie(), p.getCountry(), p.getCountry_accuracy(), p.getName(), p.getSurname(), p.getUser_level()), this);

            Log.d("LOGIN","ok: "+LoggedUserDataShManager.loadLoggedUserDataFromSh(this).toString());

            // The signup flag decides whether perform_login reports a signup success.
            perform_login(p.isIs_signup());


        }else{

            Log.d("REQUEST_PARAM","Very strange error 1.");

        }

    }




    // 1° step login - callback di LoginConnection e LoginConnectionSetNewPassword,
    // AsyncTask che la invocano quando hanno ricevuto un valore dalla request con il server
    // (info/request sulla classi LoginConnection e LoginConnectionSetNewPassword)
    // - 'result' è il valore resituito dal server: 0 (login corretto) o
    //  minore di zero (ci sono vari tipi di errori login, vedi i valori costanti)
    // - 'p.cookie' se il login è andato a buon fine sono a dispozione del client i cookie per effettuare richieste al server
    //   ogni richiesta fatta al server dall'app (dopo il login) ha bisogno di fornire il cookie
    public void onLoginDone(String result,ParseLoginCookie p) {

        // The progress dialog, if any, is removed before any branch shows its own dialog or toast.
        if(dialog_login != null) {
            dialog_login.dismiss();
            dialog_login.dismiss();
        }

        Log.d("REQUEST_PARAM","On login done now. With p = "+Boolean.toString(p != null)+". And result= "+result);
        Log.d("TEST.APP","level "+readAStringStringSharedPreferences("s_user_level", "1"));

        Log.d("LoginActivity", " RISULTATO: " + Integer.parseInt(result));
        // result must be an integer string: for example "-3" selects EXPIRATION, while a
        // non-numeric value makes parseInt throw NumberFormatException.
        switch (Integer.parseInt(result)) {

            case SUCCESS_CODE:

                if(p != null){

                    // A successful login that still asks for an upgrade is held back by the
                    // expiring-version dialog. Its "not now" button then calls loginSuccess with
                    // the same p.
                    if(p.isShould_upgrade()){

                        show_dialog_after_login_expiring_version(p);

                    }else{
                        loginSuccess(p);
                    }

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 1.");

                }

                break;
            // Shows the same dialog as the upgrade case above. The user can still skip the update
            // and finish logging in.
            case EXPIRATION:

                if(p != null){

                    show_dialog_after_login_expiring_version(p);

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 6.");

                }

                break;
            // The signup failure is reported only when p marks a signup. The error dialog is shown
            // even when p is null, and its OK button closes the screen.
            case FAIL_LOGIN:

                if(p != null){
                    if(p.isIs_signup()){

                        senderAnalyticManager.addParams("reason", "Other");
                        senderAnalyticManager.sendSignupFail();
                    }

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 4.");

                }

                show_dialog_after_login(getString(R.string.error_login_credential));

                break;
            case CONFIRMATION_REQUIRED:

                if(p != null){
                    if(p.isIs_signup()){

                        senderAnalyticManager.addParams("reason", "Other");
                        senderAnalyticManager.sendSignupFail();
                    }

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 5.");

                }

                show_dialog_after_login(getString(R.string.login_confirmation_required));

                break;
            // This case leads to the dialog that has no "not now" button, so the user can only go
            // to the store or cancel, and both close the screen.
            case EXPIRED:

                if(p != null){
                    if(p.isIs_signup()){

                        senderAnalyticManager.addParams("reason", "Other");
                        senderAnalyticManager.sendSignupFail();
                    }

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 7.");

                }

                show_dialog_after_login_expired_version(getString(R.string.error_login_just_deadline));

                break;
            // Treated as a connection problem: a toast is shown and the screen closes without a
            // dialog.
            case UNEXPECTED_ERROR:

                Log.d("REQUEST_PARAM","I'm unexpected error.");

                if(p != null) {

                    if (p.isIs_signup()) {

                        if (p != null) {

                            senderAnalyticManager.addParams("reason", "Other");
                            senderAnalyticManager.sendSignupFail();
                        }

                    }
                }
                else{
                    Log.d("REQUEST_PARAM","Very strange error 8.");
                }

                Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
                finish();

                break;
            // Both codes resend the stored user, password and type through the set-new-password
            // task, and the task's answer comes back into this method.
            case SET_NEW_UNKNOWN_PASS:
                login_set_new_pass_on_Ws(str_user, str_password, str_type);
                break;
            case SET_NEW_KNOWN_PASS:
                login_set_new_pass_on_Ws(str_user, str_password, str_type);
                break;
            // Only a LoginGoogle child acts on this code; for any other child type the branch does
            // nothing.
            case REQUESTGOOGLE:

                if(p != null){

                    if(this.childactivity instanceof LoginGoogle)
                        ((LoginGoogle) this.childactivity).requestLoginOnGoogle(p);

                }else{

                    Log.d("REQUEST_PARAM","Very strange error 2.");

                }

                break;

            case GOOGLELOGINERROR:
                Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
                finish();
                break;
            // Only a LoginFacebook child acts on this code; for any other child type the branch
            // does nothing.
            case REQUESTFACEBOOK:

                if(p != null){

                    if(this.childactivity instanceof LoginFacebook)
                        ((LoginFacebook) this.childactivity).requestLoginOnFacebook(p);

                }else{


                    Log.d("REQUEST_PARAM","Very strange error 3.");

                }
                break;
            case FACEBOOKLOGINERROR:
                Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
                finish();
                break;
            // Reuses the wrong-credentials message, and its OK button closes the screen.
            case IMEI_ERROR_LOGIN:
                show_dialog_after_login(getString(R.string.error_login_credential));
                break;

            default:
                break;
        }

    }

    private DialogCancelListener     dialog_cancel_listener;

    // Listener on login cancel Dialog
    private class DialogCancelListener implements DialogInterface.OnCancelListener{

        @Override
        public void onCancel(DialogInterface dialog) {

            finish();
        }
    }

    // Progress Dialog
    private ProgressDialog dialog_login;



    // Alert dialog che notifica all'utente
    // che la sua applicazione sta per scadere
    private void show_dialog_after_login_expiring_version(final ParseLoginCookie p){

        // Update opens the store page and closes this screen, while "not now" continues with
        // loginSuccess. p is final so the button listener can use it. The message is formatted
        // with an empty string as its argument.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.attention)).setMessage(getString(R.string.error_login_near_deadline,""))
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme needs a store app. Without one, startActivity throws
                        // ActivityNotFoundException, and the same page is opened through the web
                        // address instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.client.pedius")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.client.pedius")));
                        }
                        finish();
                    }

                })
                .setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginSuccess(p);

                    }

                })
                .setOnCancelListener(dialog_cancel_listener);
        alertDialog.show();
    }

    // Alert dialog che notifica all'utente
    // che la sua applicazione è scaduta, l'utente non può
    // saltare l'update
    private void show_dialog_after_login_expired_version(String msg){
        Log.d("FABRIZIO_TAG", "OK SONO ARRIVATO QUA MI SA");
        // The progress dialog is dismissed again here because this dialog may also be reached
        // while that dialog is still showing.
        if(dialog_login != null)
            dialog_login.dismiss();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.attention)).setMessage(msg)
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.client.pedius")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.client.pedius")));
                        }
                        finish();
                        // Besides this screen, the static helper also closes LoginNew, because an
                        // expired version must not return to the login chooser.
                        LoginNew.finishActivity();
                    }

                })
                .setOnCancelListener(dialog_cancel_listener);
        alertDialog.show();
    }

    // Alert dialog che riporta messaggio di errore
    private void show_dialog_after_login(String msg) {

        // Used for the credential, confirmation and IMEI errors. Both OK and cancel close the
        // screen.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.attention)).setMessage(msg)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setOnCancelListener(dialog_cancel_listener);
        alertDialog.show();
    }


    private void setCookie(String message){

        // The field is what doLogin and the businesses request use. The copy under "COOKIE" is
        // written with commit, which is synchronous, so it is stored before the next screen
        // starts.
        cookie = message;
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("COOKIE", message);
        ed.commit();
    }

    /**
     * Registers the user with OneSignalSender, starts ChooseContactRestyle in a new task with the
     * cookie in its extras, closes ScreenSlideActivity and Login through their static helpers, and
     * finally finishes itself.
     */
    public void doLogin() {
        Intent i = new Intent(this, ChooseContactRestyle.class);
        final Bundle bundle = new Bundle();
        OneSignalSender oneSignalSender =  new OneSignalSender();
        oneSignalSender.login(this, str_user);

        bundle.putString("cookie", cookie);
        i.putExtras(bundle);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        ScreenSlideActivity.finish_activity();
        Login.finish_activity();

        finish();
    }


    /**
     * Navigates only when a DEEP_LINK value is stored. That is the case in which perform_login
     * skipped doLogin, so with a pending deep link the move to the next screen happens here.
     */
    public void onServiceLoaded() {

        String link = readAStringStringSharedPreferences("DEEP_LINK","");

        Log.d("LOGIN_FOR_DEEP","ho il deep link qua : "+link);

        if(link != null && !link.equalsIgnoreCase("")) {

            doLogin();

        }
    }


    /*
     * Perform login: completa il login e richiede la lista dei business
     */

    private void perform_login(boolean is_signup){

        Log.d("ALLORA_SIGN", "is_Signup: "+is_signup);
        // senderAnalyticManager was created by login_on_Ws or auto_login_on_Ws, so a signup
        // success is reported under that attempt's method parameter.
        if(is_signup) {
            senderAnalyticManager.sendSignupSuccess();
        }

        String link = readAStringStringSharedPreferences("DEEP_LINK","");

        Log.d("LOGIN_FOR_DEEP","ho il deep link qua : "+link);

        // The businesses list is requested in both branches. Without a deep link, doLogin runs
        // first, and the request still goes out afterwards because finish only schedules the
        // activity's destruction.
        if(link != null && !link.equalsIgnoreCase("")){

            new BusinessesDbManager(this).askForBusinessesListOrigin(cookie);

        }else{

            doLogin();

            new BusinessesDbManager(this).askForBusinessesListOrigin(cookie);
        }



    }



    // Analytics

    SenderAnalyticManager senderAnalyticManager;

    /************************************************************************/
    // Fields ...

    private LoginAbstract childactivity;

    private SharedPreferences 		      preferences;

    private String 	                          cookie;

    /**
     * None of these faces is assigned in this class. The two static ones are shared by every
     * instance.
     */
    Typeface font_normal;
    static Typeface font_italic;
    static Typeface font_bold;



    /************************************************************************/
    // Menu

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){

        // Clearing the menu on every prepare leaves the options menu empty on all login screens.
        menu.clear();
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Returns false in every case, so this class never treats a menu item as consumed.
        return false;
    }

    /************************************************************************/
    // Connection LISTENER
    //


    public void onClose(){

        finish();
    }


}
