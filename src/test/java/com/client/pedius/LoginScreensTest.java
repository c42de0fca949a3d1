/*
 * Walks the login screens end to end against the test server: first start and tutorial, the
 * chooser, email login and sign-up, login errors, the Facebook web page, and remembered Google and
 * IMEI logins. Robolectric does not chain screens by itself, so next() takes each intent the app
 * starts and the test builds the named activity from it; every step therefore also checks which
 * screen came next. reachHome() ends most flows by matching the home intent's cookie with the
 * stored COOKIE and with the server's session for the expected account. signOutGoogle() resets
 * Google sign-in after each test.
 */
package com.client.pedius;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.user_data.LoggedUserDataShManager;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreensTest extends HostTestBase {

    @After
    public void signOutGoogle() {
        GoogleSignIn.setDeviceAccount(null);
        GoogleSignIn.getClient(context(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    /**
     * Waits up to 10 s for a queued start, takes the first one and requires its class name to
     * match; the class name labels a timeout so it says which screen was awaited.
     */
    private Intent next(String cls) {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(cls, waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls, i.getComponent().getClassName());
        return i;
    }

    private void start() {
        // The start screen must finish right after setup, having handed over to the next screen.
        assertTrue(Robolectric.buildActivity(StartActivity.class).setup().get().isFinishing());
        pointCoreAtServer();
    }

    /**
     * Polls up to 10 s until the latest dialog shows the resource's text and returns that dialog
     * so the caller can press it.
     */
    private AlertDialog dialogSaying(int msg) {
        String text = context().getString(msg);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs the work it posted, such as finishing or starting a screen,
     * before the next assertion.
     */
    private void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills both fields and presses login; the answer arrives later, so callers wait on a dialog
     * or on next().
     */
    private LoginEmail emailLogin(Intent i, String email, String password) {
        LoginEmail le = Robolectric.buildActivity(LoginEmail.class, i).setup().get();
        ((EditText) le.findViewById(R.id.login_email_field)).setText(email);
        ((EditText) le.findViewById(R.id.login_password_field)).setText(password);
        le.findViewById(R.id.login_email_button).performClick();
        return le;
    }

    /**
     * Checks the cookie in three places, the intent extra, the COOKIE preference and the server
     * session, and returns it so a later login can be compared with it.
     */
    private String reachHome(String email) {
        Intent home = next(ChooseContactRestyle.class.getName());
        String cookie = home.getStringExtra("cookie");
        assertEquals(cookie, prefs().getString("COOKIE", ""));
        assertEquals(email, server.sessionEmail(cookie));
        return cookie;
    }

    /** Fresh install: start (DEV server address) -> tutorial -> chooser -> email login; a later start logs in again through Login. */
    @Test
    public void freshInstallEmailLoginThenRememberedStart() {
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A fresh install stores the default server address during the start screen's setup.
        assertEquals("https://denver.service.example:443/core/ws/", prefs().getString("pref_server_address", ""));
        assertTrue(s.isFinishing());
        pointCoreAtServer();
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class, next(ScreenSlideActivity.class.getName())).setup().get();
        int pages = context().getResources().getStringArray(R.array.login_tutorial_pages).length;
        // One click per page in the string array, so the last click leaves the tutorial.
        for (int p = 0; p < pages; p++) slide.findViewById(R.id.tutorial_next).performClick();
        LoginNew chooser = Robolectric.buildActivity(LoginNew.class, next(LoginNew.class.getName())).setup().get();
        chooser.findViewById(R.id.login_email).performClick();
        LoginEmail le = emailLogin(next(LoginEmail.class.getName()), "mario.rossi@example.com", "demo1234");
        String cookie = reachHome("mario.rossi@example.com");
        // Every screen in the chain has finished, so none stays behind home.
        assertTrue(le.isFinishing() && chooser.isFinishing() && slide.isFinishing());
        assertEquals("normal", prefs().getString("s_typelogin", ""));
        // emailLogin never touches the remember box, so this true comes from its initial state.
        assertTrue(prefs().getBoolean("s_remeber", false));
        assertEquals("mario.rossi@example.com", prefs().getString("s_username", ""));
        // The stored refresh token must still be valid, because the second start logs in with it.
        assertTrue(server.isRefreshTokenValid(prefs().getString("s_refreshToken", "")));
        assertEquals(cookie, LoggedUserDataShManager.loadLoggedUserDataFromSh(context()).getCookie());
        assertEquals("Mario", LoggedUserDataShManager.loadLoggedUserDataFromSh(context()).getName());
        assertEquals("IT", LoggedUserDataShManager.loadLoggedUserDataFromSh(context()).getCountry());
        // The business list arrives in the background after login; the test waits up to 10 s for
        // all 4.
        assertTrue(waitFor(() -> new BusinessesDbManager(context()).getBusinessesArrayList(true).size() == 4, 10000));

        // A second start with the login remembered routes to Login, which must reach home with a
        // new cookie.
        start();
        Login login = Robolectric.buildActivity(Login.class, next(Login.class.getName())).setup().get();
        assertNotEquals(cookie, reachHome("mario.rossi@example.com"));
        assertTrue(login.isFinishing());
    }

    /** A new address signs up: the -7 answer sets its password and reaches home; another password is then refused. */
    @Test
    public void newEmailSignsUpThenOtherPasswordIsRefused() {
        Intent home = logInThroughApp("new.user@example.com", "first-pass1");
        assertEquals("new.user@example.com", server.sessionEmail(home.getStringExtra("cookie")));
        // The server stores the SHA-256 of the password typed at sign-up.
        assertEquals(Encoding.to_sha256("first-pass1"), server.account("new.user@example.com").passwordSha256);
        // A plain Intent is enough to build the email screen; the second password must be refused.
        emailLogin(new Intent(), "new.user@example.com", "other-pass2");
        ok(dialogSaying(R.string.error_login_credential));
    }

    /** A wrong password (401) shows the credentials dialog; a version under the server's minimum (403, -1) the update dialog. */
    @Test
    public void emailLoginErrorsShowDialogs() {
        start();
        // Takes the tutorial start off the queue so the getNextStartedActivity call further down
        // reads the update intent.
        next(ScreenSlideActivity.class.getName());
        LoginEmail le = emailLogin(new Intent(), "mario.rossi@example.com", "wrong");
        ok(dialogSaying(R.string.error_login_credential));
        assertTrue(le.isFinishing());
        // A failed login leaves the remember flag off.
        assertFalse(prefs().getBoolean("s_remeber", false));

        // Setting both server versions to 9.0 puts the app's version under the minimum.
        server.setVersions("9.0", "9.0");
        LoginEmail old = emailLogin(new Intent(), "mario.rossi@example.com", "demo1234");
        AlertDialog update = dialogSaying(R.string.error_login_just_deadline);
        // No session is stored when the version is refused.
        assertEquals("", prefs().getString("COOKIE", ""));
        ok(update);
        // The update dialog's OK opens the app's store page.
        assertEquals("market://details?id=com.client.pedius",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(old.isFinishing());
    }

    /** The Facebook page: success stores the token and opens LoginFacebook; the error page's OK returns to the chooser. */
    @Test
    public void facebookWebViewPages() {
        // The token extra is what the page stores once registration succeeds.
        Intent i = new Intent().putExtra("token", "fb-page-token");
        LoginFacebookWebView success = Robolectric.buildActivity(LoginFacebookWebView.class, i).setup().get();
        WebView web = success.findViewById(R.id.webView);
        // onPageStarted is called directly on the client the activity installed, with the success
        // URL, since no page really loads.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://app.login-host.example/googlelogin/registration_success.php?x=1", null);
        assertEquals("fb-page-token", prefs().getString("s_facebook_token", ""));
        assertTrue(success.isFinishing());
        next(LoginFacebook.class.getName());

        LoginFacebookWebView err = Robolectric.buildActivity(LoginFacebookWebView.class, i).setup().get();
        WebView web2 = err.findViewById(R.id.webView);
        shadowOf(web2).getWebViewClient().onPageStarted(web2,
                "https://app.login-host.example/googlelogin/registration_error.php", null);
        // The error page starts nothing by itself; the chooser opens only after the dialog's OK.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ok(dialogSaying(R.string.error_login_failed));
        assertTrue(err.isFinishing());
        next(LoginNew.class.getName());
    }

    /** Remembered Google login: signs in with the device account, then a later start logs in with the stored token. */
    @Test
    public void rememberedGoogleLoginReachesHome() {
        // Sets the account that the Google sign-in client returns.
        GoogleSignIn.setDeviceAccount(new GoogleSignInAccount("anna.smith@example.com", "google-id-token"));
        prefs().edit().putBoolean("s_remeber", true).putString("s_typelogin", "google").commit();
        start();
        GoogleNativeLogin g = Robolectric.buildActivity(GoogleNativeLogin.class, next(GoogleNativeLogin.class.getName())).setup().get();
        // The sign-in intent was started for a result; taking the same start from the plain queue
        // too stops it being read as a later screen, and the result is then fed back as RESULT_OK.
        Intent signIn = shadowOf(g).getNextStartedActivityForResult().intent;
        shadowOf(g).getNextStartedActivity();
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        reachHome("anna.smith@example.com");
        assertEquals("anna.smith@example.com", prefs().getString("s_google_email", ""));
        String token = prefs().getString("s_refreshToken", "");
        assertTrue(server.isRefreshTokenValid(token));

        start();
        // No result is fed to this run, so it must log in with the stored token alone.
        Robolectric.buildActivity(GoogleNativeLogin.class, next(GoogleNativeLogin.class.getName())).setup();
        reachHome("anna.smith@example.com");
        // The token login leaves the stored token unchanged.
        assertEquals(token, prefs().getString("s_refreshToken", ""));
        assertEquals("google", prefs().getString("s_typelogin", ""));
    }

    /** Remembered IMEI login: the stored device id logs in and is remembered with a refresh token. */
    @Test
    public void rememberedImeiLoginReachesHome() {
        prefs().edit().putBoolean("s_remeber", true).putString("s_typelogin", "ImeiSpecial")
                .putString("s_imei", "356938035643809").commit();
        start();
        Robolectric.buildActivity(ImeiLogin.class, next(ImeiLogin.class.getName())).setup();
        // The server names the session by the device id, so reachHome checks the id in place of an
        // email.
        reachHome("356938035643809");
        assertTrue(server.isRefreshTokenValid(prefs().getString("s_refreshToken", "")));
        assertEquals("ImeiSpecial", prefs().getString("s_typelogin", ""));
    }
}
