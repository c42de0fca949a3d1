/*
 * Checks storage and screen rules on a Robolectric host: how the business store orders and splits
 * its list, the options menu gated by the stored user level, the language picked from the device
 * locale, and that a call declined on the ringing screen lands in the call log. Each test builds
 * its own store or activity on the context and the `server` that HostTestBase supplies. Stored
 * values go through the same encrypted preferences the app uses. The language test changes the JVM
 * default locale and a static field, so it restores both in a finally block.
 */
package com.client.pedius;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.PopupMenu;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BaseActivityAndStorageTest extends HostTestBase {

    /**
     * Opens the encrypted preferences through the app's own manager, so values written or read
     * here are the ones the app sees; a new manager is built on each call.
     */
    private SharedPreferences prefs() {
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    /**
     * Maps businesses to their denominations in list order, so order checks compare plain strings;
     * an empty list gives an empty list.
     */
    private static List<String> names(List<Business> list) {
        List<String> n = new ArrayList<>();
        for (Business b : list) n.add(b.getDenomination());
        return n;
    }

    // Visible businesses come first and hidden ones last (or not at all); a node without open_link gets an empty one.
    @Test
    public void businessesListOrderAndOpenLink() {
        BusinessesDbManager db = new BusinessesDbManager(context());
        // Four entries stored as H1, V1, H2, V2 mix hidden and visible; V1's only IVR node lacks
        // open_link while V2's has one, so one JSON covers both the reordering and the empty-link
        // default.
        db.setBusinessesList("{\"businesses\":["
                + "{\"id\":1,\"denomination\":\"H1\",\"visible\":false},"
                + "{\"id\":2,\"denomination\":\"V1\",\"visible\":true,\"ivr_list\":[{\"id_node\":\"1\",\"name\":\"a\"}]},"
                + "{\"id\":3,\"denomination\":\"H2\",\"visible\":false},"
                + "{\"id\":4,\"denomination\":\"V2\",\"visible\":true,\"ivr_list\":[{\"name\":\"b\",\"open_link\":{\"a\":\"http://127.0.0.1/x\"}}]}]}");
        List<Business> all = db.getBusinessesArrayList(true);
        // With true, the hidden entries follow the visible ones and each group keeps its stored
        // order: H1, V1, H2, V2 becomes V1, V2, H1, H2.
        assertEquals(List.of("V1", "V2", "H1", "H2"), names(all));
        assertEquals(List.of("V1", "V2"), names(db.getBusinessesArrayList(false)));
        assertEquals(List.of("V1", "V2"), names(db.getVisibleBusinessesArrayList()));
        assertEquals(List.of("H1", "H2"), names(db.getHiddenBusinessesArrayList()));
        // After the reorder, index 0 is V1, so this reads the node that had no open_link.
        assertEquals("", all.get(0).getIvr_list().get(0).getOpen_link().getA());
        assertEquals("http://127.0.0.1/x", all.get(1).getIvr_list().get(0).getOpen_link().getA());
        db.setBusinessesDbVersion(7);
        assertEquals(7, db.getBusinessesDbVersion());
    }

    // An unparsable stored list gives the single default entry, and no visible or hidden ones.
    @Test
    public void unparsableBusinessesList() {
        BusinessesDbManager db = new BusinessesDbManager(context());
        // The JSON stops in the middle of a value, so parsing fails.
        db.setBusinessesList("{\"businesses\":[{\"denomination\":\"A\",\"open_link\":");
        List<Business> all = db.getBusinessesArrayList(true);
        assertEquals(1, all.size());
        // The one entry has no denomination, so it is a default object and not a partly parsed A.
        assertNull(all.get(0).getDenomination());
        assertTrue(db.getVisibleBusinessesArrayList().isEmpty());
        assertTrue(db.getHiddenBusinessesArrayList().isEmpty());
    }

    // The options menu offers the call settings from user level 4 up (the level the login stores); a level not a number counts as 1.
    @Test
    public void settingsInMenuFromUserLevelFour() {
        // Setting the level on the server account before logging in brings it into the app through
        // the real login path instead of a direct preference write.
        server.account("mario.rossi@example.com").userLevel = "4";
        logInThroughApp("mario.rossi@example.com", "demo1234");
        assertNotNull(menu().findItem(R.id.id_item_option));
        // commit() makes the overwritten level readable before menu() builds a fresh activity that
        // reads it.
        prefs().edit().putString(PediusBaseActivity.PREF_USER_LEVEL, "admin").commit();
        assertNull(menu().findItem(R.id.id_item_option));
    }

    /**
     * Builds a fresh activity and runs both menu callbacks, create then prepare, on a PopupMenu's
     * empty menu, so the items reflect the level stored at that moment.
     */
    private static Menu menu() {
        EnelAlert a = Robolectric.buildActivity(EnelAlert.class).setup().get();
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    // The language follows a supported device locale, else its base language (also for a locale with no country), else
    // en_US; once chosen it stays.
    @Test
    public void languageChoice() {
        // One activity serves every case; only the default locale and the cleared static choice
        // change between them.
        LoginNew a = Robolectric.buildActivity(LoginNew.class).setup().get();
        Locale before = Locale.getDefault();
        try {
            // Each row is language, country and expected result: de_DE matches as is, fr_CH falls
            // back to fr_FR, a bare it gives it_IT, and ja_JP matches nothing and gives en_US.
            String[][] cases = {{"de", "DE", "de_DE"}, {"fr", "CH", "fr_FR"}, {"it", "", "it_IT"}, {"ja", "JP", "en_US"}};
            for (String[] c : cases) {
                // Clearing the static choice before each case lets a new choice be made; without
                // it every case would return the first answer.
                CommonUtilities.language = "";
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2], a.getLanguage());
            }
            // The choice is not cleared here, so the en_US left by the ja_JP case stays even
            // though the locale is now supported.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("en_US", a.getLanguage());
        } finally {
            Locale.setDefault(before);
            CommonUtilities.language = "";
        }
    }

    // A call declined on the ringing screen is kept as missed.
    @Test
    public void callDeclinedOnRingingScreenIsKept() {
        pointCoreAtServer();
        String callCookie = server.inviteCall("mario.rossi@example.com", "0612345", "Anna");
        prefs().edit().putBoolean("NEW_INCOMING_CALL", true).putBoolean("SHOW_SOUND_ACTIVATION", false).commit();
        // The screen receives the call as JSON in the FIELDS extra, built from the socket message
        // type and carrying the server's cookie, so the decline names this call.
        Intent i = new Intent(context(), IncomingCall.class).putExtra("FIELDS",
                new Gson().toJson(new WebSocketMessageIncomingCall(callCookie, "0612345", "Anna", "it_IT")));
        IncomingCall call = Robolectric.buildActivity(IncomingCall.class, i).setup().get();
        call.findViewById(R.id.decline_call).performClick();
        // The decline reaches the server asynchronously, so the test polls for up to 5000 ms.
        assertTrue(waitFor(() -> "rejected".equals(server.callState(callCookie)), 5000));

        List<DatabaseHelper.Call> calls = new DatabaseHelper(context()).getCalls();
        assertEquals(1, calls.size());
        // Joining name, number and state checks the single log row in one assertion.
        assertEquals("Anna 0612345 incoming_standard_missed", calls.get(0).name + " " + calls.get(0).number + " " + calls.get(0).state);
    }
}
