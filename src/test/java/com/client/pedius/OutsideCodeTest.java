package com.client.pedius;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.client.pedius.host.HostTestBase;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutsideCodeTest extends HostTestBase {

    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    private FacebookNativev4 rememberedFacebookLogin() {
        prefs().edit().putBoolean("s_remeber", true).putString("s_typelogin", "facebook").commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        pointCoreAtServer();
        Intent next = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(FacebookNativev4.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookNativev4.class, next).setup().get();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    // Remembered Facebook login with no account: cancelled, the remembered login is dropped, the screen closes.
    @Test
    public void facebookWithoutAccountCancels() {
        FacebookNativev4 a = rememberedFacebookLogin();
        waitFor(a::isFinishing, 3000);
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("s_remeber", true));
        assertEquals("none", prefs().getString("s_typelogin", ""));
    }

    // A signed-in Facebook account logs in on the server as facebookNative and opens the home screen.
    @Test
    public void facebookAccountReachesHome() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user-id"));
        Profile.setCurrentProfile(new Profile("Mario Rossi", "mario.rossi@example.com"));
        Application app = (Application) context();
        rememberedFacebookLogin();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseContactRestyle.class.getName(), home.getComponent().getClassName());
        String cookie = prefs().getString("COOKIE", null);
        assertEquals("mario.rossi@example.com", server.sessionEmail(cookie));
    }

    // A service link opened with no session is kept as DEEP_LINK for after the login.
    @Test
    public void startActivityKeepsServiceLinkWithoutCookie() {
        String link = "https://app.example.org/service?serviceID=2";
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        waitFor(() -> link.equals(prefs().getString("DEEP_LINK", "")), 3000);
        assertEquals(link, prefs().getString("DEEP_LINK", ""));
    }
}
