package com.WelreTix.RecLib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.WelreTix.DigitalCallRecorder.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class RecordingService extends Service {

    static String statusText;
    private final IBinder binder = new RecordingBinder(this);
    String callType = "";
    private long recordStartTime = 0L;
    private int durationSeconds = 0;
    WindowManager windowManager;
    private LayoutParams overlayParams;
    View overlayView;
    ImageView recordButton;
    boolean overlayShown = false;
    private final BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(this);
    NotificationManager notificationManager;

    private Intent notifyIntent;
    private final int foregroundId = 8523;
    private final int notificationId = 1245;
    private PendingIntent notifyPendingIntent;
    BluetoothHeadset headset;
    boolean headsetPending = false;
    private BluetoothAdapter bluetoothAdapter;
    private final BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(this);
    final String stopRecAction =
            AppHelper.getActionPrefix() + ".StopRec";
    final String stopServAction =
            AppHelper.getActionPrefix() + ".StopServ";
    final String finEncAction =
            AppHelper.getActionPrefix() + ".FinEnc";
    final String errEncAction =
            AppHelper.getActionPrefix() + ".ErrEnc";
    private final BroadcastReceiver controlReceiver = new ControlReceiver(this);
    private MediaRecorder mediaRecorder;
    private WavRecorder wavRecorder;
    private Recorder mp3Recorder;

    public RecordingService() {
        mediaRecorder = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        new StringBuilder("onStartCommand f").append(flags).append(" ").append(startId);
        AppHelper.logDebug();
        AppHelper.serviceRunning = true;
        Log.i(getClass().getSimpleName(), "Starting Service");
        AppHelper.setStateIdle();

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        durationSeconds = 0;

        final IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneFilter.addAction("android.intent.action.PHONE_STATE");
        phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(phoneStateReceiver, phoneFilter);

        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        registerReceiver(controlReceiver, new IntentFilter(stopServAction));
        registerReceiver(controlReceiver, new IntentFilter(stopRecAction));
        registerReceiver(controlReceiver, new IntentFilter(finEncAction));
        registerReceiver(controlReceiver, new IntentFilter(errEncAction));

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        overlayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        final LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.system, null);
        recordButton = overlayView != null ?
                (ImageView) overlayView.findViewById(R.id.sysBut) : null;
        recordButton.setOnClickListener(new RecordButtonClickListener(this));

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean isCall = audioManager.getMode() == AudioManager.MODE_IN_CALL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            isCall = isCall | (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        if (isCall) {
            if (AppHelper.getState() == 1) {
                AppHelper.logDebug();
                Log.i(getClass().getSimpleName(), "Call detected, recording");
                AppHelper.phoneNumber = "unknown";
                callType = "REC";
                startRecording();
                final boolean onScreen = preferences.getBoolean("onscreen", false);
                if (onScreen) {
                    showOverlay();
                }
            }
        } else {
            refreshNotification();
        }

        if (preferences.getBoolean("bluetooth", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            BluetoothProfile.ServiceListener mBluetoothProfileListener = new BluetoothProfileListener(this);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.getProfileProxy(this, mBluetoothProfileListener, BluetoothProfile.HEADSET);
        }
        Log.i(getClass().getSimpleName(), "Service Started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder("onDestroy() state=").append(AppHelper.getState());
        AppHelper.logDebug();

        if (AppHelper.getState() == 2) {
            AppHelper.logDebug();
            stopRecording();
            callType = "";
        }

        // Stop phone/BT listeners
        try {
            unregisterReceiver(phoneStateReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(controlReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
            final Bundle b = new Bundle();
            b.putString("onDestroy", "unregisterReceiver");
            AppHelper.logException(e, b);
        }
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        final boolean bluetooth = preferences.getBoolean("bluetooth", false);
        if (bluetooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                bluetoothAdapter = null;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (overlayShown) {
            windowManager.removeView(overlayView);
        }
        Log.i(getClass().getSimpleName(), "Service Stopped");
        AppHelper.onServiceStopped();
        AppHelper.serviceRunning = false;
    }

    final void startRecording() {
        AppHelper.logDebug();
        if ((!AppHelper.isRecordingBlocked()) && (AppHelper.getState() == 1)) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            Ini.tracker.trackEvent("service", "starting", "recording starting");
            final boolean bluetooth = preferences.getBoolean("bluetooth", false);
            if (bluetooth || !headsetPending) {
                final String
                        contactName =
                        AppHelper.getContactName(AppHelper.phoneNumber);
                // Make path for recording
                String filePath;
                filePath = AppHelper.getRecordingPath();
                try {

                    final String testString = filePath.substring(filePath.length() - 1, filePath.length());
                    if (!testString.equals("/")) {
                        filePath = filePath + "/";
                        AppHelper.logDebug();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                final File dir = new File(filePath);
                if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
                    // Prevent the data being indexed by the system.
                    final File nomedia = new File(filePath + ".nomedia");
                    if (!nomedia.exists()) {
                        try {
                            nomedia.createNewFile();
                        } catch (final IOException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.failed_to_create_directory));
                            return;
                        }
                    }
                    AppHelper.recordingDir = filePath;
                    final long timeLong = new Date().getTime();
                    final String now = String.valueOf(DateFormat.format("yyyy-MM-dd_hh-mm-a", timeLong)),
                            format = preferences.getString("output", "1");
                    String extension;
                    switch (Integer.parseInt(format)) {
                        case MediaRecorder.OutputFormat.THREE_GPP: { // 3gp
                            extension = ".3gp";
                            break;
                        }
                        case MediaRecorder.OutputFormat.MPEG_4: { // mp4
                            extension = ".mp4";
                            break;
                        }
                        case MediaRecorder.OutputFormat.AMR_NB: { // amr-nb
                            extension = ".amr";
                            break;
                        }
                        case MediaRecorder.OutputFormat.AMR_WB: { // amr-wb
                            extension = ".amr";
                            break;
                        }
                        case MediaRecorder.OutputFormat.AAC_ADTS: {// aac
                            extension = ".aac";
                            break;
                        }
                        case 14: { // wav, written to a temporary file first
                            extension = ".tmp";
                            break;
                        }
                        case 15: { // mp3
                            extension = ".mp3";
                            break;
                        }
                        default: {
                            extension = "";
                            break;
                        }
                    }

                    AppHelper.setLastContact(contactName);
                    String name = contactName + "_" + callType + "_";
                    name = name + now + "_";
                    name = name + String.valueOf(timeLong) + "_";
                    try {
                        name = name + AppHelper.callerLabel.replaceAll("[^A-Za-z0-9]", "");
                    } catch (final Exception e) {
                        name = name + "unknown";
                        e.printStackTrace();
                    }
                    name = name + "_";
                    name = name + "_0";
                    name = name + extension;

                    // Start recording
                    AppHelper.logDebug();
                    AppHelper.recordingFileName = name;
                    switch (Integer.parseInt(format)) {
                        case MediaRecorder.OutputFormat.THREE_GPP: // 3gp
                        case MediaRecorder.OutputFormat.MPEG_4: // mp4
                        case MediaRecorder.OutputFormat.AMR_NB: // amr
                        case MediaRecorder.OutputFormat.AMR_WB: // amr
                        case MediaRecorder.OutputFormat.AAC_ADTS: { // aac
                            mediaRecorder = new MediaRecorder();
                            String
                                    inputAudioSource =
                                    preferences.getString("source", "1");
                            try {
                                mediaRecorder.setAudioSource(Integer.parseInt(inputAudioSource));
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast("Source not available; " + e.getMessage());
                            }
                            mediaRecorder.setOutputFormat(Integer.parseInt(format));
                            final String encoder = preferences.getString("encoder", "1");
                            try {
                                mediaRecorder.setAudioEncoder(Integer.parseInt(encoder));
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast(getString(R.string.encoder_error) + "; " + e.getMessage());
                                return;
                            }
                            mediaRecorder.setOutputFile(filePath + name);
                            try {
                                mediaRecorder.prepare();
                            } catch (final Exception e) {
                                showToast(getString(R.string.start_failed) + "; p1 ; " + e.getMessage());
                                AppHelper.onRecorderError();
                                mediaRecorder.reset();
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            try {
                                mediaRecorder.start();
                            } catch (final Exception e) {
                                showToast(getString(R.string.start_failed) + "; s2 ; " + e.getMessage());
                                AppHelper.onRecorderError();
                                mediaRecorder.reset();
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            break;
                        }

                        // wav
                        case 14: {
                            wavRecorder = new WavRecorder(this);
                            int ok = 0;
                            try {
                                ok = wavRecorder.start();
                            } catch (final Exception e) {
                                AppHelper.onRecorderError();
                                e.printStackTrace();
                            }
                            if (ok == 0) {
                                showToast(getString(R.string.start_failed) + "; s22");
                                return;
                            }
                            break;
                        }

                        // mp3
                        case 15: {
                            try {
                                mp3Recorder =
                                        new Recorder(this);
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast(getString(R.string.format_error) + "; s21c");
                                return;
                            }
                            int ok = 0;
                            try {
                                final Recorder recorder = mp3Recorder;
                                if (Recorder.available) {
                                    final SharedPreferences recorderPreferences =
                                            PreferenceManager.getDefaultSharedPreferences(recorder.context);
                                    final int sampleRate = Integer.parseInt(recorderPreferences.getString(
                                            recorder.context.getString(R.string.PREF_SAMPLE_RATE),
                                            String.valueOf(AppHelper.getDefaultSampleRate())));
                                    final int bitrate = Integer.parseInt(recorderPreferences.getString(
                                            recorder.context.getString(R.string.PREF_BITRATE),
                                            recorder.context.getString(R.string.PREF_BITRATE_INI)));
                                    final int channels = recorderPreferences.getString(
                                            recorder.context.getString(R.string.PREF_STEREO),
                                            recorder.context.getString(R.string.PREF_STEREO_INI)).equals("Stereo") ? 2 : 1;
                                    final int mode = recorderPreferences.getString(
                                            recorder.context.getString(R.string.PREF_STEREO),
                                            recorder.context.getString(R.string.PREF_STEREO_INI)).equals("Stereo") ? 0 : 3;
                                    final int channelConfig;
                                    if (recorderPreferences.getString(
                                            recorder.context.getString(R.string.PREF_STEREO),
                                            recorder.context.getString(R.string.PREF_STEREO_INI)).equals("Stereo")) {
                                        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                                    } else {
                                        channelConfig = AudioFormat.CHANNEL_IN_MONO;
                                    }
                                    final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                                            AudioFormat.ENCODING_PCM_16BIT);
                                    AppHelper.logDebug();
                                    if (minBufferSize > 0) {
                                        recorder.buffer = new short[minBufferSize];
                                        recorder.audioRecord = new AudioRecord(
                                                Integer.parseInt(recorderPreferences.getString("source", "1")),
                                                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                        recorder.outputPath = AppHelper.recordingDir
                                                + AppHelper.recordingFileName.substring(0, AppHelper.recordingFileName.length() - 4)
                                                + ".mp3";
                                        recorder.ini2(channels, sampleRate, bitrate, mode, 2, recorder.outputPath);
                                        recorder.recording = true;
                                        recorder.audioRecord.startRecording();
                                        new Thread(new RecorderLoop(recorder)).start();
                                        ok = 1;
                                    }
                                }
                            } catch (final Exception e) {
                                AppHelper.onRecorderError();
                                e.printStackTrace();
                                ok = 0;
                            }
                            if (ok == 0) {
                                showToast(getString(R.string.format_error) + "; s21");
                                return;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Add record to database
                    try {
                        RecordingDatabase
                                db =
                                new RecordingDatabase(this);
                        final RecordingEntry
                                deteil =
                                new RecordingEntry(AppHelper.phoneNumber, callType,
                                        "", "", "",
                                        extension.substring(1, 4), name,
                                        String.valueOf(timeLong), "", AppHelper.callInfo,
                                        true, false);
                        AppHelper.setRecordId(db.addRecord(deteil));
                        db.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        final Bundle b = new Bundle();
                        b.putString("RecordingService", "db.addRecord");
                        AppHelper.logException(e, b);
                    }
                    recordStartTime = System.currentTimeMillis();
                    AppHelper.setStateRecording();
                    refreshNotification();
                    AppHelper.logDebug();
                    Log.i(getClass().getSimpleName(), "Recording");
                } else {
                    showToast(getString(R.string.failed_to_create_directory));
                }
            }

        }
    }

    final void stopRecording() {
        int ok;
        AppHelper.logDebug();
        if (AppHelper.getState() != 2) {
            return;
        }
        durationSeconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        switch (Integer.parseInt(preferences.getString("output", "1"))) {
            case MediaRecorder.OutputFormat.MPEG_4:
            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
            case MediaRecorder.OutputFormat.AAC_ADTS: {

                if (mediaRecorder != null) {

                    try {
                        mediaRecorder.stop();
                    } catch (final Exception e) {
                        showToast(getString(R.string.stop_failed));
                        AppHelper.onRecorderError();
                    }
                    try {
                        mediaRecorder.release();
                        mediaRecorder = null;
                    } catch (final Exception e) {
                        showToast(getString(R.string.stop_failed) + "; " + e.getMessage());
                        AppHelper.onRecorderError();
                    }

                    saveRecording();
                }
                break;
            }
            case 14: {
                ok = 0;
                AppHelper.setStateSaving();
                refreshNotification();
                try {
                    ok = wavRecorder.stop();
                } catch (final Exception e) {
                    AppHelper.onRecorderError();
                    e.printStackTrace();
                }
                AppHelper.recordingFileName = AppHelper.recordingFileName.substring(0, AppHelper.recordingFileName.length() - 4) + ".wav";

                if (ok == 0) {
                    showToast(getString(R.string.format_error) + "; stop r2");
                }
                break;
            }
            case 15: {

                ok = 0;
                try {
                    ok = mp3Recorder.stop();
                } catch (final Exception e) {
                    AppHelper.onRecorderError();
                    e.printStackTrace();
                }
                AppHelper.recordingFileName = mp3Recorder.outputFile.getName();

                if (ok == 0) {
                    showToast(getString(R.string.format_error) + "; stop r1");
                }
                saveRecording();
                break;
            }
            default:
                break;
        }

        return;
    }

    final void saveRecording() {
        File f1 = null;
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        final RecordingDatabase db = new RecordingDatabase(this);
        final RecordingEntry deteil = db.getRecord(AppHelper.getRecordId());
        deteil.duration = AppHelper.formatDuration(durationSeconds);

        switch (Integer.parseInt(preferences.getString("output", "1"))) {
            case MediaRecorder.OutputFormat.MPEG_4:
            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
            case MediaRecorder.OutputFormat.AAC_ADTS: {
                f1 = new File(AppHelper.recordingDir + AppHelper.recordingFileName);
                break;
            }
            case 14: {
                AppHelper.setStateSaving();
                refreshNotification();
                wavRecorder.stop();
                deteil.fileName = AppHelper.recordingFileName.substring(0, AppHelper.recordingFileName.length() - 4) + ".wav";
                deteil.format = "WAV";
                deteil.pendingEncoding = true;

                f1
                        = new File(AppHelper.recordingDir + AppHelper.recordingFileName.substring(0, AppHelper.recordingFileName.length() - 4) + ".wav");
                mp3Recorder = null;
                break;
            }
            case 15: {
                deteil.fileName = mp3Recorder.outputFile.getName();
                deteil.format = "MP3";
                f1 = mp3Recorder.outputFile;
                mp3Recorder = null;
                break;
            }
            default: {
                f1 = null;
                break;
            }
        }
        AppHelper.registerFile(f1);
        long size = 0;
        if (f1 != null) {
            size = f1.length();
        }
        deteil.size = AppHelper.formatSize(size);
        db.updateRecord(deteil);
        db.close();

        AppHelper.setStateIdle();
        refreshNotification();
        AppHelper.onRecordingFinished();
        AppHelper.logDebug();
        Log.i(getClass().getSimpleName(), "Recording Stopped");

        AppHelper.updateRecordings(getBaseContext());

        String
                minLengthR =
                preferences.getString("smallSize", "0");
        final int minSize = Integer.valueOf(minLengthR);
        new StringBuilder("sL=").append(durationSeconds).append(" < small=").append(minSize);
        AppHelper.logDebug();
        if (durationSeconds < minSize) {
            new StringBuilder("deleting... ").append(AppHelper.recordingFileName);
            AppHelper.logDebug();
            AppHelper.deleteRecording(AppHelper.recordingFileName);
            if (f1 != null) {
                try {
                    f1.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Show view after call notification
            final boolean showAfter = preferences.getBoolean("afterCall", false);
            if (showAfter) {
                final SharedPreferences sDC = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                final Intent FC = new Intent(RecordingService.this, AudioPlayer.class);
                final Bundle b = new Bundle();
                b.putString("path", AppHelper.recordingDir + AppHelper.recordingFileName);
                FC.putExtras(b);
                FC.setAction("play");

                PendingIntent pi = PendingIntent.getActivity(this, 0, FC, PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Builder
                        builder =
                        new NotificationCompat.Builder(this);
                builder.setContentIntent(pi);
                builder.setSmallIcon(R.drawable.ic_stat_new);
                if (sDC.getBoolean("showtext", true)) {
                    builder.setTicker(getString(R.string.new_call));
                }
                builder.setWhen(System.currentTimeMillis());
                builder.setContentText(AppHelper.callerLabel);
                builder.setContentTitle(AppHelper.getNotificationTitle());
                builder.setAutoCancel(true);
                builder.setLargeIcon(AppHelper.getContactPhoto(AppHelper.phoneNumber));
                builder.setContentInfo(getString(R.string.new_call));

                final Intent ii = new Intent(RecordingService.this, AudioPlayer.class);
                ii.putExtra("path", AppHelper.recordingDir + AppHelper.recordingFileName);
                ii.setAction("share");
                pi = PendingIntent.getActivity(this, 0, ii, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_share, getString(R.string.share), pi);

                final Intent delI = new Intent(RecordingService.this, AudioPlayer.class);
                delI.putExtra("path", AppHelper.recordingDir + AppHelper.recordingFileName);
                delI.setAction("delete");
                pi = PendingIntent.getActivity(this, 0, delI, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_delete, getString(R.string.delete), pi);

                notificationManager.notify(notificationId, builder.build());
            }

            try {
                boolean sync = true;

                // check if wi-fi only
                final boolean onWiFiOnly = preferences.getBoolean("dropboxWifi", false);
                if (onWiFiOnly) {
                    final ConnectivityManager
                            connManager =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo
                            mW =
                            connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    sync = mW != null && mW.isConnected();
                }

                if (sync) {
                    // upload to drop box
                    final String
                            mAccessToken =
                            preferences.getString(getString(R.string.PREF_DROPBOX_TOKEN), null);
                    if (mAccessToken != null) {
                        AppHelper.logDebug();
                        final AppKeyPair
                                appKeys =
                                new AppKeyPair(AppHelper.decodeKey(AppHelper.dropboxKey),
                                        AppHelper.decodeKey(AppHelper.dropboxSecret));
                        final AndroidAuthSession
                                session =
                                new AndroidAuthSession(appKeys);
                        session.setOAuth2AccessToken(mAccessToken);
                        final DropboxAPI<AndroidAuthSession> mDBApi2 = new DropboxAPI<AndroidAuthSession>(session);
                        // check if session is ok
                        final
                        AndroidAuthSession
                                aS =
                                (AndroidAuthSession) mDBApi2.getSession();
                        if (aS.isLinked()) {

                            new Thread(new DropboxUploadTask(this, mDBApi2)).start();

                        } else {
                            AppHelper.logDebug();
                        }
                    } else {
                        AppHelper.logDebug();
                    }
                }

                // Google Drive
                if (sync && preferences.getBoolean(getString(R.string.PREF_GOOGLE_DRIVE), false)) {
                    final com.WelreTix.RecLib.drive.GoogleDriveUploadTask
                            googleDriveUploadTask =
                            new com.WelreTix.RecLib.drive.GoogleDriveUploadTask(AppHelper.getDriveClient());
                    googleDriveUploadTask.execute(AppHelper.getLastFile());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                AppHelper.reportException(e);
            }
            Ini.tracker.trackEvent("service", "recording", "recording successful");
        }

        return;
    }

    final void showOverlay() {
        if (!overlayShown) {
            windowManager.addView(overlayView, overlayParams);
            overlayShown = true;
            if (AppHelper.getState() == 2) {
                recordButton.setImageResource(R.drawable.ic_bigrec2on);
            } else {
                recordButton.setImageResource(R.drawable.ic_bigrec2_off10);
            }
        }

        return;
    }

    final void showToast(final String string) {
        Toast.makeText(this, getString(R.string.recording_service) + ": " + string, Toast.LENGTH_LONG).show();
    }

    private void showNotification(final String text, final int resId) {
        notifyIntent = new Intent(this, Init.class);
        notifyPendingIntent =
                PendingIntent.getActivity(this, 0, notifyIntent, 0);

        final NotificationCompat.Builder
                builder =
                new NotificationCompat.Builder(this);
        builder.setContentIntent(notifyPendingIntent);
        builder.setSmallIcon(resId);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentText(text);
        builder.setContentTitle(AppHelper.getNotificationTitle());

        if (AppHelper.getState() == 2) {
            builder.setContentInfo(getString(R.string.recording_tab));
        } else {
            builder.setContentInfo(getString(R.string.started));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final RemoteViews
                    contentView =
                    new RemoteViews(getPackageName(), R.layout.not);

            String appName = getString(R.string.app_name);
            if (AppHelper.getEdition().equals("2")) {
                appName += " Pro";
            }
            contentView.setTextViewText(R.id.notification_title, AppHelper.isDemo() ? appName + "-De" : appName);

            PendingIntent pendingIntent = null;
            switch (AppHelper.getState()) {
                case 2: {
                    contentView.setImageViewResource(R.id.notification_image,
                            R.drawable.ic_bigrec2on);
                    contentView.setTextViewText(R.id.notification_text,
                            getString(R.string.recStart));
                    contentView.setViewVisibility(R.id.button1, View.VISIBLE);
                    contentView.setTextViewText(R.id.button1,
                            getString(R.string.cancel));
                    final Intent in = new Intent(stopRecAction);
                    pendingIntent =
                            PendingIntent.getBroadcast(this, 0, in, 0);
                    break;
                }
                case 1: {
                    contentView.setImageViewResource(R.id.notification_image,
                            R.drawable.ic_bigrec2_off00);
                    contentView.setTextViewText(R.id.notification_text,
                            getString(R.string.recWaiting));
                    contentView.setViewVisibility(R.id.button1, View.VISIBLE);
                    contentView
                            .setTextViewText(R.id.button1, getString(R.string.stop));
                    final Intent intent = new Intent(stopServAction);
                    pendingIntent =
                            PendingIntent.getBroadcast(this, 0, intent, 0);
                    break;
                }
                case 3: {
                    contentView.setImageViewResource(R.id.notification_image,
                            R.drawable.ic_bigrec2on);
                    contentView.setTextViewText(R.id.notification_text,
                            getString(R.string.saving));
                    contentView.setViewVisibility(R.id.button1, View.GONE);
                    break;
                }
            }
            contentView.setOnClickPendingIntent(R.id.button1, pendingIntent);
            builder.setContent(contentView);
        }

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        final boolean showText = preferences.getBoolean("showtext", true);
        if (showText) {
            builder.setTicker(text);
        }

        try {
            startForeground(foregroundId, builder.build());
        } catch (final Exception e) {
            AppHelper.logException(e, null);
            e.printStackTrace();
        }
    }

    public final void refreshNotification() {


        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        switch (AppHelper.getState()) {
            case 1: {
                // Waiting for a call
                if (preferences.getString("notificationType", "ERR").equals("service")) {
                    showNotification(getString(R.string.recWaiting),
                            R.drawable.ic_stat_notify_micro_black);
                } else {
                    stopForeground(true);
                }
                if (overlayShown) {
                    recordButton.setImageResource(R.drawable.ic_bigrec2_off10);
                }
                break;
            }
            case 3: {
                // Currently saving
                if (preferences.getString("notificationType", "ERR").equals("service") || preferences.getString("notificationType", "ERR").equals("recording")) {
                    showNotification(getString(R.string.saving), R.drawable.ic_stat_saving);
                }
                break;
            }
            case 2: { // Recording
                if (preferences.getString("notificationType", "ERR").equals("service") || preferences.getString("notificationType", "ERR").equals("recording")) {
                    showNotification(getString(R.string.recStart), R.drawable.ic_stat_notify_micro);
                } else {
                    try {
                        notifyIntent = new Intent(this, null);
                        notifyPendingIntent =
                                PendingIntent.getActivity(this, 0, notifyIntent, 0);

                        final NotificationCompat.Builder
                                builder =
                                new NotificationCompat.Builder(this);
                        builder.setSmallIcon(R.drawable.ic_stat_notify_trans);
                        builder.setContentIntent(notifyPendingIntent);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setContentText("");
                        startForeground(foregroundId, builder.build());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                if (overlayShown) {
                    recordButton.setImageResource(R.drawable.ic_bigrec2on);
                }
                break;
            }
        }
        AppHelper.onStateChanged();
    }

}
