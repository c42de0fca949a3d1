/*
 * Drives the account, credit, promo-code and invite screens in Robolectric after a login through
 * the app, and checks what they show against the test server's account records. Each helper opens
 * an activity and polls with waitFor until its asynchronous service call has visibly finished: the
 * progress bar is gone, the credit total no longer ends in "--", or the redeem button is enabled
 * again. List rows are read through the adapter. Row clicks are observed by taking the next
 * started intent from the activity's shadow, and start checks that intent's target before building
 * the screen from it. Preferences are read and changed through the same encrypted store the app
 * uses.
 */
package com.client.pedius.restyle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.client.pedius.CountryListConfirm;
import com.client.pedius.InviteAFriend;
import com.client.pedius.R;
import com.client.pedius.ServiceNew;
import com.client.pedius.StartActivity;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends HostTestBase {

    /**
     * Builds a new manager on each call over the test context, so reads and writes here reach the
     * store the activities read.
     */
    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    private AccountMenuActivity openAccount() {
        AccountMenuActivity a = Robolectric.buildActivity(AccountMenuActivity.class).setup().get();
        // The progress bar turning GONE marks the account request's answer; the assertion fails
        // the test if that takes over 10 seconds.
        assertTrue(waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        return a;
    }

    private View row(AccountMenuActivity a, int i) {
        ListView list = a.findViewById(R.id.account_items);
        // Asks the adapter for a fresh row view rather than a laid-out child, so it works before
        // the list is measured. As the tests use them, rows are 0 name, 1 email, 2 country, 3
        // voice gender, 4 password and 5 logout.
        return list.getAdapter().getView(i, null, list);
    }

    private String value(AccountMenuActivity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.submenu_value)).getText().toString();
    }

    /** Clicks a row; returns the screen it starts, or null. */
    private Intent click(AccountMenuActivity a, int i) {
        ListView list = a.findViewById(R.id.account_items);
        // Passes the index as both position and id.
        list.performItemClick(row(a, i), i, i);
        // Pops the next started intent, so a click that starts nothing returns null and later
        // calls don't see an older intent.
        return shadowOf(a).getNextStartedActivity();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the credit screen and waits for the service's answer to replace the cached total. */
    private CreditActivityNew credit() {
        CreditActivityNew c = Robolectric.buildActivity(CreditActivityNew.class).setup().get();
        // Until the service replies the total ends in "--", so polling for its absence keeps the
        // assertions from reading the cached figure.
        assertTrue(waitFor(() -> !text(c, R.id.credit_total).endsWith("--"), 10000));
        return c;
    }

    /** Sends a code on the promo screen; returns the message shown once the service answers. */
    private String redeem(PromoCodeActivity p, String code) {
        ((EditText) p.findViewById(R.id.promo_code_field)).setText(code);
        p.findViewById(R.id.promo_code_redeem).performClick();
        // The redeem button is disabled while the request runs, so the result text is read only
        // after it is enabled again.
        assertTrue(waitFor(p.findViewById(R.id.promo_code_redeem)::isEnabled, 10000));
        return text(p, R.id.promo_code_result);
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        // Fails the test if a row opens the wrong screen, before any activity is built from the
        // intent.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    // The account screen shows the service's data; confirmed user: no email marker, email row inert; no stored user data: country IT.
    @Test
    public void accountShowsServiceData() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        AccountMenuActivity a = openAccount();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_account_info).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_account_error).getVisibility());
        // Full name joined from name and surname, then email, country code and the voice gender's
        // label.
        assertEquals(Arrays.asList("Mario Rossi", "mario.rossi@example.com", "IT", "Male"),
                Arrays.asList(value(a, 0), value(a, 1), value(a, 2), value(a, 3)));
        // A confirmed account hides the email edit marker, and clicking the email or country row
        // starts nothing.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.submenu_edit).getVisibility());
        assertNull(click(a, 1));
        assertNull(click(a, 2));
        // With the stored user data emptied, a freshly opened screen falls back to IT for the
        // country.
        prefs().edit().putString(AccountMenuActivity.LOGGED_USER_DATA_PREF, "").commit();
        assertEquals("IT", value(openAccount(), 2));
    }

    // "-1" (session refused) and a non-zero result both show the error panel.
    @Test
    public void failingResultShowsErrorPanel() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        // Replacing the stored session cookie with a different value makes the account request
        // fail on the service.
        prefs().edit().putString("COOKIE", "ended").commit();
        AccountMenuActivity a = openAccount();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_account_error).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_account_info).getVisibility());

        // The second screen is fed a payload through setData, without the service, so a -2 result
        // with filled fields still selects the error panel.
        AccountMenuActivity b = Robolectric.buildActivity(AccountMenuActivity.class).setup().get();
        b.setData("{\"result\":\"-2\",\"name\":\"X\",\"surname\":\"\",\"email\":\"x@y.z\",\"gender\":0}");
        assertEquals(View.VISIBLE, b.findViewById(R.id.layout_account_error).getVisibility());
        assertEquals(View.INVISIBLE, b.findViewById(R.id.layout_account_info).getVisibility());
    }

    // Each row opens its screen (unconfirmed email, country of low accuracy).
    @Test
    public void eachRowOpensItsScreen() {
        logInThroughApp("anna.smith@example.com", "unlimited1");
        // Marking the user unconfirmed shows the email edit marker and makes the email and country
        // rows open screens.
        prefs().edit().putInt("user_is_confirmed", 0).commit();
        AccountMenuActivity a = openAccount();
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.submenu_edit).getVisibility());
        assertEquals(ModifyNameAndSurnameActivity.class.getName(), click(a, 0).getComponent().getClassName());
        assertEquals(AskConfirmEmail.class.getName(), click(a, 1).getComponent().getClassName());
        assertEquals(CountryListConfirm.class.getName(), click(a, 2).getComponent().getClassName());
        Intent voice = click(a, 3);
        assertEquals(VoiceGenderSelect.class.getName(), voice.getComponent().getClassName());
        // The voice row passes the current gender as an int extra; the -5 default tells a missing
        // extra apart from gender 0.
        assertEquals(0, voice.getIntExtra("gender", -5));
        assertEquals(ChangePasswordActivity.class.getName(), click(a, 4).getComponent().getClassName());
        // Logout starts no activity. Its confirmation dialog is read only after the main looper
        // has run its queued work.
        assertNull(click(a, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.account_logout_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // Name, voice and country changes are saved on the service and shown when the account opens again.
    @Test
    public void changesAreSavedAndShown() {
        logInThroughApp("anna.smith@example.com", "unlimited1");
        AccountMenuActivity a = openAccount();

        // Each edit screen is built from the intent its row starts, so the test follows the same
        // navigation a user would.
        ModifyNameAndSurnameActivity n = start(ModifyNameAndSurnameActivity.class, click(a, 0));
        ((EditText) n.findViewById(R.id.modify_name)).setText("Annie");
        ((EditText) n.findViewById(R.id.modify_surname)).setText("Smyth");
        n.findViewById(R.id.modify_name_save).performClick();
        // Waiting for each screen to finish before the next edit keeps the three saves in
        // sequence.
        assertTrue(waitFor(n::isFinishing, 10000));

        VoiceGenderSelect v = start(VoiceGenderSelect.class, click(a, 3));
        v.findViewById(R.id.voice_gender_male).performClick();
        v.findViewById(R.id.voice_gender_save).performClick();
        assertTrue(waitFor(v::isFinishing, 10000));

        CountryListConfirm c = start(CountryListConfirm.class, click(a, 2));
        ListView list = c.findViewById(R.id.country_list);
        // Picks the third country in the list and confirms the dialog this raises; the checks
        // below expect IE for that entry.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(c::isFinishing, 10000));

        // Checked first on the server record, then on a freshly opened account screen, where
        // gender 1 reads as Male.
        assertEquals("Annie", server.account("anna.smith@example.com").name);
        assertEquals(1, server.account("anna.smith@example.com").gender);
        assertEquals("IE", server.account("anna.smith@example.com").country);
        AccountMenuActivity again = openAccount();
        assertEquals(Arrays.asList("Annie Smyth", "IE", "Male"),
                Arrays.asList(value(again, 0), value(again, 2), value(again, 3)));
    }

    // A wrong old password is refused; the right one changes it on the service.
    @Test
    public void changePasswordChecksTheOldOne() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        // Captured so the test can show that the refused attempt leaves the stored hash unchanged.
        String before = server.account("mario.rossi@example.com").passwordSha256;
        ChangePasswordActivity p = start(ChangePasswordActivity.class, click(openAccount(), 4));
        EditText old = p.findViewById(R.id.change_password_old);
        old.setText("wrong");
        ((EditText) p.findViewById(R.id.change_password_new)).setText("newpass99");
        ((EditText) p.findViewById(R.id.change_password_repeat)).setText("newpass99");
        p.findViewById(R.id.change_password_save).performClick();
        // A wrong old password shows as an error on the old-password field, and the screen stays
        // open.
        assertTrue(waitFor(() -> old.getError() != null, 10000));
        assertEquals(before, server.account("mario.rossi@example.com").passwordSha256);
        assertFalse(p.isFinishing());

        old.setText("demo1234");
        p.findViewById(R.id.change_password_save).performClick();
        assertTrue(waitFor(p::isFinishing, 10000));
        // The server stores the password's SHA-256, so the expected value is computed with the
        // same Encoding helper.
        assertEquals(Encoding.to_sha256("newpass99"), server.account("mario.rossi@example.com").passwordSha256);
    }

    // Logout from the account screen clears credentials and user data, ends the session, opens StartActivity.
    @Test
    public void logoutClearsCredentialsAndOpensStart() {
        Intent home = logInThroughApp("mario.rossi@example.com", "demo1234");
        // Opens the home screen first; the cookie read afterwards is the session whose end is
        // checked.
        Robolectric.buildActivity(ChooseContactRestyle.class, home).setup();
        String cookie = prefs().getString("COOKIE", "");
        AccountMenuActivity a = openAccount();
        click(a, 5);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session ends in the background, so the test polls until the server no longer maps
        // the cookie to an email.
        assertTrue(waitFor(() -> server.sessionEmail(cookie) == null, 10000));
        // Logout turns remember-login off, sets the login type to none and empties the stored user
        // data.
        assertFalse(prefs().getBoolean("s_remeber", true));
        assertEquals("none", prefs().getString("s_typelogin", ""));
        assertEquals("", prefs().getString(AccountMenuActivity.LOGGED_USER_DATA_PREF, null));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    // The credit screen shows free plus premium minutes of a normal account, and the unlimited plan's end otherwise.
    @Test
    public void creditShowsMinutesOrUnlimitedPlan() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        CreditActivityNew c = credit();
        // 45 minutes is the free 30 plus the premium 15 this account starts with.
        assertEquals(c.getString(R.string.credit_total_minutes, "45 min"), text(c, R.id.credit_total));
        // A second login in the same test switches accounts; for an unlimited plan, its end date
        // replaces the minute total and the free row is hidden.
        logInThroughApp("anna.smith@example.com", "unlimited1");
        CreditActivityNew u = credit();
        assertEquals(u.getString(R.string.credit_unlimited_until, "2030-12-31 23:59:59"), text(u, R.id.credit_total));
        assertEquals(View.GONE, u.findViewById(R.id.credit_free).getVisibility());
    }

    // WELCOME10 adds its 10 minutes on the service and on the credit shown; the same code again is refused.
    @Test
    public void promoCodeAddsMinutesOnce() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        PromoCodeActivity p = Robolectric.buildActivity(PromoCodeActivity.class).setup().get();
        assertEquals(p.getString(R.string.promo_code_done, "10"), redeem(p, "WELCOME10"));
        // Premium minutes go from 15 to 25 on the server, and a newly opened credit screen then
        // shows 25 premium.
        assertEquals(25, server.account("mario.rossi@example.com").premiumMin);
        assertEquals(p.getString(R.string.credit_premium_minutes, "25"), text(credit(), R.id.credit_premium));
        // Redeeming the same code again shows the used message, and the server stays at 25.
        assertEquals(p.getString(R.string.promo_code_used), redeem(p, "WELCOME10"));
        assertEquals(25, server.account("mario.rossi@example.com").premiumMin);
    }

    // The invite screen (base menu's share item) shows the link the login gave this account and shares it.
    @Test
    public void inviteSharesTheAccountsLink() {
        logInThroughApp("mario.rossi@example.com", "demo1234");
        ServiceNew s = Robolectric.buildActivity(ServiceNew.class).setup().get();
        // The share item belongs to the base menu, so it is clicked on a plain ServiceNew
        // activity.
        shadowOf(s).clickMenuItem(R.id.id_item_share);
        InviteAFriend invite = start(InviteAFriend.class, shadowOf(s).getNextStartedActivity());
        String link = text(invite, R.id.invite_link);
        assertEquals("https://www.example.org/invite/86bd52ff", link);
        invite.findViewById(R.id.invite_share).performClick();
        // Sharing goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT;
        // its text is the invite message, a space, then the link.
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(invite.getString(R.string.invite_message) + " " + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
