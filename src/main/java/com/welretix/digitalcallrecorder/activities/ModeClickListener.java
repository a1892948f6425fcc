/*
 * Writes the mode under the PREF_EXCLUDE_CONTACTS key through RecorderPrefs, then sets ExCont's
 * actionButton and listView directly, so both must exist before any click arrives; mode 0 disables
 * the button and hides the list.
 */
package com.welretix.digitalcallrecorder.activities;

import android.view.View;

import com.welretix.digitalcallrecorder.R;

import unnamed.RecorderPrefs;

/**
 * Saves a contact filter mode: 0 off, 1 the listed contacts are not recorded, 2 only they are.
 * The list and the add button are active in modes 1 and 2.
 */
class ModeClickListener implements View.OnClickListener {

    final ExCont activity;
    private final int mode;

    ModeClickListener(ExCont activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        RecorderPrefs.saveInt(activity.getString(R.string.PREF_EXCLUDE_CONTACTS), mode);
        activity.actionButton.setEnabled(mode != 0);
        activity.listView.setVisibility(mode != 0 ? View.VISIBLE : View.GONE);
    }
}
