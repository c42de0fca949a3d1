/*
 * Tests the app's IVR screens against the test server after logging in through the app and waiting
 * for the stored business list. Each test opens a business's tree through Start_Ivr, drives
 * PediusIvr by clicking rows by name, and compares level(), the subtitle and row names joined with
 * '|'. Intents the screens start are taken from Robolectric's started-activity queues, of the
 * application or of one activity, and are checked or used to build the next screen, so each test
 * reads a queue in the order the app fills it. Prompts the app remembers are checked in the same
 * encrypted preferences the app writes.
 */
package com.client.pedius.ivr_v2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.client.pedius.R;
import com.client.pedius.StartActivity;
import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.restyle.FragmentServices;
import com.client.pedius.restyle.TacWebView;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IvrTest extends HostTestBase {
    /**
     * Set before each test; its shadow holds the activities started through the application.
     */
    private Application app;

    private SharedPreferences prefs() {
        // A new manager on each call, reading and writing the preferences the app itself uses.
        return new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences();
    }

    // The app's login asks for the business list; the IVR screens need it stored.
    @Before
    public void logInAndLoadBusinesses() {
        app = context();
        logInThroughApp("mario.rossi@example.com", "demo1234");
        // The list arrives in the background after login, hence the wait; the tests below use
        // businesses 1, 2 and 3 from these four.
        assertTrue(waitFor(() -> new BusinessesDbManager(app).getBusinessesArrayList(true).size() == 4, 10000));
        // Drops intents left from the login, so the next getNextStartedActivity returns the one a
        // test triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    private Business business(int id) {
        // Linear search by id; a missing business fails the test with its id instead of a
        // NullPointerException later.
        for (Business b : new BusinessesDbManager(app).getBusinessesArrayList(true)) if (b.getId() == id) return b;
        throw new AssertionError("no business " + id);
    }

    private PediusIvr open(int id) {
        // start_ivr starts PediusIvr through the application, so its intent is read from the
        // application's queue, not an activity's.
        new Start_Ivr(app).start_ivr(business(id));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PediusIvr.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PediusIvr.class, i).setup().get();
    }

    private static void click(PediusIvr ivr, String name) {
        ListView list = ivr.findViewById(R.id.list_ivr);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // The first row whose name matches exactly is clicked; a fresh row view from getView
            // lets the list's item listener run as for a tap, with position and id both p.
            if (((PediusIvrAdapter) list.getAdapter()).getObject(p).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String level(PediusIvr ivr) {
        ListView list = ivr.findViewById(R.id.list_ivr);
        // For business 1 at its top level this gives "Home|Accounts|Website", as asserted below.
        StringBuilder sb = new StringBuilder(((TextView) ivr.findViewById(R.id.ivr_sub_title_lable)).getText());
        for (int p = 0; p < list.getAdapter().getCount(); p++) sb.append('|').append(((PediusIvrAdapter) list.getAdapter()).getObject(p).getName());
        return sb.toString();
    }

    // Start_Ivr opens the bank's tree; children open a level, back returns; a leaf opens LeafActivity; open_link opens the link.
    @Test
    public void walksTheTree() {
        // A stored deep link, which opening the IVR must clear to "" (checked two lines down).
        prefs().edit().putString("DEEP_LINK", "https://www.service.example/service?serviceID=1").commit();
        PediusIvr ivr = open(1);
        assertEquals("", prefs().getString("DEEP_LINK", null));
        assertEquals("Demo Bank", ((TextView) ivr.findViewById(R.id.ivr_title_lable)).getText().toString());
        assertEquals("Home|Accounts|Website", level(ivr));
        click(ivr, "Accounts");
        assertEquals("Accounts|Balance|Block a card", level(ivr));
        // Back on a sub-level returns one level up and leaves the activity running.
        ivr.onBackPressed();
        assertEquals("Home|Accounts|Website", level(ivr));
        assertFalse(ivr.isFinishing());
        click(ivr, "Accounts");
        click(ivr, "Balance");
        // Leaf and link intents are started by PediusIvr itself, so they are read from its own
        // shadow.
        Intent leaf = shadowOf(ivr).getNextStartedActivity();
        assertEquals(LeafActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("Demo Bank", leaf.getStringExtra("ivr_title"));
        assertEquals("Balance", leaf.getStringExtra("ivr_sub_title"));
        assertEquals("1", leaf.getStringExtra("ivr_service_id"));
        assertEquals("1-1-1", leaf.getStringExtra("ivr_node_id"));
        assertEquals("+390600000011", leaf.getStringExtra("ivr_phone_number"));
        assertEquals("it", leaf.getStringExtra("ivr_language"));
        assertEquals("Hello, I would like to know my balance.", leaf.getStringExtra("ivr_service_first_message"));
        // Entry 5 of the opening hours is "-1", the value that checkIsOpen shows check_is_open
        // treats as closed.
        assertEquals("-1", leaf.getStringArrayExtra("ivr_open_orario")[5]);
        assertTrue(leaf.getStringExtra("ivr_fields").contains("Numero cliente"));
        ivr.onBackPressed();
        click(ivr, "Website");
        Intent link = shadowOf(ivr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/demo-bank", link.getDataString());
    }

    // A node's own wait message shows on the call screen while the call starts.
    @Test
    public void nodeWaitMessageShowsUntilTheCallStarts() {
        PediusIvr ivr = open(3);
        click(ivr, "Report a fault");
        // The leaf intent from PediusIvr builds the LeafActivity whose call button is pressed
        // next.
        LeafActivity leaf = Robolectric.buildActivity(LeafActivity.class, shadowOf(ivr).getNextStartedActivity()).setup().get();
        leaf.findViewById(R.id.leaf_call).performClick();
        Intent call = shadowOf(leaf).getNextStartedActivity();
        // Built with create() alone, so the status text is checked before the screen is started or
        // resumed.
        com.client.pedius.ChiamataSuperclass screen = Robolectric.buildActivity(com.client.pedius.ChiamataSuperclass.class, call).create().get();
        assertEquals("Connecting you to the fault line", ((TextView) screen.findViewById(R.id.chiamata_status)).getText().toString());
        screen.findViewById(R.id.chiamata_hang_up).performClick();
    }

    // Terms open TacWebView first; accepting returns 3, is stored and opens the leaf; they are not asked again.
    @Test
    public void termsAskedOnce() {
        PediusIvr ivr = open(2);
        click(ivr, "Appointments");
        Intent tac = shadowOf(ivr).getNextStartedActivity();
        assertEquals(TacWebView.class.getName(), tac.getComponent().getClassName());
        // The expected terms link is built from the server's base address, so it follows whatever
        // port the server took.
        String link = server.baseUrl() + "tac/hospital.html";
        assertEquals(link, tac.getStringExtra("TAC_LINK"));
        TacWebView web = Robolectric.buildActivity(TacWebView.class, tac).setup().get();
        web.findViewById(R.id.tac_accept).performClick();
        assertTrue(web.isFinishing());
        assertEquals(3, shadowOf(web).getResultCode());
        // The stored key joins "tac_", 2 (the id passed to open) and the link.
        assertTrue(prefs().getStringSet("TAC_KEYSET", null).contains("tac_2_" + link));
        // Delivers result 3 to PediusIvr's onActivityResult as TacWebView returning would; the two
        // activities are not linked under Robolectric.
        shadowOf(ivr).receiveResult(tac, 3, null);
        Intent leaf = shadowOf(ivr).getNextStartedActivity();
        assertEquals(LeafActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("Appointments", leaf.getStringExtra("ivr_sub_title"));
        // With the key stored, the same row goes straight to LeafActivity; no TacWebView intent
        // comes first.
        click(ivr, "Appointments");
        assertEquals(LeafActivity.class.getName(), shadowOf(ivr).getNextStartedActivity().getComponent().getClassName());
    }

    // Terms accepted after the screen was recreated still take the node; a node with children then shows them.
    @Test
    public void termsAcceptedAfterRecreateOpenTheBranch() {
        new Start_Ivr(app).start_ivr(business(1));
        Intent i = shadowOf(app).getNextStartedActivity();
        // Adds a tac link to the first node of the tree in the intent extra before PediusIvr reads
        // it; the next lines show it is the "Accounts" node.
        JsonArray nodes = JsonParser.parseString(i.getStringExtra("nodes")).getAsJsonArray();
        nodes.get(0).getAsJsonObject().addProperty("tac", server.baseUrl() + "tac/hospital.html");
        i.putExtra("nodes", nodes.toString());
        ActivityController<PediusIvr> c = Robolectric.buildActivity(PediusIvr.class, i).setup();
        click(c.get(), "Accounts");
        Intent tac = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TacWebView.class.getName(), tac.getComponent().getClassName());
        // recreate() destroys and rebuilds the activity, so the node waiting for the terms result
        // must carry over to the new instance for the result to open it.
        PediusIvr ivr = c.recreate().get();
        shadowOf(ivr).receiveResult(tac, 3, null);
        assertEquals("Accounts|Balance|Block a card", level(ivr));
        // A node with children shows its level; no activity is started.
        assertNull(shadowOf(ivr).getNextStartedActivity());
        ivr.onBackPressed();
        assertEquals("Home|Accounts|Website", level(ivr));
    }

    // A business list request that fails (the server is down) keeps the stored list.
    @Test
    public void failedBusinessesRequestKeepsTheList() {
        // Stopping the server first makes the request fail.
        server.stop();
        boolean[] done = new boolean[1];
        // The session cookie saved by the login; initList is called when the request ends, failed
        // or not, and the array lets the callback set a flag the wait can read.
        new BusinessesDbManager(app).OneTimeaskForBusinessesList(prefs().getString("COOKIE", null), new FragmentServices() {
            @Override
            public void initList() {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0], 10000));
        // Still the four businesses stored at login.
        assertEquals(4, new BusinessesDbManager(app).getBusinessesArrayList(true).size());
    }

    // An informativa node asks once; agreeing opens its children and is remembered.
    @Test
    public void informativaAskedOnce() {
        PediusIvr ivr = open(2);
        click(ivr, "Medical records");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Privacy notice", shadowOf(d).getTitle().toString());
        // While the dialog is open the level has not changed.
        assertEquals("Home|Appointments|Medical records", level(ivr));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the positive button before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Medical records|Request a copy", level(ivr));
        // The remembered answer is keyed by node name, "-", then the dialog title.
        assertTrue(prefs().getBoolean("Medical records-Privacy notice", false));
        ivr.onBackPressed();
        // Clears the recorded dialogs, so a null result below proves the second click showed none.
        ShadowDialog.reset();
        click(ivr, "Medical records");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Medical records|Request a copy", level(ivr));
    }

    // check_is_open: a schedule excluding the current hour and a holiday "-1","-1" are closed; one spanning the day is open.
    @Test
    public void checkIsOpen() {
        PediusIvr ivr = open(3);
        // Hours are read from the device clock, so the closed window is chosen around the current
        // hour: at 09 it is 13:00 to 20:00, at 15 it is 06:30 to 12:00.
        int hh = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String o = hh < 12 ? "13:00" : "06:30", c = hh < 12 ? "20:00" : "12:00";
        // All seven entries are equal, so the result does not depend on which entry the method
        // takes for today.
        assertFalse(ivr.check_is_open(new String[]{o, o, o, o, o, o, o}, new String[]{c, c, c, c, c, c, c}));
        String[] h = {"-1", "-1", "-1", "-1", "-1", "-1", "-1"};
        assertFalse(ivr.check_is_open(h, h));
        String[] all = {"00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00"};
        String[] end = {"24:00", "24:00", "24:00", "24:00", "24:00", "24:00", "24:00"};
        // 00:00 to 24:00 covers every hour of the day.
        assertTrue(ivr.check_is_open(all, end));
    }

    // With a session, a /service?serviceID link opens that business's IVR; another path opens nothing.
    @Test
    public void deepLinkOpensService() {
        // The session from the login in setup lets StartActivity act on the link at once.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.service.example/service?serviceID=2"))).setup();
        Intent[] found = new Intent[1];
        // Each pass takes one started intent and keeps it only if it opens PediusIvr, giving up
        // after 5 s.
        assertTrue(waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(PediusIvr.class.getName())) found[0] = i;
            return found[0] != null;
        }, 5000));
        assertEquals("2", found[0].getStringExtra("ivr_service_id"));
        assertEquals("City Hospital", found[0].getStringExtra("ivr_title"));
        assertEquals("", prefs().getString("DEEP_LINK", null));

        String other = "https://www.service.example/promo?serviceID=2";
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(other))).setup();
        // A condition that never holds just runs the main looper for about a second, letting any
        // background start finish.
        waitFor(() -> false, 1000);
        // Drains every intent started meanwhile; none may open PediusIvr.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(PediusIvr.class.getName()));
        }
        // A link with another path is kept in DEEP_LINK unchanged.
        assertEquals(other, prefs().getString("DEEP_LINK", null));
    }
}
