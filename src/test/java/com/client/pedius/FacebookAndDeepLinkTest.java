/*
 * Tests the Facebook sign-in screen and the handling of opened service links.
 * rememberedFacebookLogin() stores a remembered Facebook login and runs the start screen, which
 * must hand over to the Facebook activity, then builds that activity from the handed-over intent.
 * The Facebook SDK's static current token and profile decide which account that activity sees;
 * signOut() clears both after each test so no test inherits a signed-in account. The link test
 * reads the DEEP_LINK preference and the app's started-activity queue to check that a link is kept
 * until after login and that the start screen opens once.
 */
package com.client.pedius;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.client.pedius.host.HostTestBase;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookAndDeepLinkTest extends HostTestBase {

    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    private FacebookNativev4 rememberedFacebookLogin() {
        // The preferences are committed before StartActivity runs, because it picks the next
        // screen from them.
        prefs().edit().putBoolean("s_remeber", true).putString("s_typelogin", "facebook").commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        // Runs after the start screen, which writes its own server address during setup.
        pointCoreAtServer();
        Intent next = shadowOf(context()).getNextStartedActivity();
        assertEquals(FacebookNativev4.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookNativev4.class, next).setup().get();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    // Remembered Facebook login with no account: cancelled, the remembered login is dropped, the screen closes. An
    // account that gives no email is asked once more, then the login ends the same way instead of looping.
    @Test
    public void facebookWithoutAccountCancels() {
        FacebookNativev4 a = rememberedFacebookLogin();
        // The screen finishes asynchronously, so the test polls for up to 3 s and then asserts,
        // since waitFor's result is ignored here.
        waitFor(a::isFinishing, 3000);
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("s_remeber", true));
        assertEquals("none", prefs().getString("s_typelogin", ""));

        // A token with a profile whose email is null models an account that gives no email.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user-id"));
        Profile.setCurrentProfile(new Profile("Mario Rossi", null));
        FacebookNativev4 b = rememberedFacebookLogin();
        waitFor(b::isFinishing, 3000);
        // The first pass ends by starting the Facebook screen once more: the single retry.
        Intent again = shadowOf(b).getNextStartedActivity();
        assertEquals(FacebookNativev4.class.getName(), again.getComponent().getClassName());
        // Token and profile are set again so that the retry sees the same no-email account.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user-id"));
        Profile.setCurrentProfile(new Profile("Mario Rossi", null));
        FacebookNativev4 c = Robolectric.buildActivity(FacebookNativev4.class, again).setup().get();
        waitFor(c::isFinishing, 3000);
        assertTrue(c.isFinishing());
        // Nothing further is started, so the second no-email answer ends the login instead of
        // asking a third time.
        assertNull(shadowOf(c).getNextStartedActivity());
        assertFalse(prefs().getBoolean("s_remeber", true));
    }

    // A signed-in Facebook account logs in on the server as facebookNative and opens the home screen.
    @Test
    public void facebookAccountReachesHome() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user-id"));
        Profile.setCurrentProfile(new Profile("Mario Rossi", "mario.rossi@example.com"));
        Application app = context();
        rememberedFacebookLogin();
        // Home starts after a server round-trip; peek waits without taking the intent, which
        // getNextStartedActivity then reads.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseContactRestyle.class.getName(), home.getComponent().getClassName());
        // COOKIE holds the session the server opened, and the server maps it back to the profile's
        // email.
        String cookie = prefs().getString("COOKIE", null);
        assertEquals("mario.rossi@example.com", server.sessionEmail(cookie));
    }

    // A refresh token kept from another user's email login is refused for a Facebook account; the next sign-in reaches home.
    @Test
    public void facebookSignInAfterAnotherUsersLoginIsRefusedThenReachesHome() {
        Application app = context();
        Robolectric.buildActivity(StartActivity.class).setup();
        pointCoreAtServer();
        LoginEmail email = Robolectric.buildActivity(LoginEmail.class).setup().get();
        ((android.widget.EditText) email.findViewById(R.id.login_email_field)).setText("mario.rossi@example.com");
        ((android.widget.EditText) email.findViewById(R.id.login_password_field)).setText("demo1234");
        ((android.widget.CheckBox) email.findViewById(R.id.login_remember)).setChecked(false);
        email.findViewById(R.id.login_email_button).performClick();
        assertTrue(waitFor(() -> "mario.rossi@example.com".equals(server.sessionEmail(prefs().getString("COOKIE", null))), 10000));
        // Clears the queue so that the next started intent is the one the Facebook button starts.
        shadowOf(app).clearNextStartedActivities();

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-anna"));
        Profile.setCurrentProfile(new Profile("Anna Smith", "anna.smith@example.com"));
        LoginNew chooser = Robolectric.buildActivity(LoginNew.class).setup().get();
        chooser.findViewById(R.id.login_facebook).performClick();
        // The same intent is reused for both Facebook attempts below.
        Intent facebook = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(FacebookNativev4.class, facebook).setup();
        String wrong = context().getString(R.string.error_login_credential);
        assertTrue(waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && wrong.equals(
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        // The refused attempt leaves the earlier email session in COOKIE.
        assertEquals("mario.rossi@example.com", server.sessionEmail(prefs().getString("COOKIE", null)));

        // A second screen built from the same intent succeeds and replaces the session with the
        // Facebook account's.
        Robolectric.buildActivity(FacebookNativev4.class, facebook).setup();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        assertEquals(ChooseContactRestyle.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anna.smith@example.com", server.sessionEmail(prefs().getString("COOKIE", null)));
    }

    // A service link opened with no session is kept as DEEP_LINK for after the login, also when the start screen has
    // stopped before the link arrives; a screen opened by the link opens the start screen once, not on each resume.
    @Test
    public void startActivityKeepsServiceLinkWithoutCookie() {
        String link = "https://app.example.org/service?serviceID=2";
        // The start screen is created, started, stopped and destroyed at once, so the link must be
        // saved even though the screen is gone; the save is awaited for up to 3 s.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().start().stop().destroy();
        waitFor(() -> link.equals(prefs().getString("DEEP_LINK", "")), 3000);
        assertEquals(link, prefs().getString("DEEP_LINK", ""));

        Application app = context();
        shadowOf(app).clearNextStartedActivities();
        // The chooser, opened by the same link with no session, must start the start screen.
        ActivityController<LoginNew> chooser = Robolectric.buildActivity(LoginNew.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Idling the main looper runs posted work so the start request is queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After a full cycle back to resume and another idle, the queue must be empty.
        chooser.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
