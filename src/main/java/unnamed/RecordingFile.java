/*
 * Builds a recording's CallRecord by loading its database row by file name, then overriding it
 * with the fields parsed from the name and with the contact found for the number.
 */
package unnamed;

import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.io.File;

/**
 * One recording: its CallRecord row, completed from the six "_" fields of its name (number, call
 * type, epoch time, name, Base64 comment, lock flag; see DsUtils.buildFileName) and from the
 * contacts. Names that do not follow the format give a record with only the name and size set.
 */
public class RecordingFile {
    public CallRecord info;

    public RecordingFile(File file) {
        this(file.getName(), file.length());
    }

    public RecordingFile(DocumentFile file) {
        this(file.getName(), file.length());
    }

    private RecordingFile(String name, long length) {
        CallRecordDatabase db = new CallRecordDatabase(App.getAppContext());
        // recordId == -1 is taken below to mean that the name has no stored row yet.
        info = db.getRecord(name);
        db.close();
        info.fileName = name;
        // A stored length is kept; only a missing one is filled in from the file size.
        if (info.length == null || info.length.isEmpty()) info.length = DsUtils.formatSize(length);
        int dot = name.lastIndexOf('.');
        // A name without a dot keeps only the name and size, and no contact lookup is done.
        if (dot < 0) return;
        info.extension = name.substring(dot + 1).toUpperCase();
        String[] fields = name.substring(0, dot).split("_");
        // Any other field count, for instance from an underscore inside a field, leaves the fields
        // unparsed but still looks up the contact.
        if (fields.length == 6) {
            info.phoneNumber = fields[0];
            info.callType = fields[1];
            info.timestamp = fields[2];
            info.contactName = fields[3];
            // The row holds the comment and lock once it exists; the name carries them otherwise.
            if (info.recordId == -1) {
                try {
                    // A '-' in the field is read as the '/' of standard Base64 before decoding; a
                    // bad encoding leaves the comment unset.
                    info.comment = new String(Base64.decode(fields[4].replace('-', '/'), Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Only "1" locks; any other value unlocks.
                info.isLocked = fields[5].equals("1");
            }
            info.dateTime = DsUtils.formatDateTime(info.timestamp);
        }
        // Ensures a non-null comment for the search filter, which lower-cases it.
        if (info.comment == null) info.comment = "";
        NameParts contact = NameParser.parse(info.phoneNumber);
        // A contact's name overrides the name taken from the file name; with no contact, that name
        // stays.
        if (contact.contactId != null) {
            if (contact.name != null) info.contactName = contact.name;
            info.contactId = contact.contactId;
            // contactUri points at the contact row by its id.
            info.contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.contactId);
            info.photoUri = contact.photoUri;
        }
    }
}
