/*
 * Builds a leaf screen from intent extras: one text field per form entry, the weekly hours, and a
 * call button that is disabled when the node is disabled or closed at this hour. On click the
 * first message and the typed values are joined into the call message. The latest created screen
 * is kept in a static field so stopActivity can close it from outside.
 */
package com.client.pedius.ivr_v2;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.TelecomFieldSuperclass;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.ivr.ArrayListVisualObj;
import com.client.pedius.logger.MyLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An IVR leaf as PediusIvr.startLeafActivity hands it over: the service and node name, the node's
 * form fields, its opening hours and whether it can be called now (not disabled and open). The
 * call button starts the call screen with the node's number; the first message and the filled-in
 * fields travel as the call's message, the node's wait message as the call's wait message.
 */
public class LeafActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only by the same screen.
     */
    private static LeafActivity instance;

    public static void stopActivity() {
        if (instance != null) {
            MyLog.printLog("LeafActivity", "Stop previous activity " + instance.getIntent());
            instance.finish();
        } else {
            MyLog.printLog("LeafActivity", "Instance is null");
        }
    }

    /**
     * Same order as fields, so index i of each list belongs to the same form entry.
     */
    private final List<EditText> fieldViews = new ArrayList<>();
    private ArrayListVisualObj fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_leaf);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // With no extras an empty Bundle makes every read fall back to its default.
        Bundle b = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final String title = b.getString("ivr_title", "");
        final String subTitle = b.getString("ivr_sub_title", "");
        final String phone = b.getString("ivr_phone_number", "");
        final String firstMessage = b.getString("ivr_service_first_message");
        final String waitMessage = b.getString("ivr_custom_wait_message");
        boolean disabled = b.getBoolean("ivr_disabled", false);
        String[] open = b.getStringArray("ivr_open_orario");
        String[] close = b.getStringArray("ivr_close_orario");
        Log.d("LeafActivity", "service " + b.getString("ivr_service_id") + " node " + b.getString("ivr_node_id"));

        ((TextView) findViewById(R.id.leaf_title)).setText(title);
        ((TextView) findViewById(R.id.leaf_sub_title)).setText(subTitle);
        new ImageLoader(getApplicationContext(), true).DisplayImage(b.getString("ivr_img"),
                (ImageView) findViewById(R.id.leaf_logo), getApplicationContext());

        // A missing ivr_fields extra parses as an empty list; a null result from Gson is replaced
        // by an empty list so the loop below runs zero times.
        fields = new Gson().fromJson(b.getString("ivr_fields", "[]"), ArrayListVisualObj.class);
        if (fields == null) fields = new ArrayListVisualObj();
        LinearLayout form = findViewById(R.id.leaf_form);
        for (int i = 0; i < fields.size(); i++) {
            EditText field = new EditText(this);
            field.setHint(fields.get(i).getName());
            // Field kinds starting with dtmf, such as dtmf_first, open the numeric keypad.
            if (fields.get(i).getType() != null && fields.get(i).getType().startsWith("dtmf")) {
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            form.addView(field);
            fieldViews.add(field);
        }

        TextView hours = findViewById(R.id.leaf_hours);
        if (open != null && open.length > 0) {
            hours.setText(hoursText(open, close));
        } else {
            hours.setVisibility(View.GONE);
        }

        TextView state = findViewById(R.id.leaf_state);
        Button call = findViewById(R.id.leaf_call);
        // Disabled is checked before the hours, so a disabled node shows the disabled text even
        // when open.
        if (disabled) {
            state.setText(R.string.leaf_disabled);
            call.setEnabled(false);
        } else if (!isOpenNow(open, close)) {
            state.setText(R.string.leaf_closed);
            call.setEnabled(false);
        } else {
            state.setVisibility(View.GONE);
        }
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is built at click time, so it holds what is typed at that moment.
                startActivity(TelecomFieldSuperclass.callIntent(LeafActivity.this, title, phone,
                        title + " - " + subTitle, message(firstMessage)).putExtra("wait_message", waitMessage));
            }
        });
    }

    /** The first message, then one "name: value" line per filled-in field. */
    private String message(String firstMessage) {
        StringBuilder sb = new StringBuilder(firstMessage != null ? firstMessage : "");
        for (int i = 0; i < fieldViews.size(); i++) {
            String value = fieldViews.get(i).getText().toString().trim();
            if (value.isEmpty()) continue;
            // A newline is added only when text is already there, so with no first message and one
            // field named Code holding 42, the message is just Code: 42.
            if (sb.length() > 0) sb.append('\n');
            sb.append(fields.get(i).getName()).append(": ").append(value);
        }
        return sb.toString();
    }

    private String hoursText(String[] open, String[] close) {
        String[] days = getResources().getStringArray(R.array.leaf_weekdays);
        StringBuilder sb = new StringBuilder(getString(R.string.leaf_open_hours));
        // Stops at the shorter of the hours and the weekday names.
        for (int i = 0; i < open.length && i < days.length; i++) {
            sb.append('\n').append(days[i]).append(": ");
            if (open[i].equals("-1")) sb.append(getString(R.string.leaf_day_closed));
            else sb.append(open[i]).append(" - ").append(close[i]);
        }
        return sb.toString();
    }

    /**
     * The rule PediusIvr.check_is_open applies: no schedule is always open; otherwise open from the
     * opening hour up to (not including) the closing hour of today (Monday = 0), "-1" closed all day.
     */
    static boolean isOpenNow(String[] open, String[] close) {
        if (open == null || open.length == 0) return true;
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so Monday maps to 0 and Saturday to 5;
        // Sunday gives -1 and is set to 6.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (day < 0) day = 6;
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        // Only whole hours are compared: with 08:30 and 17:00 the check is 8 <= hh < 17, so 8:10
        // counts as open. A -1 parses to -1, so with closing -1 too no hour passes.
        return hh >= hour(open[day]) && hh < hour(close[day]);
    }

    private static int hour(String time) {
        // Takes the part before the colon, so "17:00" gives 17; "-1" is parsed as it is.
        return Integer.parseInt(time.equals("-1") ? time : time.split(":")[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced instance, so only the same screen clears it.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
