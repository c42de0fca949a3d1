/*
 * Stores each call made or received in one SQLite table and reads them back for the recents tab.
 * Both writers end in AddMissedCall, and getCalls returns plain Call objects sorted newest first.
 * Each method closes the helper when done, so each call reopens the database.
 */
package com.client.pedius.restyle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The calls made and received, for the recents tab.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pedius_calls.db";
    /**
     * Raising this version runs onUpgrade, which drops the table and discards every recorded call.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALLS = "calls";

    /** One call: the number, the name shown for it, its state (e.g. "incoming_standard_missed"), when (ms). */
    public static class Call {
        public String number;
        public String name;
        public String state;
        public long timestamp;

        @Override
        public String toString() {
            return name + " " + number + " " + state + " " + timestamp;
        }
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id gives insertion order, which getCalls uses to break timestamp ties.
        db.execSQL("CREATE TABLE " + TABLE_CALLS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
                + "name TEXT, state TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        onCreate(db);
    }

    /** Records a call that happens now. */
    public void AddCall(String number, String name, String state) {
        // Only the time differs from AddMissedCall: here it is the current clock in ms.
        AddMissedCall(number, name, state, System.currentTimeMillis());
    }

    /** Records a call at the given time (ms), e.g. a missed call reported by a push. */
    public void AddMissedCall(String number, String name, String state, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("state", state);
        values.put("timestamp", timestamp);
        getWritableDatabase().insert(TABLE_CALLS, null, values);
        // The database is closed after every insert rather than kept open between calls.
        close();
    }

    /** All calls, newest first. */
    public ArrayList<Call> getCalls() {
        ArrayList<Call> calls = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_CALLS,
                new String[]{"number", "name", "state", "timestamp"},
                null, null, null, null, "timestamp DESC, id DESC")) {
            while (c.moveToNext()) {
                Call call = new Call();
                // Column indexes 0 to 3 follow the projection order above.
                call.number = c.getString(0);
                call.name = c.getString(1);
                call.state = c.getString(2);
                call.timestamp = c.getLong(3);
                calls.add(call);
            }
        }
        // Runs after the cursor's try block has closed it.
        close();
        return calls;
    }
}
