/*
 * Turns telephony broadcasts into recording decisions. An outgoing-call broadcast stores the
 * number and marks the call as outgoing. Phone-state broadcasts are acted on only when the state
 * differs from the last one seen. Ringing marks the call as incoming and stores the caller's
 * number. Idle stops RecordingService, dismisses the on-screen prompt and clears the type.
 * Off-hook checks the audio permission, Bluetooth, the contact filter and the record-type
 * preference, and then starts the service, possibly after a delay. All call data passes between
 * broadcasts through App's static fields.
 */
package com.welretix.digitalcallrecorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.welretix.digitalcallrecorder.Utils.DsUtils;

import unnamed.BluetoothHelper;
import unnamed.ContactChecker;
import unnamed.FeedbackPrompt;
import unnamed.NameParser;
import unnamed.NameParts;
import unnamed.RecorderPrefs;

public class PhoneReceiver extends BroadcastReceiver {

    private final static String logTag = "PhoneReceiver";
    /**
     * Static because each broadcast may reach a new receiver instance. It holds the last
     * EXTRA_STATE seen, so a repeated OFFHOOK after an OFFHOOK is ignored.
     */
    private static String lastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With recording turned off in preferences nothing is tracked, not even lastState.
        if (!(RecorderPrefs.isRecording())) return;

        final String intentAction = intent.getAction();

        final String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        boolean stateChanged = false;
        // A broadcast without EXTRA_STATE leaves lastState unchanged and never counts as a change.
        if (phoneState != null && !phoneState.equals(lastState)) {
            stateChanged = true;
            lastState = phoneState;
        }

        if (intentAction != null) {
            if (intentAction.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                // getResultData returns the number as left by earlier receivers of the ordered
                // broadcast. If it is null, the EXTRA_PHONE_NUMBER extra is used, then the
                // empty-number string.
                App.lastNumber = getResultData();

                if (App.lastNumber == null) App.lastNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (App.lastNumber == null) App.lastNumber = context.getString(android.R.string.emptyPhoneNumber);
                App.recordType = context.getString(R.string.RECTYPE_OUT);

            }
            // After storing the outgoing number, only phone-state broadcasts go further.
            if (!intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) return;
        } else return;
        if (!stateChanged) return;

        final Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(TelephonyManager.EXTRA_STATE)) return;

        final String state = extras.getString(TelephonyManager.EXTRA_STATE);
        if (state == null) return;

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            App.recordType = context.getString(R.string.RECTYPE_IN);
            App.lastNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (App.lastNumber == null) App.lastNumber = context.getString(android.R.string.emptyPhoneNumber);
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            App.callInProgress = false;
            context.stopService(new Intent(context, RecordingService.class));
            FeedbackPrompt.dismiss();
            App.recordType = "";
            DsUtils.updateWidget();
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Without RECORD_AUDIO the user gets a toast, and callInProgress, the widget and the
            // screen button stay as they were.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                DsUtils.showToast(context.getString(R.string.permission_to_record_audio_not_granted));
                return;
            }

            App.callInProgress = true;

            // When Bluetooth recording is off and a Bluetooth device is connected, the call is
            // marked in progress but not recorded, and the widget and screen button are skipped.
            if (!RecorderPrefs.isBluetooth() && BluetoothHelper.isConnected()) return;

            // A null or empty contactId leaves isInContacts false. A non-numeric id is printed and
            // also counts as not in contacts.
            NameParts cn = NameParser.parse(App.lastNumber);

            boolean isInContacts = false;
            if (cn.contactId != null && !cn.contactId.equals("")) {
                ContactChecker contactChecker = new ContactChecker(App.getAppContext());
                try {
                    isInContacts = contactChecker.isInContacts(Integer.parseInt(cn.contactId));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            int excludeContacts = RecorderPrefs.getExcludeContacts();
            boolean doNotRec = false;
            // 1 skips the contacts in the ExCont list, 2 records only them, and any other value
            // excludes no one.
            switch (excludeContacts) {
                case 1:
                    doNotRec = isInContacts;
                    break;
                case 2:
                    doNotRec = !isInContacts;
                    break;
            }

            // An excluded call also skips the widget update and the screen button.
            if (doNotRec) return;

            // With a delay of 0 the service starts synchronously inside onReceive.
            long callDelay = 0;
            if (App.recordType != null && App.recordType.equals(context.getString(R.string.RECTYPE_OUT))) {
                // The preference is in seconds, so 3 gives a 3000 ms wait. It applies only to
                // outgoing calls, whose service is then started that much later on the main thread.
                callDelay = RecorderPrefs.getDelay() * 1000;
            }

            // Preference 1 records only incoming calls, 2 only outgoing, 3 none, and any other
            // value all calls. An off-hook with no earlier ringing or outgoing broadcast leaves
            // recordType "", so settings 1 and 2 skip that call.
            boolean shouldRecord;
            switch (RecorderPrefs.getRecType()) {
                case 1:
                    shouldRecord = App.recordType != null && App.recordType.equals(context.getString(R.string.RECTYPE_IN));
                    break;
                case 2:
                    shouldRecord = App.recordType != null && App.recordType.equals(context.getString(R.string.RECTYPE_OUT));
                    break;
                case 3:
                    shouldRecord = false;
                    break;
                default:
                    shouldRecord = true;
                    break;
            }
            if (shouldRecord) {
                final Runnable start = new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, RecordingService.class));
                        } else {
                            context.startService(new Intent(context, RecordingService.class));
                        }
                        // The on-screen button, shown in the meantime, follows the service.
                        FeedbackPrompt.scheduleNext();
                    }
                };
                if (callDelay > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(start, callDelay);
                } else {
                    start.run();
                }
            }

            // The widget is refreshed whether or not recording was started.
            DsUtils.updateWidget();

            int loc = RecorderPrefs.getScreenButtonLocation();
            // Location 0 turns the button off. Otherwise it is shown only when not already
            // visible, so repeated off-hook handling does not show it twice.
            if (loc != 0) // If screen button enabled
            {
                if (!(FeedbackPrompt.isShown())) {
                    FeedbackPrompt.show();
                    FeedbackPrompt.scheduleNext();
                }
            }
        }
    }
}
