/*
 * Maps CallRecord onto one SQLite table whose column names differ from the fields they hold:
 * direction holds the file name, mimeType the comment, startDate the size text, uploaded the new
 * flag and deleted the lock flag. values and find are the two halves of that mapping and must
 * change together. Only the stored fields survive a round trip; the others come back at their
 * defaults.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The "CallRecord" table: one row per recording, found by its id or its file name. Lookups never
 * return null; a missing row is a CallRecord with recordId -1.
 */
public class CallRecordDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "CallRecord";

    public CallRecordDatabase(Context context) {
        super(context, "recordings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, direction TEXT, "
                + "mimeType TEXT, elapsedText TEXT, startDate TEXT, uploaded INTEGER, deleted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the row and returns its new id, which is also set on the record.
     */
    public long addRecord(CallRecord record) {
        // insert returns -1 when the row cannot be written, which leaves the record marked as
        // having no row.
        record.recordId = getWritableDatabase().insert(TABLE, null, values(record));
        return record.recordId;
    }

    public CallRecord getRecord(String fileName) {
        // The whole file name must match; when several rows share it, the first row the query
        // returns is used.
        return find("direction = ?", fileName);
    }

    public CallRecord getRecord(long id) {
        return find("id = ?", String.valueOf(id));
    }

    public int updateRecord(CallRecord record) {
        // Returns the number of rows changed: 0 when recordId is -1 or no longer present.
        return getWritableDatabase().update(TABLE, values(record), "id = ?", new String[]{String.valueOf(record.recordId)});
    }

    private CallRecord find(String selection, String arg) {
        CallRecord record = new CallRecord();
        Cursor c = getReadableDatabase().query(TABLE, null, selection, new String[]{arg}, null, null, null);
        try {
            // Without a row, the new CallRecord comes back with recordId -1 and its default
            // fields.
            if (c.moveToFirst()) {
                record.recordId = c.getLong(c.getColumnIndexOrThrow("id"));
                record.fileName = c.getString(c.getColumnIndexOrThrow("direction"));
                record.comment = c.getString(c.getColumnIndexOrThrow("mimeType"));
                record.elapsedText = c.getString(c.getColumnIndexOrThrow("elapsedText"));
                record.length = c.getString(c.getColumnIndexOrThrow("startDate"));
                // Flags are stored as 1 or 0, so any nonzero value reads as true.
                record.isNew = c.getInt(c.getColumnIndexOrThrow("uploaded")) != 0;
                record.isLocked = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0;
            }
        } finally {
            c.close();
        }
        return record;
    }

    private static ContentValues values(CallRecord record) {
        ContentValues values = new ContentValues();
        // recordId is not written, so the table assigns ids and an update never changes one.
        values.put("direction", record.fileName);
        values.put("mimeType", record.comment);
        values.put("elapsedText", record.elapsedText);
        values.put("startDate", record.length);
        values.put("uploaded", record.isNew ? 1 : 0);
        values.put("deleted", record.isLocked ? 1 : 0);
        return values;
    }
}
