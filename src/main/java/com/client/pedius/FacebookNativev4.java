/*
 * Runs a native Facebook login behind an animated wait screen and hands the resulting email with
 * either the Facebook access token or a stored refresh token to the superclass login calls.
 * onResume picks the path. A valid current token leads to getUserDataFromAccessToken. An expired
 * one logs out, resets the remembered-login preferences and returns to StartActivity. No token
 * sets read permissions and starts managelogin, which taps the login button in code. Results
 * arrive in onActivityResult, which must forward them to the shared CallbackManager for any
 * registered callback to fire.
 */
package com.client.pedius;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.client.pedius.facebookutil.PrefUtils;
import com.client.pedius.facebookutil.User;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.json.JSONObject;

public class FacebookNativev4 extends LoginAbstract implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener{
    /**
     * Login type string passed to both login calls of the superclass.
     */
    private static final String TYPELOGIN = "facebookNative";
    /**
     * Encrypted preferences; several handlers replace this with a fresh instance from
     * SharedPreferencesManagerImpl before writing to it.
     */
    private SharedPreferences preferences;
    private LoginButton loginButton;
    /**
     * One manager shared by the LoginManager callback, the button callback and onActivityResult;
     * results reach either callback only through that forwarding.
     */
    private CallbackManager callbackManager;
    private boolean inException = false;
    private int cont =0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the CallbackManager is created and before onResume reads
        // AccessToken.getCurrentAccessToken().
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.APP_EVENTS);


        // The layout must provide both circularProgressbar and login_button, which findViewById
        // looks up below.
        setContentView(R.layout.login_wait);
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        CircleProgressbar circularProgressbar = findViewById(R.id.circularProgressbar);

        circularProgressbar.setForegroundProgressColor(getResources().getColor(R.color.blue_pedius));
        circularProgressbar.setBackgroundProgressWidth(15);
        circularProgressbar.setForegroundProgressWidth(20);
        circularProgressbar.setRoundedCorner(true);
        circularProgressbar.setClockwise(false);
        // Animates to 100 over 6000 ms; nothing else in this class updates the bar, so it runs
        // independently of the login's progress.
        circularProgressbar.setProgressWithAnimation(100, 6000);


        callbackManager = CallbackManager.Factory.create();
        loginButton  = findViewById(R.id.login_button);
    }


    /**
     * Registers on the LoginManager singleton using the same callbackManager. Each call registers
     * again, and it is called from managelogin and after the email-only permission request.
     * onSuccess only logs, so on this path the profile is read when onResume runs again.
     */
    private void registerLoginManagerCallback(){
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("LoginActivity", "LoginManager on Success: "+ loginResult.toString());
            }
            @Override
            public void onCancel() {
                Log.v("LoginActivity", "on Cancel");
                SharedPreferencesManagerImpl spm = new SharedPreferencesManagerImpl(getApplicationContext());
                preferences = spm.getEncryptedSharedPreferences();
                // Resets the remember flag to false and the login type to "none", as the button
                // cancel, onBackPressed and the expired-token path also do. commit writes
                // synchronously, so the values are stored before finish.
                preferences.edit().putBoolean("s_remeber",false).putString("s_typelogin", "none").commit();
                finish();
            }
            @Override
            public void onError(FacebookException error) {
                Log.v("LoginActivity", "on Error: "+ error.toString());
            }
        });

    }
    /**
     * Registers both callbacks and then simulates a tap, so the SDK login starts with no user
     * input. Callers set the read permissions on the button first.
     */
    private void managelogin(){
        registerLoginManagerCallback();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("LoginActivity", "on success, "+ loginResult.toString());

                // A first me-request checks that an email came back. Only then does
                // getUserDataFromAccessToken run a second me-request for the same fields with the
                // current token. With no email, getString throws, only "ex" is logged, and the
                // activity stays on the wait screen.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response){
                        Log.v("LoginActivity", "On Success inside FB login " +
                                response.toString());
                        try {
                            String email = jsonObject.getString("email");
                            Log.d("LoginActivity", "On Success inside TRY "+ email);
                            getUserDataFromAccessToken();
                        } catch (Exception e) {
                            Log.d("LoginActivity", "ex");
                        }

                    }
                });
                Bundle parameters = new Bundle();
                // Email is returned only when the user granted that permission; the other two
                // fields are requested alongside it.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();

            }
            @Override
            public void onCancel() {
                Log.v("LoginActivity", "cancel");
                SharedPreferencesManagerImpl spm = new SharedPreferencesManagerImpl(getApplicationContext());
                preferences = spm.getEncryptedSharedPreferences();
                preferences.edit().putBoolean("s_remeber",false).putString("s_typelogin", "none").commit();
                finish();
            }
            @Override
            public void onError(FacebookException error) {
                // Logging out and setting inException keeps onResume from restarting the login
                // while the Facebook page opened with request code 10 is showing.
                Log.v("LoginActivity", "err qui yeeee: " + error.toString());

                LoginManager.getInstance().logOut();
                inException = true;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(getFacebookPageURL(getApplicationContext())));
                startActivityForResult(intent, 10);

            }
        });
        // performClick starts the login; the pressed state keeps the button drawn as pressed until
        // onResume clears it.
        loginButton.performClick();
        loginButton.setPressed(true);
        loginButton.invalidate();
    }


    /**
     * Filled afresh on each successful profile response.
     */
    User user;
    /**
     * Both onResume and the button's success path can reach the profile fetch. This flag makes the
     * backend login run at most once per activity instance.
     */
    boolean first_time=true;
    public void getUserDataFromAccessToken() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject response_mie, GraphResponse r) {
                // On a Graph error the session is dropped and the whole login starts again through
                // managelogin.
                if(r.getError()!=null){
                    Log.d("LoginActivity", "RESP ERROR:  "+r.getError().getErrorCode()+" ----- "+r.getError().getErrorMessage());
                    LoginManager.getInstance().logOut();
                    loginButton.setReadPermissions(Arrays.asList("public_profile,email"));
                    managelogin();
                }else {
                    user=new User();
                    Log.d("LoginActivity", "Dentro getUserData " + r);
                    try {
                        // Email permission granted but no email returned: logs out and restarts
                        // this activity with the same intent and extras, once; a second answer
                        // with no email drops the remembered login as a cancel does.
                        if (!AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
                            if(!response_mie.has("email")){
                                LoginManager.getInstance().logOut();
                                finish();
                                if (getIntent().getBooleanExtra("email_asked_again", false))
                                    preferences.edit().putBoolean("s_remeber",false).putString("s_typelogin", "none").commit();
                                else
                                    startActivity(getIntent().putExtra("email_asked_again", true));
                                return;
                            }
                            // Email is required; id and name are optional and stay unset when the
                            // response lacks them.
                            user.email = response_mie.getString("email").toString();
                            if (response_mie.has("id")) {
                                user.facebookID = response_mie.getString("id").toString();
                            }
                            if (response_mie.has("name")) {
                                user.name = response_mie.getString("name").toString();
                            }
                            // The token comes from the SDK's current AccessToken, not from the
                            // JSON response.
                            user.access_token = AccessToken.getCurrentAccessToken().getToken();
                            Log.d("LoginActivity", "ok now user is: " + user.toString());
                            Log.d("LoginActivity", "FIRST TIME "+Boolean.toString(first_time));
                            if(first_time) {
                                first_time = false;
                                // Example: extras holding privacy_policy_accepted=true give true;
                                // no extras or no key leave false.
                                boolean accettata = false;
                                Bundle extras = getIntent().getExtras();
                                if(extras != null)
                                    if(extras.containsKey("privacy_policy_accepted"))
                                        accettata = extras.getBoolean("privacy_policy_accepted");
                                Log.d("PRIVACY_POLICY", "HO CHE : "+ accettata);
                                String typelogin = preferences.getString("s_typelogin", "none");
                                String username = preferences.getString("s_username", "none");
                                String refreshToken = preferences.getString("s_refreshToken", "none");

                                Log.d("REFRESH_TOKEN", "ora ho il referesh token "+ !"none".equals(refreshToken));
                                // A stored refresh token other than "none" goes to
                                // auto_login_on_Ws in place of the Facebook token. Otherwise
                                // login_on_Ws receives the Facebook access token.
                                if (!"none".equals(refreshToken)) {
                                    if(extras != null)
                                        if(extras.containsKey("privacy_policy_accepted"))
                                            accettata = extras.getBoolean("privacy_policy_accepted");
                                    //il secondo parametro sarebbe il refresh token

                                    auto_login_on_Ws(user.email, refreshToken, TYPELOGIN, accettata);
                                }else{
                                    login_on_Ws(user.email, user.access_token, TYPELOGIN, accettata);
                                }
                            }
                        } else {
                            // Email was declined, so only the email permission is requested again
                            // and the LoginManager callback is registered once more.
                            Log.d("LoginActivity", "NON HO L'EMAIL LA RICHIEDO");
                            LoginManager.getInstance().logInWithReadPermissions(FacebookNativev4.this, Arrays.asList("email"));
                            registerLoginManagerCallback();
                        }

                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Log.d("LoginActivity","ECCOLA L'EXEPTION "+errors.toString());
                        finish();
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The superclass is initialised on every resume, before any path below can call its login
        // methods.
        initSuperclass(this);
        if(AccessToken.getCurrentAccessToken()!=null){
            loginButton.setPressed(false);
            loginButton.invalidate();
            Log.v("LoginActivity", "AccessToken not null, onResume: "+AccessToken.getCurrentAccessToken());
            // Either kind of expiry counts; the user goes back to StartActivity with the
            // remembered Facebook login reset.
            if (AccessToken.getCurrentAccessToken().isExpired() || AccessToken.getCurrentAccessToken().isDataAccessExpired()) {
                LoginManager.getInstance().logOut();
                SharedPreferencesManagerImpl spm = new SharedPreferencesManagerImpl(getApplicationContext());
                preferences = spm.getEncryptedSharedPreferences();
                preferences.edit().putBoolean("s_remeber",false).putString("s_typelogin", "none").commit();
                Intent intent = new Intent(this, StartActivity.class);
                startActivity(intent);
                finish();
            }else{
                Log.v("LoginActivity", "onResume: "+AccessToken.getCurrentAccessToken().isExpired()+" "+AccessToken.getCurrentAccessToken().isDataAccessExpired());
                getUserDataFromAccessToken();
            }
        }else {
            Log.v("LoginActivity", "onResume: access token null");
            if(!inException){
                loginButton.setReadPermissions(Arrays.asList("public_profile,email"));
                managelogin();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("LoginActivity", "onActivityResult  " +requestCode+" "+resultCode);
        if(requestCode==10){
            // Returning from the Facebook page allows the next onResume to start the login again.
            inException=false;
        }
        // Any cancelled result except the Facebook page closes the activity. The result is still
        // forwarded below, so SDK callbacks fire.
        if (resultCode == RESULT_CANCELED && requestCode != 10) {
            Log.d("LoginActivity", "onActivityResult canceled ");
            finish();
        }
        // Forwarding must happen on every result, cancelled ones included, or neither registered
        // callback receives the outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the login as remembered with type "facebook". It is the counterpart of the resets made
     * by the cancel and back handlers.
     */
    public void saveCred(){
        Log.v("LoginActivity", "Save Cred");
        SharedPreferencesManagerImpl spm = new SharedPreferencesManagerImpl(getApplicationContext());
        preferences = spm.getEncryptedSharedPreferences();
        preferences.edit().putBoolean("s_remeber",true).putString("s_typelogin", "facebook").commit();

    }

    /**
     * Static, so no activity instance is needed. It clears the user stored by PrefUtils and the
     * SDK session, but not the remember preferences.
     */
    public static void Logout(final Context context) {
        PrefUtils.clearCurrentUser(context);
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; the preference reset still follows it.
        super.onBackPressed();
        SharedPreferencesManagerImpl spm = new SharedPreferencesManagerImpl(getApplicationContext());
        preferences = spm.getEncryptedSharedPreferences();
        preferences.edit().putBoolean("s_remeber",false).putString("s_typelogin", "none").commit();

    }

    /**
     * Only logs; the dialog cancel triggers no login state change.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.v("LoginActivity", "onCancel");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only logs which dialog button was pressed.
        Log.v("LoginActivity", "onClick "+dialog.toString()+" "+which );
    }

    public static String FACEBOOK_PAGE_ID = "com.client.pedius";

    public static String FACEBOOK_URL = "https://www.facebook.com/com.client.pedius";

    /**
     * Builds the link for the Facebook page. If the Facebook app package is installed, it returns
     * an app-scheme link whose form depends on whether its version code reaches the threshold. If
     * the package is missing, NameNotFoundException is caught and the plain web URL is returned.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }
}
