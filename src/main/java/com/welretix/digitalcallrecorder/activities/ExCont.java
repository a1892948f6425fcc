/*
 * Lets the user pick a contact filter mode and shows the contacts stored in ContactExclusions.
 * Mode 0 is off, 1 is exclude and 2 is only, each matched to a radio button. onCreate reflects the
 * stored mode from RecorderPrefs and then fills the list. When a contact pick returns with request
 * code 1, its contact id is read from the returned URI and stored, and the list is reloaded.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;

import java.util.List;

import unnamed.RecorderPrefs;

public class ExCont extends Activity {

	ListView listView;
	ImageButton actionButton;
	private RadioButton radioExclude, radioOnly, radioOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ex_cont);

		listView = (ListView) findViewById(R.id.exList);

		actionButton = (ImageButton) findViewById(R.id.button1);
		actionButton.setOnClickListener(new AddContactClickListener(this));

		radioOff = (RadioButton) findViewById(R.id.radioOff);
		radioOff.setOnClickListener(new OffClickListener(this));

		radioExclude = (RadioButton) findViewById(R.id.radioExclude);
		radioExclude.setOnClickListener(new ExcludeClickListener(this));

		radioOnly = (RadioButton) findViewById(R.id.radioOnly);
		radioOnly.setOnClickListener(new OnlyClickListener(this));
		// Mode 0 disables the add button and hides the list. Modes 1 and 2 enable both. Any other
		// value checks no radio button and leaves the views as the layout defines them.
		int type = RecorderPrefs.getExcludeContacts();
		switch (type) {
		case 0:
			radioOff.setChecked(true);
			actionButton.setEnabled(false);
			listView.setVisibility(View.GONE);
			break;
		case 1:
			radioExclude.setChecked(true);
			actionButton.setEnabled(true);
			listView.setVisibility(View.VISIBLE);
			break;
		case 2:
			radioOnly.setChecked(true);
			actionButton.setEnabled(true);
			listView.setVisibility(View.VISIBLE);
			break;
		}

		loadContacts();

	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {

		// Only request code 1 with RESULT_OK is handled; a cancelled pick changes nothing.
		if (reqCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
					Uri contactData = data.getData();
					Cursor c;
					try {
						String cId = null;
						String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
						// Only the CONTACT_ID column is projected, and only the first row is used.
						// A non-numeric id is caught as a NumberFormatException, so no exclusion
						// is added.
						c = getContentResolver().query(contactData, projection, null, null, null);
						if (c.moveToFirst()) {
							cId = c.getString(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							ContactExclusions e = new ContactExclusions(this);
							e.addExclusion(Integer.parseInt(cId));
							loadContacts();
						}
						c.close();

					} catch (NumberFormatException e) {
						e.printStackTrace();
				}

			}
		}
	}

	public final void loadContacts() {
		ContactExclusions e = new ContactExclusions(this);
		List fillMaps = e.getAll();
		String[] from = new String[] { "_id", "contactId" };
		// Only contactId is shown, in R.id.exName; "_id" is mapped to view id 0.
		int[] to = new int[] { 0, R.id.exName };

		SimpleAdapter items = new SimpleAdapter(this, fillMaps, R.layout.excont,
				from, to);
		// With no stored entries the adapter is cleared, so the list shows nothing.
		if (e.getCount() > 0) {
			listView.setAdapter(items);
		} else {
			listView.setAdapter(null);
		}
		
		// The click listener gets the same fillMaps list as the adapter, so a clicked position
		// indexes the matching entry.
		listView.setOnItemClickListener(new ContactItemClickListener(this, fillMaps));

	}


	@Override
	protected void onStart() {
		super.onStart();
		App.sdkHelper.sendScreenView("ExCont");

	}



}
