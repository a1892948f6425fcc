/*
 * Stores the chosen contact ids in a one-table SQLite database. Every public method opens the
 * database, runs one statement or query, and closes the helper before returning, so callers never
 * hold an open connection. Rows are removed by their own _id, not by contact id.
 */
package com.welretix.digitalcallrecorder.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts chosen in ExCont, stored by their ContactsContract contact id. Mode 1 of the filter
 * does not record them, mode 2 records only them (ContactChecker reads the same table).
 */
public class ContactExclusions extends SQLiteOpenHelper {
    static final String TABLE = "ContactExclusion";

    public ContactExclusions(Context context) {
        super(context, "exclusions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on contactId is what lets addExclusion drop repeats; AUTOINCREMENT keeps ids
        // rising, so ordering by _id gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adding a contact that is already listed changes nothing.
     */
    public void addExclusion(int contactId) {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Closing after each call means the next call reopens the database.
        close();
    }

    /**
     * Removes the entry with the given row id (the "_id" of getAll).
     */
    public void removeExclusion(long id) {
        // An id with no row deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        close();
    }

    /**
     * Every entry as a map with the keys "_id" and "contactId" (both as strings), for a
     * SimpleAdapter.
     */
    public List<Map<String, String>> getAll() {
        List<Map<String, String>> entries = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "contactId"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Map<String, String> entry = new HashMap<>();
                // getString returns the integer columns as decimal text; ContactItemClickListener
                // parses "_id" back into a long.
                entry.put("_id", c.getString(0));
                entry.put("contactId", c.getString(1));
                entries.add(entry);
            }
        } finally {
            // The cursor is closed before the helper, even when reading fails.
            c.close();
        }
        close();
        return entries;
    }

    public int getCount() {
        int count = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
        close();
        return count;
    }

    /**
     * True when the contact id is in the list.
     */
    protected boolean contains(int contactId) {
        // Counts matching rows instead of reading them; UNIQUE keeps the count at 0 or 1.
        int count = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "contactId = ?",
                new String[]{String.valueOf(contactId)});
        close();
        return count > 0;
    }
}
