/*
 * Runs DsUtils.startupSetup before MainActivity starts, then finishes at once so Back from
 * MainActivity does not return to this empty screen.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welretix.digitalcallrecorder.Utils.DsUtils;

/**
 * The launcher: runs the first-run setup, opens MainActivity and closes itself.
 */
public class Init extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DsUtils.startupSetup(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
