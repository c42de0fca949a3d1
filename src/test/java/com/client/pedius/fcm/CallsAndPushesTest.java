/*
 * Tests incoming calls and push messages for a logged-in session: ringing and missed-call
 * notifications, the ringing and in-call screens, the decline service, alert pushes, calls fetched
 * when home opens, and an outgoing call to a saved contact. Each test logs in afresh with the
 * sound prompt off and CLEAR_INCOMING_CALL on, and nulls the static instance fields of the two
 * notification classes so nothing carries over from an earlier test. push() passes a data map to a
 * newly created messaging service and idles the main looper, so notifications are posted before
 * the assertions. invite() registers the call on the server before pushing it, so its cookie is
 * one the server knows.
 */
package com.client.pedius.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.client.pedius.ChiamataSuperclass;
import com.client.pedius.EnelAlert;
import com.client.pedius.IncomingCall;
import com.client.pedius.IncomingCallActivity;
import com.client.pedius.IncomingCallNew;
import com.client.pedius.R;
import com.client.pedius.host.HostTestBase;
import com.client.pedius.incomingcall.LightVibrationSoundAlert;
import com.client.pedius.restyle.ChooseContactRestyle;
import com.client.pedius.restyle.ContactAdder;
import com.client.pedius.restyle.FragmentRecents;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.firebase.messaging.RemoteMessage;

