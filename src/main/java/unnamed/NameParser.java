/*
 * Resolves a phone number to a contact through the contacts PhoneLookup filter and reads the first
 * match's id, display name and photo URI into a NameParts.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welretix.digitalcallrecorder.App;

/**
 * Looks a phone number up in the contacts. Without a match, a usable number or the contacts
 * permission, the result's fields stay null; photoUri is null too when the contact has no photo.
 */
public final class NameParser {

    public static NameParts parse(String phoneNumber) {
        NameParts parts = new NameParts();
        if (phoneNumber == null || phoneNumber.isEmpty()) return parts;
        try {
            // The number is URI-encoded, so characters such as + or # survive as part of the path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor c = App.getAppContext().getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            if (c != null) {
                // When several contacts share the number, only the first match is used.
                if (c.moveToFirst()) {
                    parts.contactId = c.getString(0);
                    parts.name = c.getString(1);
                    parts.photoUri = c.getString(2);
                }
                c.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing contacts permission, is printed, and the result stays
            // empty.
            e.printStackTrace();
        }
        return parts;
    }
}
