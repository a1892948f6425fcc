package com.welretix.digitalcallrecorder.activities;

import android.view.View;

import com.welretix.digitalcallrecorder.R;

import unnamed.RecorderPrefs;

/**
 * Mode 1: the listed contacts are not recorded.
 */
public final class ExcludeClickListener implements View.OnClickListener {

    final ExCont activity;

    public ExcludeClickListener(ExCont activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RecorderPrefs.saveInt(activity.getString(R.string.PREF_EXCLUDE_CONTACTS), 1);
        activity.actionButton.setEnabled(true);
        activity.listView.setVisibility(View.VISIBLE);
    }
}
