/*
 * Starts the picker from ExCont rather than from the clicked view, so the picked entry returns to
 * that activity's result callback under request code 1.
 */
package com.welretix.digitalcallrecorder.activities;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the contact picker on phone entries; ExCont.onActivityResult reads the contact id of the
 * picked entry (request code 1).
 */
public final class AddContactClickListener implements View.OnClickListener {

    final ExCont activity;

    public AddContactClickListener(ExCont activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Picking from the phone data table lets the user choose a single number row rather than a
        // whole contact.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activity.startActivityForResult(intent, 1);
    }
}
