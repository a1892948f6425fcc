/*
 * Toggles recording for the current call and then closes at once: a running recording stops
 * RecordingService, a call in progress without a recording starts it, and otherwise a toast
 * reports that no call is active. Afterwards it may show a feedback prompt.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.RecordingService;

import unnamed.FeedbackPrompt;
import unnamed.RecorderPrefs;

public class ToggleService extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.isRecording) {
            this.getApplicationContext().stopService(new Intent(this.getApplicationContext(), RecordingService.class));
        } else if (App.callInProgress) {
            // Android O and later need startForegroundService here; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                App.getAppContext().startForegroundService(new Intent(App.getAppContext(), RecordingService.class));
            } else {
                App.getAppContext().startService(new Intent(App.getAppContext(), RecordingService.class));
            }
        }

        else {
            Toast.makeText(this, getString(R.string.no_active_call), Toast.LENGTH_LONG).show();
        }

        // The prompt is shown only when the screen button location setting is nonzero and
        // FeedbackPrompt.shouldShow agrees.
        if(RecorderPrefs.getScreenButtonLocation()!=0&&FeedbackPrompt.shouldShow()){
            FeedbackPrompt.show();
        }

        // The activity finishes in every branch, so no screen stays open after the toggle.
        finish();

    }
}
