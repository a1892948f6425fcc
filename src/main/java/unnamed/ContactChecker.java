/*
 * Wraps ContactExclusions so callers can ask about a contact id by another name; the answer comes
 * straight from the inherited contains.
 */
package unnamed;

import android.content.Context;

import com.welretix.digitalcallrecorder.activities.ContactExclusions;

/**
 * Answers whether a contact is in the list kept by the ExCont screen (the contact filter that
 * PhoneReceiver applies).
 */
public class ContactChecker extends ContactExclusions {

    public ContactChecker(Context context) {
        super(context);
    }

    public boolean isInContacts(int contactId) {
        return contains(contactId);
    }
}
