package com.client.pedius.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.client.pedius.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not part of `mvn test`): runs the app under Robolectric as Android would, from its launcher
 * activity, against the server stand-in. Every activity the app asks to start is started; each screen's visible text
 * is printed and a PNG of it saved under screens.dir (target/screens). A scripted user walks the tutorial, picks the
 * email login and, with -Demail=... -Dpassword=..., fills and sends the login form so that the home screen is reached.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends HostTestBase {
    private final String email = System.getProperty("email", "");
    private final String password = System.getProperty("password", "");
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private int shot;
    private Dialog lastDialog;
    private boolean loginSent;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class);
        Activity current = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        pointCoreAtServer(); // StartActivity has just written the build's address
        show(current);
        String reached = current.getClass().getSimpleName();
        for (int screen = 0; screen < 25; screen++) {
            Intent next = nextStarted(current);
            if (next == null) break;
            if (next.getComponent() == null) {
                System.out.println("== the app asks Android for: " + next);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(cls, next).setup().get();
            waitFor(() -> false, 1000);
            show(current);
            reached = cls.getSimpleName();
        }
        System.out.println("== last screen: " + reached + "; screens in " + screens.getAbsolutePath());
        if (!email.isEmpty()) assertTrue("home screen not reached, last: " + reached, reached.equals("ChooseContactRestyle"));
    }

    /** The next activity the app starts, doing the user's part on screens that wait for one. */
    private Intent nextStarted(Activity a) {
        Application app = RuntimeEnvironment.getApplication();
        for (int tap = 0; tap < 10; tap++) {
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, tap == 0 ? 3000 : 15000);
            showNewDialog();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null || !userStep(a)) return next;
        }
        return null;
    }

    /** What a user does on a screen that waits for one; false when there is nothing to do. */
    private boolean userStep(Activity a) {
        switch (a.getClass().getSimpleName()) {
            case "ScreenSlideActivity":
                return tap(a, "tutorial_next");
            case "LoginNew":
                View privacy = view(a, "login_privacy");
                if (privacy instanceof CompoundButton) ((CompoundButton) privacy).setChecked(true);
                return tap(a, "login_email");
            case "LoginEmail":
                if (email.isEmpty() || loginSent) return false;
                loginSent = true;
                ((EditText) view(a, "login_email_field")).setText(email);
                ((EditText) view(a, "login_password_field")).setText(password);
                System.out.println("== user: logs in as " + email);
                return tap(a, "login_email_button");
            default:
                return false;
        }
    }

    private View view(Activity a, String id) {
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        return res == 0 ? null : a.findViewById(res);
    }

    private boolean tap(Activity a, String id) {
        View v = view(a, id);
        if (v == null || !v.isShown()) return false;
        System.out.println("== user: taps " + id);
        return v.performClick();
    }

    private void showNewDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            save("dialog", d.getWindow().getDecorView());
        }
    }

    private void show(Activity a) {
        save(a.getClass().getSimpleName(), a.getWindow().getDecorView());
    }

    private void save(String name, View root) {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== screen " + name + ":" + text);
        try {
            screens.mkdirs();
            Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File f = new File(screens, String.format("%02d-%s.png", ++shot, name));
            try (OutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Native graphics look up their JNI classes on the first decode; on one of the app's image threads that
            // lookup can fail and abort the JVM, so the first decode is made here, on the main thread.
            if (shot == 1) BitmapFactory.decodeFile(f.getPath());
        } catch (Exception e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }

    private static void collectText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
            TextView t = (TextView) v;
            CharSequence s = t.getText();
            boolean secret = (t.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && s.length() > 0;
            if (secret) s = "******";
            else if (s.length() == 0 && t.getHint() != null) s = "(" + t.getHint() + ")";
            if (s.length() > 0) out.append("\n   ").append(v.getClass().getSimpleName()).append(": ").append(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), out);
        }
    }
}