import core.pedius.contacts.ContactsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CallsAndPushesTest extends HostTestBase {
    /**
     * The account every call targets; it is also the one logged in before each test.
     */
    private static final String USER = "mario.rossi@example.com";
    private ShadowNotificationManager notifications;
    /**
     * Home intent from the login, reused to open home with the same session.
     */
    private Intent homeIntent;

    @Before
    public void signIn() throws Exception {
        // Both notification classes keep a static instance field; nulling it by reflection keeps
        // one test's notifier from reaching the next.
        for (Class<?> c : new Class<?>[]{RingingNotification.class, EnelNotification.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        homeIntent = logInThroughApp(USER, "demo1234");
        new SharedPreferencesManagerImpl(context()).getEncryptedSharedPreferences().edit()
                .putBoolean("SHOW_SOUND_ACTIVATION", false).putBoolean("CLEAR_INCOMING_CALL", true).commit();
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Gives each name a fixed number, so repeated calls from one name carry the same number;
     * Math.abs keeps a minus sign out.
     */
    private static String phone(String name) {
        return "06" + Math.abs(name.hashCode());
    }

    private void push(String type, String cookie, String name, long time) {
        push(type, cookie, name, phone(name), time);
    }

    /**
     * The cookie is left out when null, as for end and alert pushes; time is milliseconds as text,
     * and title and message are what the alert screen shows.
     */
    private void push(String type, String cookie, String name, String phone, long time) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        if (cookie != null) data.put("cookie", cookie);
        data.put("phone_number", phone);
        data.put("name_contact", name);
        data.put("time", Long.toString(time));
        data.put("language", "it");
        data.put("title", "Power cut");
        data.put("message", "Back at 18:00");
        // Each message goes to a new service instance.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String invite(String name) {
        // The call is created on the server before the push, so the app's accept or decline finds
        // it.
        String cookie = server.inviteCall(USER, phone(name), name);
        push("incoming_call_invite", cookie, name, System.currentTimeMillis());
        return cookie;
    }

    /**
     * On each poll, for up to 5 s, drains the app's started queue, keeping the last intent of the
     * wanted class and dropping the others; the type name labels a timeout.
     */
    private Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        assertTrue(type.getName(), waitFor(() -> {
            for (Intent i; (i = shadowOf((android.app.Application) context()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        }, 5000));
        return found[0];
    }

    /**
     * getCalls lists the newest call first, as the Bruno-then-Anna check shows, so this is the
     * last call logged.
     */
    private String lastCallState() {
        return new DatabaseHelper(context()).getCalls().get(0).state;
    }

    /** Home comes back to the front: the names its recents tab lists. */
    private List<String> recents(ActivityController<ChooseContactRestyle> home) {
        home.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView recents = null;
        for (Fragment f : home.get().getSupportFragmentManager().getFragments())
            if (f instanceof FragmentRecents) recents = f.getView().findViewById(R.id.contacts_list);
        // Rows exist only after measure and layout; 480 by 800 leaves room for the few rows these
        // tests expect.
        recents.measure(0, 0);
        recents.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recents.getChildCount(); i++)
            names.add(((TextView) recents.getChildAt(i).findViewById(R.id.row_user_name)).getText().toString());
        return names;
    }

    private Intent action(int index) {
        // Reads the intent behind an action of ringing notification 1: index 0 is Accept and 1 is
        // Decline, as the first test checks.
        return shadowOf(notifications.getNotification(1).actions[index].actionIntent).getSavedIntent();
    }

    /** The ringing screen as the ringing notification opens it. */
    private ActivityController<IncomingCallNew> ringingScreen() {
        return Robolectric.buildActivity(IncomingCallNew.class, shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent());
    }

    /** The channel a notification is posted on; Android 8 and later drop one whose channel does not exist. */
    private NotificationChannel channel(Notification n) {
        return n.getChannelId() == null ? null : ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
    }

    /**
     * Reads the singleton's private vibrator field; a non-null value is taken to mean the ringing
     * alert is on.
     */
    private boolean alertRinging() throws Exception {
        java.lang.reflect.Field f = LightVibrationSoundAlert.class.getDeclaredField("vibrator");
        f.setAccessible(true);
        return f.get(LightVibrationSoundAlert.getInstance(context())) != null;
    }

    @Test
    public void freshInvitePostsRingingWithAcceptAndDeclineAndStaleInvitePostsNothing() {
        // An invite timed 121 s in the past is stale and posts no ringing notification; the fresh
        // invite that follows does.
        push("incoming_call_invite", server.inviteCall(USER, "0611", "Old"), "Old", System.currentTimeMillis() - 121000);
        assertNull(notifications.getNotification(1));
        invite("Luigi");
        Notification n = notifications.getNotification(1);
        assertEquals("Luigi", shadowOf(n).getContentText());
        assertEquals(2, n.actions.length);
        assertEquals("Accept", n.actions[0].title.toString());
        assertEquals("Decline", n.actions[1].title.toString());
        // A withheld number names no contact: the caller keeps the name the push gives.
        ContactsManager.writeContactListSh(context(), "[{\"name\":\"Gina\",\"phone\":[\"0698765\"]}]");
        push("incoming_call_invite", server.inviteCall(USER, "", "Rita"), "Rita", "", System.currentTimeMillis());
        assertEquals("Rita", shadowOf(notifications.getNotification(1)).getContentText());
    }

    // Leaving the ringing screen moves the call into a notice whose accept and decline work; coming back to the screen ends that notice and its alert.
    @Test
    public void ringingScreenLeftPostsWorkingCallNoticeThatEndsWhenScreenReturns() throws Exception {
        invite("Luigi");
        ActivityController<IncomingCallNew> screen = ringingScreen().setup();
        // Pausing and stopping is how the screen is left; the notice is posted under id 1002.
        screen.pause().stop();
        Notification left = notifications.getNotification(1002);
        assertNotNull(channel(left));
        assertEquals(2, left.actions.length);
        // Neither pending intent was cancelled, so both actions can still fire.
        for (Notification.Action a : left.actions) assertFalse(shadowOf(a.actionIntent).isCanceled());
        assertTrue(alertRinging());
        // Bringing the screen back must cancel notice 1002 and stop the alert.
        screen.restart().resume();
        assertNull(notifications.getNotification(1002));
        assertFalse(alertRinging());
    }

    // close() for a new call after an earlier screen ended closes the new screen and notes its call as missed.
    @Test
    public void closeAfterEarlierScreenEndedClosesNewRingingScreen() {
        invite("Anna");
        ActivityController<IncomingCallNew> first = ringingScreen().setup();
        // The first screen is declined and destroyed before the second call arrives.
        first.get().findViewById(R.id.decline_call).performClick();
        first.pause().stop().destroy();
        invite("Bruno");
        ActivityController<IncomingCallNew> second = ringingScreen().create().start();
        // close() runs while the second screen is started but not yet resumed; the test then waits
        // for that screen to finish after resume.
        IncomingCall.close();
        second.resume();
        assertTrue(waitFor(() -> second.get().isFinishing(), 5000));
        List<String> names = new ArrayList<>();
        for (DatabaseHelper.Call c : new DatabaseHelper(context()).getCalls()) names.add(c.name);
        // Newest first: Bruno, the closed call, then Anna, the declined one.
        assertEquals(List.of("Bruno", "Anna"), names);
        Notification missed = notifications.getNotification(IncomingCall.notifyID);
        assertEquals("Bruno", shadowOf(missed).getContentText());
        assertNotNull(channel(missed));
    }

    @Test
    public void acceptOnRingingScreenOpensCallScreenWithContactAndRecordsCall() {
        String cookie = invite("Luigi");
        // Building the ringing screen from the accept action's intent does what pressing Accept
        // does.
        Robolectric.buildActivity(IncomingCallNew.class, action(0)).setup();
        Intent call = started(IncomingCallActivity.class);
        assertEquals("accepted", server.callState(cookie));
        assertEquals("Luigi", call.getStringExtra("contact_name"));
        // An accepted call is logged without the _missed suffix.
        assertEquals("incoming_standard", lastCallState());
        assertNull(notifications.getNotification(1));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, call).setup().get();
        assertEquals("Luigi", ((TextView) screen.findViewById(R.id.chiamata_contact_name)).getText().toString());
        // The static in-call flag and cookie tie the app to this call until hang-up clears the
        // flag.
        assertTrue(ChiamataSuperclass.getIsInCall());
        assertEquals(cookie, ChiamataSuperclass.getInCallCookie());
        screen.findViewById(R.id.chiamata_hang_up).performClick();
        assertFalse(ChiamataSuperclass.getIsInCall());
        assertTrue(waitFor(() -> "ended".equals(server.callState(cookie)), 5000));
    }

    @Test
    public void declineActionRejectsCallAndRecordsIt() {
        String cookie = invite("Pia");
        // Runs the button service with the decline intent; startCommand(0, 1) passes no flags and
        // start id 1.
        Robolectric.buildService(NotificationButtonService.class, action(1)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> "rejected".equals(server.callState(cookie)), 5000));
        assertNull(notifications.getNotification(1));
        assertEquals("incoming_standard_missed", lastCallState());
    }

    @Test
    public void callEndClearsRingingAndSumsMissedCallsPerCallerUpToFourNames() {
        // Six unanswered calls with Anna calling twice: after the third, the text groups per
        // caller newest first and the title counts 3; after the sixth, four names are listed, then
        // an ellipsis, so Bruno drops off.
        String[] callers = {"Anna", "Bruno", "Anna", "Carla", "Dario", "Elena"};
        for (int i = 0; i < callers.length; i++) {
            invite(callers[i]);
            // The end push carries no cookie and must clear ringing notification 1.
            push("incoming_call_end", null, callers[i], System.currentTimeMillis());
            assertNull(notifications.getNotification(1));
            // Missed calls share one id, so each end push replaces the earlier summary.
            Notification missed = notifications.getNotification(RingingNotification.notifyID);
            String text = shadowOf(missed).getContentText().toString();
            if (i == 0) assertEquals("Missed call", shadowOf(missed).getContentTitle());
            if (i == 2) {
                assertEquals("Anna (2), Bruno", text);
                assertEquals("3 missed calls", shadowOf(missed).getContentTitle());
            }
            if (i == 5) assertEquals("Elena, Dario, Carla, Anna (2), ...", text);
        }
        assertEquals("incoming_standard_missed", lastCallState());
    }

    @Test
    public void enelAlertPushPostsAlertThatShowsTitleAndMessage() throws Exception {
        // The alert push posts notification 1002 with the push title; its content intent opens the
        // alert screen with title and message.
        push("ENEL_ALERT", null, "x", System.currentTimeMillis());
        Notification n = notifications.getNotification(1002);
        assertEquals("Power cut", shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        EnelAlert alert = Robolectric.buildActivity(EnelAlert.class, open).setup().get();
        assertEquals("Power cut", ((TextView) alert.findViewById(R.id.enel_alert_title)).getText().toString());
        assertEquals("Back at 18:00", ((TextView) alert.findViewById(R.id.enel_alert_message)).getText().toString());
    }

    // Calls missed while the phone was not reached are fetched when home opens: one summary names the callers, recents list each once.
    @Test
    public void missedCallsKeptByServerAreNotifiedAndListedWhenHomeOpens() {
        // Both calls are invited and ended on the server without a push, so the app learns of them
        // only from the fetch made when home opens.
        for (String name : new String[]{"Anna", "Bruno"}) server.endIncomingCall(server.inviteCall(USER, phone(name), name));
        ActivityController<ChooseContactRestyle> home = Robolectric.buildActivity(ChooseContactRestyle.class, homeIntent).setup();
        assertTrue(waitFor(() -> notifications.getNotification(IncomingCall.notifyID) != null, 5000));
        // Newest first: Bruno, then Anna.
        assertEquals("Bruno, Anna", shadowOf(notifications.getNotification(IncomingCall.notifyID)).getContentText());
        assertNotNull(channel(notifications.getNotification(IncomingCall.notifyID)));
        assertEquals(List.of("Bruno", "Anna"), recents(home));
        assertEquals("incoming_standard_missed", lastCallState());
    }

    @Test
    public void contactSavedFromHomeIsCalledUntilHangUpRejectsOtherInvitesAndShowsInRecents() {
        ActivityController<ChooseContactRestyle> home = Robolectric.buildActivity(ChooseContactRestyle.class, homeIntent).setup();
        // An empty string makes home start the contact editor.
        home.get().addContact("");
        Intent add = started(ContactAdder.class);
        ContactAdder adder = Robolectric.buildActivity(ContactAdder.class, add).setup().get();
        ((EditText) adder.findViewById(R.id.contact_adder_name)).setText("Gina");
        ((EditText) adder.findViewById(R.id.contact_adder_number)).setText("0698765");
        adder.findViewById(R.id.contact_adder_save).performClick();
        // Saving queues a batch on the contacts authority: a raw contact insert first, then name
        // and phone rows that refer back to it.
        List<ContentProviderOperation> ops = shadowOf(context().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        // One result with id 7 lets the name and phone rows resolve their back-reference; the 1 is
        // how many results are available.
        ContentProviderResult[] rawContact = {new ContentProviderResult(7)};
        assertEquals("Gina", ops.get(1).resolveValueBackReferences(rawContact, 1).get(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("0698765", ops.get(2).resolveValueBackReferences(rawContact, 1).get(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // Feeds the editor's result back to home, which then shows the details dialog tagged
        // dialog.
        shadowOf(home.get()).receiveResult(add, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("dialog");
        details.getView().findViewById(R.id.details_text_call).performClick();
        // The details' call button starts the call screen, and the test waits for the static
        // in-call flag.
        ActivityController<ChiamataSuperclass> call = Robolectric.buildActivity(ChiamataSuperclass.class, started(ChiamataSuperclass.class)).setup();
        assertTrue(waitFor(ChiamataSuperclass::getIsInCall, 5000));
        String callCookie = ChiamataSuperclass.getInCallCookie();
        assertEquals("active", server.callState(callCookie));
        assertEquals("0698765", server.calls().get(callCookie).number);

        // An invite during a call is rejected by the app and posts no ringing.
        String other = invite("Rita");
        assertTrue(waitFor(() -> "rejected".equals(server.callState(other)), 5000));
        assertNull(notifications.getNotification(1));
        // An end push carrying the active call's own cookie must not post a missed-call notice.
        push("incoming_call_end", callCookie, "Gina", System.currentTimeMillis());
        assertNull(notifications.getNotification(RingingNotification.notifyID));

        call.get().findViewById(R.id.chiamata_hang_up).performClick();
        assertFalse(ChiamataSuperclass.getIsInCall());
        assertTrue(waitFor(() -> "ended".equals(server.callState(callCookie)), 5000));
        // After hang-up, recents lists the called contact once.
        assertEquals(List.of("Gina"), recents(home));
    }
}
