package com.welretix.digitalcallrecorder.activities;

import android.view.View;

import com.welretix.digitalcallrecorder.R;

import unnamed.RecorderPrefs;

/**
 * Mode 2: only the listed contacts are recorded.
 */
public final class OnlyClickListener implements View.OnClickListener {

    final ExCont activity;

    public OnlyClickListener(ExCont activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RecorderPrefs.saveInt(activity.getString(R.string.PREF_EXCLUDE_CONTACTS), 2);
        activity.actionButton.setEnabled(true);
        activity.listView.setVisibility(View.VISIBLE);
    }
}
