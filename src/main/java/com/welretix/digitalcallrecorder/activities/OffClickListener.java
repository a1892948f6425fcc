package com.welretix.digitalcallrecorder.activities;

import android.view.View;

import com.welretix.digitalcallrecorder.R;

import unnamed.RecorderPrefs;

/**
 * Mode 0: the filter is off, so the list and the add button are inactive.
 */
public final class OffClickListener implements View.OnClickListener {

    final ExCont activity;

    public OffClickListener(ExCont activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RecorderPrefs.saveInt(activity.getString(R.string.PREF_EXCLUDE_CONTACTS), 0);
        activity.actionButton.setEnabled(false);
        activity.listView.setVisibility(View.GONE);
    }
}
