/*
 * A plain holder with public fields and no behaviour; strings start as "" rather than null, except
 * fileName, extension and photoUri, and contactUri also starts null.
 */
package unnamed;

import android.net.Uri;

/**
 * One row of the "CallRecord" table, describing one recording file, and the data a list row or
 * the player shows for it. A recordId of -1 means the file has no row. The fields after isLocked
 * are not stored: RecordingFile fills them from the file name and the contacts.
 */
public class CallRecord {
    /**
     * Stays -1 until CallRecordDatabase.addRecord or a lookup that finds a row sets it.
     */
    public long recordId = -1;
    /** The file name, relative to the storage folder (or the document name for storage type 3). */
    public String fileName;
    /**
     * Starts empty, so a record saved before any comment is typed stores an empty string, not
     * null.
     */
    public String comment = "";
    /** The duration as "mm:ss". */
    public String elapsedText = "";
    /** The size text, e.g. "1.5 MB". */
    public String length = "";
    /** True from the time the row is added until the recording is first played. */
    public boolean isNew;
    /** Locked, so the recording is kept from deletion. */
    public boolean isLocked;

    public String phoneNumber = "";
    /** The value of R.string.RECTYPE_IN or RECTYPE_OUT. */
    public String callType = "";
    /** Start time, epoch milliseconds as a decimal string. */
    public String timestamp = "";
    public String contactName = "";
    public String dateTime = "";
    /** The extension label, e.g. "MP3". */
    public String extension;
    /** The contact's id, or "" when the number matches no contact. */
    public String contactId = "";
    public String photoUri;
    public Uri contactUri;
}
