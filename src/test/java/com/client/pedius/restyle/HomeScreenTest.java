/*
 * Exercises the home screen after a login through the app: its pager tabs (recents, contacts,
 * services), the navigation drawer, the dial pad, the privacy-policy prompt and the logout paths.
 * A fake contacts provider over an in-memory SQLite table stands in for the phone's contacts. It
 * counts queries and the cursors open at once, so a test can check that loads don't overlap. setUp
 * resets the home screen's static contact state and seeds two contacts, one of them with three
 * numbers in different formats. Most tests open the screen, wait for posted work, clear queued
 * intents, trigger a view, then read the next started intent, dialog, toast or fragment.
 */
package com.client.pedius.restyle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.client.pedius.R;
import com.client.pedius.ServiceNew;
import com.client.pedius.StartActivity;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.ivr_v2.PediusIvr;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends HostTestBase {
    private Application app;
    private Contacts contacts;

    /** The phone's contacts; counts the cursors open at once, each step of one taking stepMs. */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate. Its single table p uses the column names the app's contact queries
         * ask for, with data1 holding the number.
         */
        SQLiteDatabase db;
        /**
         * Delay before each row step, zero unless a test sets it; a longer delay keeps a load's
         * cursor open long enough for an overlapping load to show in the counters.
         */
        long stepMs;
        /**
         * queries counts query calls, open counts cursors not yet closed, and mostOpen keeps the
         * highest open value seen.
         */
        final AtomicInteger queries = new AtomicInteger(), open = new AtomicInteger(), mostOpen = new AtomicInteger();

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns have no declared types, so SQLite keeps each value as inserted,
            // including null names.
            db.execSQL("CREATE TABLE p(contact_id, display_name, data1, photo_uri)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            queries.incrementAndGet();
            // Counts the new cursor before taking the maximum; two overlapping queries, for
            // example, give open 2 and mostOpen 2.
            mostOpen.accumulateAndGet(open.incrementAndGet(), Math::max);
            return new CursorWrapper(db.query("p", p, s, a, null, null, o)) {
                boolean closed;
                @Override public boolean moveToNext() {
                    // An interrupted sleep ends iteration as if the cursor were exhausted.
                    try { Thread.sleep(stepMs); } catch (InterruptedException e) { return false; }
                    return super.moveToNext();
                }
                @Override public void close() {
                    // The flag keeps a repeated close from decrementing open twice.
                    if (!closed) open.decrementAndGet();
                    closed = true;
                    super.close();
                }
            };
        }
        /**
         * Ignores the Uri, so every insert lands in the same table.
         */
        @Override public Uri insert(Uri u, ContentValues v) { db.insert("p", null, v); return u; }
        @Override public String getType(Uri u) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = context();
        // These static fields outlive a single test in the same JVM, so they are reset before each
        // one.
        ChooseContactRestyle.spinnerPosition = -1;
        ChooseContactRestyle.selectUsers = null;
        // Registers the fake under the contacts authority, so the app's resolver queries reach it.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // One contact with one formatted number, and a second with three rows; the second's first
        // and third rows are the same number written differently.
        addContact("1", "Zoe Neri", "+44 (20) 7946-0000");
        addContact("2", "anna Bianchi", "+39 333 111 2222");
        addContact("2", "anna Bianchi", "02-555 12");
        addContact("2", "anna Bianchi", "+393331112222");
    }

    private void addContact(String id, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("display_name", name);
        v.put("data1", number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    private SharedPreferencesManagerImpl prefsMgr() {
        return new SharedPreferencesManagerImpl(app);
    }

    private void grantContacts() {
        // Grants contacts together with storage and notification permissions on the application
        // shadow; tests that skip this see the no-permission state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    private Intent login() {
        return logInThroughApp("mario.rossi@example.com", "demo1234");
    }

    private ChooseContactRestyle open(Intent i) {
        ChooseContactRestyle home = Robolectric.buildActivity(ChooseContactRestyle.class, i).setup().get();
        // The condition never holds, so this acts as a 300 ms wait for startup work; the false
        // result is ignored.
        waitFor(() -> false, 300);
        // Drops intents queued during startup, so the next getNextStartedActivity returns only
        // what the test's own action started.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    private void click(View v) {
        v.performClick();
        waitFor(() -> true, 0);
    }

    private void untutored() {
        // Clears the tutorial-done flag, so the next contact or call action shows the tutorial
        // before the details.
        prefsMgr().getEncryptedSharedPreferences().edit().putBoolean(ChooseContactRestyle.LOGGED_TUTORIAL_DONE, false).commit();
    }

    private RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.contacts_list);
    }

    private View row(RecyclerView rv, int pos) {
        // A RecyclerView creates view holders only after measure and layout; 1000 by 2000 is
        // enough room for the few rows these tests hold.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String text(RecyclerView rv, int pos, int id) {
        return text(row(rv, pos).findViewById(id));
    }

    @Test
    public void opensOnContactsOrOnRecentsFromMissedCallNotification() {
        Intent i = login();
        // The pager opens on page 1, contacts; with the missed-call extra it opens on page 0,
        // recents.
        assertEquals(1, ((ViewPager) open(i).findViewById(R.id.pager)).getCurrentItem());
        i.putExtra("from_missed_call_notification", true);
        assertEquals(0, ((ViewPager) open(i).findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        ChooseContactRestyle home = open(login());
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        Class<?>[] screens = {AccountMenuActivity.class, CallSettingsMenuActivity.class, CreditActivityNew.class, PromoCodeActivity.class};
        Activity[] shown = new Activity[4];
        // Six drawer rows. Rows 0 to 3 open the screens listed above, row 4 composes a mail to the
        // info address, and row 5 opens the privacy page.
        for (int pos = 0; pos < 6; pos++) {
            drawer.performItemClick(drawer.getChildAt(pos), pos, pos);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (pos < 4) {
                assertEquals(screens[pos].getName(), next.getComponent().getClassName());
                // Each started screen is built so that its content can be checked after the loop.
                shown[pos] = (Activity) Robolectric.buildActivity((Class) screens[pos], next).setup().get();
            } else if (pos == 4) {
                assertEquals(Intent.ACTION_SENDTO, next.getAction());
                assertEquals("mailto:" + home.getString(R.string.info_email), next.getDataString());
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertTrue(next.getDataString().contains("privacy_"));
            }
        }
        ListView rows = shown[0].findViewById(R.id.account_items);
        // Account rows appear only after the service answers, so the count is polled.
        assertTrue(waitFor(() -> rows.getCount() > 0, 10000));
        assertEquals("Mario Rossi", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.submenu_value)));
        assertTrue(((RadioButton) shown[1].findViewById(R.id.call_settings_text)).isChecked());
        // The credit screen shows 30 free minutes for this account once loaded.
        assertTrue(waitFor(() -> text(shown[2].findViewById(R.id.credit_free)).equals(app.getString(R.string.credit_free_minutes, "30")), 10000));
        // Redeeming with the field empty shows the empty-code message right after the click.
        click(shown[3].findViewById(R.id.promo_code_redeem));
        assertEquals(app.getString(R.string.promo_code_empty), text(shown[3].findViewById(R.id.promo_code_result)));
    }

    /** Logs in luca (new policy not accepted): the home screen opens the policy terms; accepts them or goes back. */
    private ChooseContactRestyle answerPrivacyPolicy(Intent login, boolean accept) {
        ChooseContactRestyle home = Robolectric.buildActivity(ChooseContactRestyle.class, login).setup().get();
        // The home screen starts the terms screen for a result; the test builds that screen from
        // the same intent.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TacWebView.class.getName(), asked.intent.getComponent().getClassName());
        // Clears queued intents, so on the decline path the StartActivity intent is the next one
        // read.
        shadowOf(app).clearNextStartedActivities();
        TacWebView terms = Robolectric.buildActivity(TacWebView.class, asked.intent).setup().get();
        if (accept) terms.findViewById(R.id.tac_accept).performClick(); else terms.onBackPressed();
        // Hands the terms screen's result code back to the home screen by hand, since the two
        // activities are built separately here.
        shadowOf(home).receiveResult(asked.intent, shadowOf(terms).getResultCode(), null);
        return home;
    }

    // A new privacy policy is asked at home: declining logs out to StartActivity (the remembered login revoked), accepting is recorded on the server.
    @Test
    public void privacyPolicyAskedAtHomeDeclinedOrAccepted() {
        Intent login = logInThroughApp("luca.verdi@example.com", "verdi2024");
        // Read before declining, so the test can later check that the server no longer accepts
        // this refresh token.
        String token = prefsMgr().getEncryptedSharedPreferences().getString("s_refreshToken", "");
        ChooseContactRestyle home = answerPrivacyPolicy(login, false);
        assertTrue(home.isFinishing());
        assertEquals("none", prefsMgr().getEncryptedSharedPreferences().getString("s_typelogin", ""));
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.account("luca.verdi@example.com").privacyAccepted);
        // The token is revoked in the background, so its validity is polled for up to 5 seconds.
        assertTrue(waitFor(() -> !server.isRefreshTokenValid(token), 5000));
        // Logging in again asks once more, and accepting this time is recorded on the server.
        answerPrivacyPolicy(logInThroughApp("luca.verdi@example.com", "verdi2024"), true);
        assertTrue(waitFor(() -> server.account("luca.verdi@example.com").privacyAccepted, 10000));
    }

    // A contact without a name sorts first and is listed as well as those after it.
    @Test
    public void contactsLoadMergedFilterAndOpenDetails() {
        grantContacts();
        // A contact with no name and a spaced number; it is expected first in the list.
        addContact("3", null, "06 1234");
        ChooseContactRestyle home = open(login());
        untutored();
        RecyclerView rv = list(home.fragmentContacts);
        assertTrue(waitFor(() -> rv.getAdapter() != null, 5000));
        // Three entries, because the second seeded contact's three rows become one entry.
        assertEquals(3, rv.getAdapter().getItemCount());
        // Spaces are removed, so 06 1234 becomes 061234.
        assertEquals(Arrays.asList("061234"), ChooseContactRestyle.getListOfContacts().get(0).getPhone());
        SelectUser anna = ChooseContactRestyle.getListOfContacts().get(1);
        assertEquals("anna Bianchi", anna.getName());
        // Spaces, brackets and dashes are dropped: +39 333 111 2222 and +393331112222 become the
        // same number and are kept once, while 02-555 12 becomes 0255512.
        assertEquals(Arrays.asList("+393331112222", "0255512"), anna.getPhone());
        // +44 (20) 7946-0000 loses its brackets, spaces and dash and becomes +442079460000.
        assertEquals("+442079460000", ChooseContactRestyle.getListOfContacts().get(2).getPhone().get(0));

        // A lower-case query still matches the capitalised name, leaving one row.
        home.onQueryTextChange("zoe");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Zoe Neri", text(rv, 0, R.id.row_user_name));
        // A query with no match shows the empty-list message.
        home.onQueryTextChange("nobody");
        assertEquals(View.VISIBLE, home.fragmentContacts.getMessageNoRecent().getVisibility());
        // The empty query restores the full list before the row click below.
        home.onQueryTextChange("");

        // A contact with two numbers opens a chooser with one entry per number; index 1 picks
        // 0255512.
        row(rv, 1).performClick();
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        waitFor(() -> false, 100);
        // The tutorial isn't done, so the tutorial fragment comes first under txn_tag; its
        // continue button then opens the details under the dialog tag.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("txn_tag") instanceof FragmentTutorial);
        home.getSupportFragmentManager().findFragmentByTag("txn_tag").getView().findViewById(R.id.tutorial_continue).performClick();
        waitFor(() -> false, 100);
        FragmentContactDetails details = (FragmentContactDetails) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("0255512", ((TextView) details.getView().findViewById(R.id.details_number)).getText().toString());
    }

    // Home opened again after a contact was added: the reload reads the contacts after the first load, not alongside it.
    @Test
    public void contactsReloadAfterAddingWaitsForTheFirstLoad() {
        grantContacts();
        Intent i = login();
        // Setting this flag before opening makes the home screen read the contacts a second time.
        prefsMgr().getEncryptedSharedPreferences().edit().putBoolean("ADD_NEW_CONTACT", true).commit();
        // 100 ms per row step keeps each cursor open long enough that a reload running alongside
        // the first load would raise mostOpen to 2.
        contacts.stepMs = 100;
        ChooseContactRestyle home = open(i);
        // Two queries with no cursor left open means both loads ended; a mostOpen of 1 shows they
        // never ran at the same time.
        assertTrue(waitFor(() -> contacts.queries.get() == 2 && contacts.open.get() == 0, 5000));
        assertEquals(1, contacts.mostOpen.get());
        assertTrue(waitFor(() -> list(home.fragmentContacts).getAdapter() != null, 5000));
        // Two entries from the seeded rows, with the three rows of the second contact still merged
        // into one.
        assertEquals(2, list(home.fragmentContacts).getAdapter().getItemCount());
    }

    @Test
    public void voiceCallFromOneNumberContactStartsOnceMicrophoneIsAllowed() {
        grantContacts();
        ChooseContactRestyle home = open(login());
        RecyclerView rv = list(home.fragmentContacts);
        assertTrue(waitFor(() -> rv.getAdapter() != null, 5000));
        // Without the nameless contact, row 1 is the contact with a single number, so its details
        // open straight away with no chooser.
        row(rv, 1).performClick();
        waitFor(() -> false, 100);
        FragmentContactDetails details = (FragmentContactDetails) home.getSupportFragmentManager().findFragmentByTag("txn_tag");
        details.getView().findViewById(R.id.details_voice_call).performClick();
        // The voice call first asks for the microphone, and no call screen starts until the grant
        // result arrives.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the granted result by hand resumes the call, which starts the call screen
        // with the number and the VOICE flag.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(com.client.pedius.ChiamataSuperclass.class.getName(), call.getComponent().getClassName());
        assertEquals("+442079460000", call.getStringExtra("contact_number"));
        assertTrue(call.getBooleanExtra("VOICE", false));
    }

    @Test
    public void contactsWithoutPermissionShowMessageAndButton() {
        // No contacts permission is granted here, so the contacts tab shows the explanation and a
        // button to ask for it.
        ChooseContactRestyle home = open(login());
        FragmentContacts f = home.fragmentContacts;
        assertEquals(View.VISIBLE, f.getMessageNoRecent().getVisibility());
        assertEquals(home.getString(R.string.explanation_request_contacts_permission), f.getMessageNoRecent().getText().toString());
        assertEquals(View.VISIBLE, f.getPermission_button().getVisibility());
    }

    private ChooseContactRestyle.NumericKeypadFragment keypad(ChooseContactRestyle home) {
        // The call button container opens the keypad fragment under txn_tag after a short wait.
        home.findViewById(R.id.containerButtonToCall).performClick();
        waitFor(() -> false, 100);
        return (ChooseContactRestyle.NumericKeypadFragment) home.getSupportFragmentManager().findFragmentByTag("txn_tag");
    }

    private void press(ChooseContactRestyle.NumericKeypadFragment k, int... ids) {
        for (int id : ids) k.getView().findViewById(id).performClick();
    }

    @Test
    public void dialPadEditsAtCursorAndStripsPrefix() {
        ChooseContactRestyle home = open(login());
        // No stored user data: the keypad opens on the default country.
        prefsMgr().getEncryptedSharedPreferences().edit().putString(AccountMenuActivity.LOGGED_USER_DATA_PREF, "").commit();
        ChooseContactRestyle.NumericKeypadFragment k = keypad(home);
        assertEquals("+39", k.prefix.getText().toString());
        EditText number = k.numberTextView;
        press(k, R.id.one, R.id.two, R.id.three, R.id.four);
        // With the cursor after "12", typing 9 inserts at the cursor, giving 12934 with the cursor
        // at 3.
        number.setSelection(2);
        press(k, R.id.nine);
        assertEquals("12934", number.getText().toString());
        assertEquals(3, number.getSelectionStart());
        number.setSelection(2);
        // Delete removes the character before the cursor: at position 2 in 12934 it drops the 2,
        // leaving 1934 with the cursor at 1.
        press(k, R.id.buttonDelete);
        assertEquals("1934", number.getText().toString());
        assertEquals(1, number.getSelectionStart());
        number.setSelection(0);
        // With the cursor at the start, delete is expected to leave the field empty.
        press(k, R.id.buttonDelete);
        assertEquals("", number.getText().toString());

        number.setText("");
        // A leading 00 followed by 44 is taken as an international prefix, so the prefix becomes
        // +44 and only 7 stays in the number.
        press(k, R.id.zero, R.id.zero, R.id.four, R.id.four, R.id.seven);
        assertEquals("7", number.getText().toString());
        assertEquals("+44", k.prefix.getText().toString());
    }

    @Test
    public void dialPadNamesContactsRefusesShortNumbersAndShowsTutorialThenDetails() {
        grantContacts();
        ChooseContactRestyle home = open(login());
        untutored();
        // The keypad can name a number only after the contacts have loaded.
        assertTrue(waitFor(() -> ChooseContactRestyle.getListOfContacts() != null, 5000));
        ChooseContactRestyle.NumericKeypadFragment k = keypad(home);
        // Under the +39 prefix, these digits match the stored +393331112222, so the keypad shows
        // that contact's name.
        k.numberTextView.setText("3331112222");
        assertEquals("anna Bianchi", k.nameOfContact.getText().toString());

        // A two-digit number is refused with a toast instead of a call.
        k.numberTextView.setText("12");
        press(k, R.id.buttonCall);
        assertEquals(home.getString(R.string.call_invalid_number), ShadowToast.getTextOfLatestToast());

        k.numberTextView.setText("3331112222");
        // The first valid call shows the tutorial under the dialog tag; pressing call again opens
        // the contact's details there.
        press(k, R.id.buttonCall);
        waitFor(() -> false, 100);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FragmentTutorial);
        press(k, R.id.buttonCall);
        waitFor(() -> false, 100);
        FragmentContactDetails details = (FragmentContactDetails) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("anna Bianchi", ((TextView) details.getView().findViewById(R.id.details_name)).getText().toString());
    }

    @Test
    public void dialPadBusinessNumberOpensServiceDialog() {
        ChooseContactRestyle home = open(login());
        ChooseContactRestyle.NumericKeypadFragment k = keypad(home);
        // The server lists this number as a service, so calling it raises a dialog offering the
        // service; confirming opens PediusIvr with the service's title.
        k.numberTextView.setText("0600000001");
        press(k, R.id.buttonCall);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.startcall_service_free_number), shadowOf(d).getMessage().toString());
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PediusIvr.class.getName(), next.getComponent().getClassName());
        assertEquals("Demo Bank", next.getStringExtra("ivr_title"));
    }

    @Test
    public void recentsListRecordedCalls() {
        Intent i = login();
        // Two calls are stored in the local database before the screen opens; the later, missed
        // one has no name, is listed first and shows its number.
        new DatabaseHelper(app).AddCall("+390611111", "Carla Rossi", "outgoing");
        new DatabaseHelper(app).AddCall("+390622222", "", "missed");
        ChooseContactRestyle home = open(i.putExtra("from_missed_call_notification", true));
        RecyclerView rv = list(home.fragmentRecents);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("+390622222", text(rv, 0, R.id.row_user_name));
        assertEquals("Carla Rossi", text(rv, 1, R.id.row_user_name));
    }

    @Test
    public void servicesTabListsVisibleBusinessesAndOpensOne() {
        ChooseContactRestyle home = open(login());
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> false, 300);
        RecyclerView rv = list(home.fragmentServices);
        // The list fills asynchronously, so its count is polled until the three expected services
        // appear.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 3, 5000));
        assertEquals("Demo Bank", text(rv, 0, R.id.row_user_name));
        row(rv, 0).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PediusIvr.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void baseMenuLogoutWithoutRememberClearsCredentials() {
        login();
        // The login through the app records the normal login type, which logout below replaces.
        assertEquals("normal", prefsMgr().getEncryptedSharedPreferences().getString("s_typelogin", ""));
        ServiceNew s = Robolectric.buildActivity(ServiceNew.class).setup().get();
        shadowOf(s).clickMenuItem(R.id.id_item_logout);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.checkbox)).setChecked(false);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        android.content.SharedPreferences p = prefsMgr().getEncryptedSharedPreferences();
        assertFalse(p.getBoolean("s_remeber", true));
        assertNull(p.getString("s_username", null));
        assertEquals("none", p.getString("s_typelogin", ""));
        assertTrue(s.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        ChooseContactRestyle home = open(login());
        // Back only asks: the quit dialog carries the quit message as its title, and the screen
        // stays open until the positive button is pressed.
        home.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.home_quit_message), shadowOf(d).getTitle().toString());
        assertFalse(home.isFinishing());
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(home.isFinishing());
    }
}
