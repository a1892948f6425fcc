/*
 * On each broadcast, whatever its intent holds, starts a new ServerSyncTask with an empty string
 * argument; the receiver keeps no state of its own.
 */
package com.welretix.digitalcallrecorder.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ServerSyncTask;

/**
 * Fired every 6 days by the alarm DsUtils.startupSetup sets: sends the usage counters.
 */
public class DsStatsAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ServerSyncTask().execute("");
    }
}
