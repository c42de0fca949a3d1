/*
 * Runs the contacts-sharing flow end to end under Robolectric: a fake contacts provider serves
 * three phone rows, setup logs in through the app's email screen against the test server from
 * HostTestBase, and each test fires a GET_CONTACTS push into the messaging service. Without a
 * remembered choice the push opens SendContactsToWebClientActivity, whose yes and no buttons
 * upload or deny; with one, the push uploads directly. Assertions read the encrypted shared
 * preferences, files under the app's files directory and what the server recorded per account
 * email. The login must finish before any push, since the server's records are looked up by MARIO.
 */
package core.pedius.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.client.pedius.LoginEmail;
import com.client.pedius.R;
import com.client.pedius.StartActivity;
import com.client.pedius.fcm.MyFirebaseMessagingService;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendContactsTest extends HostTestBase {

    private static final String MARIO = "mario.rossi@example.com";

    /** The phone's contacts: rows of contact id, name, number, photo. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test setup share the
         * same rows; setup clears them so rows never carry over between tests.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * Column order of every row; query maps each requested projection column to its index
         * here, so only these four columns can be requested.
         */
        private static final List<String> COLS = Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI);

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                Object[] out = new Object[projection.length];
                // For example, projection [DISPLAY_NAME, NUMBER] turns the first row into {"Anna
                // Bianchi", "+39 333 111 2222"}; selection, arguments and sort order are ignored,
                // so every row comes back in insertion order.
                for (int i = 0; i < out.length; i++) out[i] = r[COLS.indexOf(projection[i])];
                c.addRow(out);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    @Before
    public void loginWithContacts() {
        PhoneContacts.rows.clear();
        // Two rows share contact id 1, so the app has to merge them: the yes test expects the name
        // once in the JSON but both numbers.
        PhoneContacts.rows.add(new Object[]{"1", "Anna Bianchi", "+39 333 111 2222", null});
        PhoneContacts.rows.add(new Object[]{"1", "Anna Bianchi", "02 555 0100", null});
        PhoneContacts.rows.add(new Object[]{"2", "Bruno Neri", "+44 20 7946 0000", null});
        // Registered under the contacts authority so the app's Phone queries reach this provider.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        Robolectric.buildActivity(StartActivity.class).setup();
        pointCoreAtServer();
        LoginEmail le = Robolectric.buildActivity(LoginEmail.class).setup().get();
        ((EditText) le.findViewById(R.id.login_email_field)).setText(MARIO);
        ((EditText) le.findViewById(R.id.login_password_field)).setText("demo1234");
        le.findViewById(R.id.login_email_button).performClick();
        // Login finishes asynchronously; a non-empty COOKIE in the encrypted preferences marks it
        // done, within 15 seconds.
        assertTrue(waitFor(() -> !prefs().getString("COOKIE", "").isEmpty(), 15000));
        // Drops the activities the login started, so getNextStartedActivity in openScreen sees
        // only the one the push starts.
        shadowOf(context()).clearNextStartedActivities();
    }

    private void push() {
        // The data entry type GET_CONTACTS selects the contacts flow; setupService builds the
        // service so onMessageReceived runs directly, with no FCM delivery.
        RemoteMessage m = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Collections.singletonMap("type", "GET_CONTACTS")).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(m);
    }

    private SendContactsToWebClientActivity openScreen() {
        push();
        Intent i = shadowOf(context()).getNextStartedActivity();
        // Without a remembered choice the push must start the consent screen; its intent is reused
        // so the activity gets whatever extras the service put on it.
        assertEquals(SendContactsToWebClientActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SendContactsToWebClientActivity.class, i).setup().get();
    }

    // Yes: contacts written, zipped, uploaded with progress to 100, success shown, choice remembered.
    @Test
    public void yesUploadsTheContacts() throws Exception {
        SendContactsToWebClientActivity a = openScreen();
        // Ticking the remember box before yes is what makes REMEMBER_CHOICE end up true.
        a.findViewById(R.id.check_remeber_phone).performClick();
        a.findViewById(R.id.button_yes).performClick();
        // Right after the click the progress dialog is the latest dialog; the wait ends when a
        // different alert, the completion message, appears.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 15000));
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.sync_contact_compleate_success),
                ((TextView) end.findViewById(android.R.id.message)).getText().toString());
        assertEquals(100, progress.getProgress());

        String json = new String(Files.readAllBytes(new File(a.getFilesDir(), "pedius/contacts/ContactList.json").toPath()));
        // Numbers are expected with spaces removed, e.g. "+39 333 111 2222" as "+393331112222";
        // the JSON is the failure message.
        assertTrue(json, json.contains("Anna Bianchi") && json.contains("+393331112222") && json.contains("025550100")
                && json.contains("+442079460000"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: the two id 1 rows must give one entry.
        assertEquals(1, json.split("Anna Bianchi", -1).length - 1);
        File zip = new File(a.getFilesDir(), "pedius/contacts.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // The zip must hold ContactList.json with exactly the written bytes.
            assertEquals(json, new String(z.getInputStream(z.getEntry("ContactList.json")).readAllBytes()));
        }
        // The server records the uploaded size per email, which must equal the zip file's length.
        assertEquals(Integer.valueOf((int) zip.length()), server.uploadedContacts().get(MARIO));
        assertTrue(prefs().getBoolean(SendContactsToWebClientActivity.REMEMBER_CHOICE, false));
        // Default true, so this passes only if the flag was written as false after the upload.
        assertFalse(prefs().getBoolean("load_contact_is_running", true));
    }

    // No: the denial reaches the service and the screen closes.
    @Test
    public void noSendsTheDenial() {
        SendContactsToWebClientActivity a = openScreen();
        a.findViewById(R.id.button_no).performClick();
        // No closes the screen at once, while the denial is sent asynchronously and so is waited
        // for.
        assertTrue(a.isFinishing());
        assertTrue(waitFor(() -> server.deniedRequests().contains(MARIO), 10000));
        assertTrue(server.uploadedContacts().isEmpty());
        // Default true, so the unticked box must have stored false.
        assertFalse(prefs().getBoolean(SendContactsToWebClientActivity.REMEMBER_CHOICE, true));
    }

    // Remembered choice: the push uploads without the screen, unless a load is already running.
    @Test
    public void rememberedChoiceUploadsUnlessRunning() {
        prefs().edit().putBoolean(SendContactsToWebClientActivity.REMEMBER_CHOICE, true)
                .putBoolean("load_contact_is_running", true).commit();
        push();
        // A condition that is never true makes waitFor just wait 1.5 seconds, giving any upload
        // time to reach the server; its result is ignored.
        waitFor(() -> false, 1500);
        assertTrue(server.uploadedContacts().isEmpty());
        // The running flag suppresses the whole flow: neither an upload nor the consent screen.
        assertNull(shadowOf(context()).getNextStartedActivity());

        prefs().edit().putBoolean("load_contact_is_running", false).commit();
        push();
        // With the flag cleared the same push uploads with no screen, since the choice is
        // remembered.
        assertTrue(waitFor(() -> server.uploadedContacts().containsKey(MARIO), 15000));
        assertNull(shadowOf(context()).getNextStartedActivity());
        // The flag is set back to false once the upload ends.
        assertTrue(waitFor(() -> !prefs().getBoolean("load_contact_is_running", true), 5000));
    }
}
