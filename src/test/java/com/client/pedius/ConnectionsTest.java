/*
 * Drives login, home and account screens against the test server to check how its answers reach
 * the user: a revoked refresh token, the credit on home, and the confirmation-mail flow. Before
 * each test the start screen runs once, the core is pointed at the server, and the activities
 * started so far are cleared, so later checks see only new ones. Answers arrive asynchronously, so
 * the helpers poll with waitFor until the expected dialog message or menu title appears.
 */
package com.client.pedius;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.client.pedius.host.HostTestBase;
import com.client.pedius.restyle.AskConfirmEmail;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionsTest extends HostTestBase {

    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }


    @Before
    public void startApp() {
        Robolectric.buildActivity(StartActivity.class).setup();
        pointCoreAtServer();
        shadowOf(context()).clearNextStartedActivities();
    }

    /**
     * Polls for up to 10 s until the latest dialog shows the given message, then returns the
     * message actually shown, so a timeout surfaces in the caller's assertEquals as the text that
     * was seen.
     */
    private String waitForDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // Remembered login with a token the server revoked: the token is dropped and the credentials dialog shows.
    @Test
    public void revokedTokenIsRemoved() {
        // A username and a token the server treats as revoked are committed before Login is built,
        // so Login tries that token.
        prefs().edit().putString("s_username", "mario.rossi@example.com").putString("s_refreshToken", "revoked-token").commit();
        Robolectric.buildActivity(Login.class).setup();
        String msg = context().getString(R.string.error_login_credential);
        assertEquals(msg, waitForDialog(msg));
        // The token key must be removed, not just emptied.
        assertFalse(prefs().contains("s_refreshToken"));
    }

    // The minutes item shows free + premium credit, or "\u221E" for an unlimited account.
    @Test
    public void homeShowsCredit() {
        String min = context().getString(R.string.credit_min);
        // The first account expects 45 minutes and the second account is unlimited; each login
        // yields the home intent that creditShown opens.
        assertEquals("45 " + min, creditShown(logInThroughApp("mario.rossi@example.com", "demo1234"), "45 " + min));
        assertEquals("\u221E " + min, creditShown(logInThroughApp("anna.smith@example.com", "unlimited1"), "\u221E " + min));
    }

    /**
     * Opens home with the login's intent and polls for up to 10 s until the minutes item shows the
     * expected title, because the credit comes from the server after setup; it returns the title
     * seen so that a mismatch reports it.
     */
    private String creditShown(Intent home, String expected) {
        ChooseContactRestyle a = Robolectric.buildActivity(ChooseContactRestyle.class, home).setup().get();
        waitFor(() -> shadowOf(a).getOptionsMenu() != null
                && expected.equals(String.valueOf(shadowOf(a).getOptionsMenu().findItem(R.id.minutes).getTitle())), 10000);
        return String.valueOf(shadowOf(a).getOptionsMenu().findItem(R.id.minutes).getTitle());
    }

    // Confirmation mail: an invalid address sends nothing, a wrong password is refused, the own address gets it.
    @Test
    public void askConfirmEmail() {
        logInThroughApp("luca.verdi@example.com", "verdi2024");
        AskConfirmEmail a = Robolectric.buildActivity(AskConfirmEmail.class).setup().get();
        a.findViewById(R.id.show_change_email).performClick();
        EditText address = a.findViewById(R.id.Edit_text_new_email);
        // A value with no @ fails the local check: no dialog opens and the field gets an error.
        address.setText("not-an-address");
        a.findViewById(R.id.button_send_to_new_email).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(address.getError());

        address.setText("luca.new@example.com");
        a.findViewById(R.id.button_send_to_new_email).performClick();
        // A valid new address opens a password prompt whose view is the EditText filled next.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String wrong = a.getString(R.string.account_error_password);
        assertEquals(wrong, waitForDialog(wrong));
        assertNotNull(server.account("luca.verdi@example.com"));

        // The error dialog is dismissed before the email options are reopened, so the next dialog
        // found is the sent message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.show_change_email).performClick();
        a.findViewById(R.id.button_send_to_my_email).performClick();
        String sent = a.getString(R.string.account_email_sent, "luca.verdi@example.com");
        assertEquals(sent, waitForDialog(sent));
    }
}
