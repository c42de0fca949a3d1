package com.client.pedius.host;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.client.pedius.LoginEmail;
import com.client.pedius.R;

import com.client.pedius.StartActivity;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: the software AndroidKeyStore, the server stand-in on 127.0.0.1,
 * helpers that point the app at it the way its settings would, and a wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected StubServer server;

    @Before
    public void startHost() {
        AndroidKeyStoreProvider.install();
        server = StubServer.start();
        pointProfileLinksAtServer();
        insertSim();
    }

    /** A phone has a SIM: the login reads its operator and country, which Robolectric leaves unset. */
    protected void insertSim() {
        TelephonyManager tm = context().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("22201");
        shadowOf(tm).setSimOperatorName("Operator");
        shadowOf(tm).setSimCountryIso("it");
    }

    @After
    public void stopHost() {
        // The app's background tasks (AsyncTask, run one after another) end within this test, not in the next one.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) server.stop();
    }

    protected Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The profile service links, read by StartActivity (set before it starts). */
    protected void pointProfileLinksAtServer() {
        CommonUtilities.USER_PROFILE_LINK_APP = server.profileUrl();
        CommonUtilities.USER_PROFILE_LINK_DEV = server.profileUrl();
        StartActivity.USER_PROFILE_LINK = server.profileUrl();
    }

    /** The core service address setting; StartActivity rewrites it at each start, so call this after it. */
    protected void pointCoreAtServer() {
        new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences().edit()
                .putString("pref_server_address", server.coreUrl()).commit();
    }

    /**
     * Logs in as a user would: the app starts (StartActivity), then the email login screen is filled
     * in and sent. Returns the home screen intent the app fires.
     */
    protected Intent logInThroughApp(String email, String password) {
        Application app = context();
        Robolectric.buildActivity(StartActivity.class).setup();
        pointCoreAtServer();
        LoginEmail login = Robolectric.buildActivity(LoginEmail.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_field)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        login.findViewById(R.id.login_email_button).performClick();
        Intent[] home = new Intent[1];
        assertTrue(email, waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(ChooseContactRestyle.class.getName())) home[0] = i;
            return home[0] != null;
        }, 15000));
        return home[0];
    }

    /** Runs the main looper (its clock keeping pace with real time) while background threads work, until cond holds; false after timeoutMs. */
    protected boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
