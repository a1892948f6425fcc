/*
 * Records a phone call to a file, keeps a CallRecord row for it, and after the call sizes it,
 * moves it, notifies about it and uploads it according to the settings. onStartCommand starts a
 * recording when a call is in progress and the service is waiting, and otherwise stops the
 * service, so onDestroy stops any running recording. startRecording picks a backend from the
 * format code: MediaRecorder for the container formats, AudioRecorder for 14 and Recorder for 15.
 * It then adds the row and moves state to 2. stopRecording stops the same backend and hands over
 * to saveRecording, which updates the row, returns state to 1 and then either deletes a short
 * recording or shows the after-call notification and starts uploads. refreshNotification keeps the
 * foreground notification and the widget in step with state.
 */
package com.welretix.digitalcallrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.AudioPlayer;
import com.welretix.digitalcallrecorder.activities.Init;
import com.welretix.digitalcallrecorder.activities.SettingsActivity;
import com.welretix.digitalcallrecorder.activities.ToggleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.AudioRecorder;
import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.DropboxClientHolder;
import unnamed.RecorderPrefs;

/**
 * Records one call: PhoneReceiver starts it at OFFHOOK and stops it at IDLE, ToggleService stops
 * or starts it during the call. Recording stops and is saved in onDestroy.
 */
public class RecordingService extends Service {

    static String statusText;
    /**
     * Set only when a recording reaches state 2; stopRecording subtracts it from the current time
     * to get durationSeconds.
     */
    private long recordStartTime = 0L;
    /**
     * Whole seconds of the last recording, truncated: 61999 ms gives 61. saveRecording formats it
     * for the row and compares it with the small-recordings setting.
     */
    private int durationSeconds = 0;
    /**
     * Assigned in onStartCommand; saveRecording uses it for the after-call notification, so that
     * path relies on a start command having run first.
     */
    NotificationManager notificationManager;

    private Intent notifyIntent;
    /**
     * Id of the ongoing notification passed to startForeground; every refresh replaces the
     * notification under this id.
     */
    private final int foregroundId = 8523;
    /**
     * Separate id for the after-call notification, so stopForeground(true) or a later foreground
     * refresh does not remove or replace it.
     */
    private final int notificationId = 1245;
    private PendingIntent notifyPendingIntent;
    /**
     * At most one of these three backends is used per recording, chosen by format; stopRecording
     * clears mediaRecorder and saveRecording clears the other two.
     */
    private MediaRecorder mediaRecorder;
    private AudioRecorder wavRecorder;
    private Recorder mp3Recorder;
    /**
     * The recording's folder (ends in "/"), its file name, its format code as a string and the id
     * of its CallRecord row.
     */
    private String recordingDir;
    private String recordingFileName;
    /**
     * Read from the settings once per recording and parsed back to an int in each switch, so stop
     * and save use the format the recording started with even if the setting changes during the
     * call.
     */
    private String format;
    /**
     * -1 until addRecord returns an id; saveRecording loads the row by this value.
     */
    private long recordId = -1;
    /**
     * 1 waiting (in a call, not recording), 2 recording, 3 saving. App.isRecording is true in 2.
     */
    private int state = 1;

    public RecordingService() {
        mediaRecorder = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        new StringBuilder("onStartCommand f").append(flags).append(" ").append(startId);
        Log.i(getClass().getSimpleName(), "Starting Service");

        // Fetched before refreshNotification and before any recording, so later saveRecording
        // calls in this instance have it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared on every start command; stopRecording sets it again from recordStartTime.
        durationSeconds = 0;
        // From O every start must be followed by startForeground, which refreshNotification calls.
        refreshNotification();

        // A start command while no call is in progress stops the service; onDestroy then stops and
        // saves a recording that is in state 2.
        if (App.callInProgress) {
            // In state 2 or 3 a repeated start command only refreshes the notification, so a
            // second recorder is not opened on the same call.
            if (state == 1) {
                Log.i(getClass().getSimpleName(), "Call detected, recording");
                startRecording();
            }
        } else {
            stopSelf();
        }

        Log.i(getClass().getSimpleName(), "Service Started");
        // After a kill the system may recreate the service and call this with a null intent; the
        // intent is not read, and the new instance starts in state 1 and checks App.callInProgress
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder("onDestroy() state=").append(state);

        if (state == 2) {
            stopRecording();
        }

        Log.i(getClass().getSimpleName(), "Service Stopped");
        DsUtils.updateWidget();
    }

    final void startRecording() {
        // Only a waiting service starts a recording; in state 2 or 3 the method does nothing.
        if (state == 1) {
            App.sdkHelper.sendEvent("service", "starting", "recording starting");
                // Make path for recording
                String filePath;
                // The path is joined to ".nomedia" and to the file name by plain concatenation, so
                // it has to end with a separator for the files to land inside the folder.
                filePath = RecorderPrefs.getStoragePath();
                final File dir = new File(filePath);
                // Passes when the folder already exists or mkdirs creates it; a regular file at
                // that path fails both checks and ends in the else branch toast.
                if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
                    // Prevent the data being indexed by the system.
                    final File nomedia = new File(filePath + ".nomedia");
                    if (!nomedia.exists()) {
                        try {
                            // If the marker cannot be created the method returns before any
                            // recorder is opened, and state stays 1.
                            nomedia.createNewFile();
                        } catch (final IOException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.failed_to_create_directory));
                            return;
                        }
                    }
                    recordingDir = filePath;
                    format = String.valueOf(RecorderPrefs.getFormat());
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
                    // The built name is used unchanged as the file name on disk, as the row's
                    // fileName and later as the Dropbox and Drive title.
                    final String name = DsUtils.buildFileName();

                    // Start recording
                    recordingFileName = name;
                    // Shared full output path; the mp3 branch passes it to ini2 as the file the
                    // encoder writes.
                    App.recordingPath = filePath + name;
                    // The MediaRecorder formats follow the order that class requires: source,
                    // output format, encoder, output file, prepare, start. Calling these out of
                    // order throws IllegalStateException.
                    switch (Integer.parseInt(format)) {
                        case MediaRecorder.OutputFormat.THREE_GPP: // 3gp
                        case MediaRecorder.OutputFormat.MPEG_4: // mp4
                        case MediaRecorder.OutputFormat.AMR_NB: // amr
                        case MediaRecorder.OutputFormat.AMR_WB: // amr
                        case MediaRecorder.OutputFormat.AAC_ADTS: { // aac
                            mediaRecorder = new MediaRecorder();
                            String
                                    inputAudioSource =
                                    String.valueOf(RecorderPrefs.getSource());
                            try {
                                // The source comes from the settings; if the device refuses it,
                                // the recorder is released and the method returns before any row
                                // is added, leaving state 1.
                                mediaRecorder.setAudioSource(Integer.parseInt(inputAudioSource));
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast("Source not available; " + e.getMessage());
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            mediaRecorder.setOutputFormat(Integer.parseInt(format));
                            final String encoder = String.valueOf(RecorderPrefs.getEncoder());
                            try {
                                mediaRecorder.setAudioEncoder(Integer.parseInt(encoder));
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast(getString(R.string.encoder_error) + "; " + e.getMessage());
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            // The output file has no extension added here, so its name is exactly
                            // filePath plus name.
                            mediaRecorder.setOutputFile(filePath + name);
                            try {
                                mediaRecorder.prepare();
                            } catch (final Exception e) {
                                showToast(getString(R.string.start_failed) + "; p1 ; " + e.getMessage());
                                // After a failed prepare or start the recorder is reset and
                                // released and the field is cleared, so the microphone is not held
                                // and state stays 1.
                                mediaRecorder.reset();
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            try {
                                mediaRecorder.start();
                            } catch (final Exception e) {
                                showToast(getString(R.string.start_failed) + "; s2 ; " + e.getMessage());
                                mediaRecorder.reset();
                                mediaRecorder.release();
                                mediaRecorder = null;
                                return;
                            }
                            break;
                        }

                        // wav
                        case 14: {
                            // In the wav branch, AudioRecorder.startRecording reports success as a
                            // non-zero int.
                            wavRecorder = new AudioRecorder();
                            // Starts at 0 so that an exception thrown by startRecording counts as
                            // a failure.
                            int ok = 0;
                            try {
                                ok = wavRecorder.startRecording();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                            if (ok == 0) {
                                showToast(getString(R.string.start_failed) + "; s22");
                                // On failure the method returns while still in state 1, so no row
                                // is added and stopRecording ignores this attempt.
                                return;
                            }
                            break;
                        }

                        // mp3
                        case 15: {
                            try {
                                // Creating the encoder wrapper is guarded on its own, so a failure
                                // here shows a different code (s21c) from a failure while setting
                                // up audio (s21).
                                mp3Recorder =
                                        new Recorder();
                            } catch (final Exception e) {
                                e.printStackTrace();
                                showToast(getString(R.string.format_error) + "; s21c");
                                return;
                            }
                            int ok = 0;
                            try {
                                final Recorder recorder = mp3Recorder;
                                // If the library is not loaded, ok stays 0 and the format error
                                // toast is shown.
                                if (Recorder.libraryLoaded) {
                                    final int sampleRate = RecorderPrefs.getSampleRate();
                                    final int bitrate = RecorderPrefs.getBitrate();
                                    // Always mono: no setting asks for stereo.
                                    final int channels = 1;
                                    final int mode = 3;
                                    final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                                    // getMinBufferSize returns a negative error code for an
                                    // unsupported rate and channel pair; the > 0 check then leaves
                                    // ok at 0.
                                    final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                                            AudioFormat.ENCODING_PCM_16BIT);
                                    if (minBufferSize > 0) {
                                        // The sample buffer gets exactly minBufferSize elements,
                                        // and the AudioRecord is created with the same size.
                                        recorder.buffer = new short[minBufferSize];
                                        // Uses the same source setting as the MediaRecorder
                                        // branch, with mono 16-bit PCM at the configured rate.
                                        recorder.audioRecord = new AudioRecord(
                                                RecorderPrefs.getSource(),
                                                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                        DsUtils.applyVoiceCallSource(recorder.audioRecord);
                                        // The output path is App.recordingPath, the same filePath
                                        // plus name that saveRecording later measures.
                                        recorder.ini2(channels, sampleRate, bitrate, mode, 2, App.recordingPath);
                                        // The flag is set before the capture starts and before the
                                        // loop thread exists, so it is already true when that
                                        // thread can first run.
                                        recorder.recording = true;
                                        recorder.audioRecord.startRecording();
                                        recorder.loopThread = new Thread(new RecordingLoop(recorder));
                                        recorder.loopThread.start();
                                        // Success is recorded only after the loop thread has been
                                        // started.
                                        ok = 1;
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                                ok = 0;
                                // An AudioRecord made before the failure is freed, so the microphone is
                                // not held.
                                if (mp3Recorder.audioRecord != null) {
                                    mp3Recorder.audioRecord.release();
                                }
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
                        // A database failure is only logged: the recording keeps running and
                        // recordId keeps its previous value.
                        CallRecordDatabase
                                db =
                                new CallRecordDatabase(this);
                        final CallRecord
                                deteil =
                                new CallRecord();
                        deteil.fileName = name;
                        // New (not yet played) and not locked.
                        deteil.isNew = true;
                        deteil.isLocked = false;
                        // The returned id is what saveRecording later uses to reload and update
                        // this row.
                        recordId = db.addRecord(deteil);
                        db.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    // The start time, the state and App.isRecording are set only after the backend
                    // has started, and then the notification is redrawn in its recording form.
                    recordStartTime = System.currentTimeMillis();
                    state = 2;
                    App.isRecording = true;
                    refreshNotification();
                    Log.i(getClass().getSimpleName(), "Recording");
                } else {
                    // Reached when the folder neither exists nor could be created; nothing is
                    // recorded.
                    showToast(getString(R.string.failed_to_create_directory));
                }
        }
    }

    final void stopRecording() {
        int ok;
        // Guards direct calls; onDestroy already checks for state 2, so a waiting or saving
        // service is left alone.
        if (state != 2) {
            return;
        }
        durationSeconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
        switch (Integer.parseInt(format)) {
            case MediaRecorder.OutputFormat.MPEG_4:
            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
            case MediaRecorder.OutputFormat.AAC_ADTS: {

                if (mediaRecorder != null) {

                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid audio was
                        // captured, for example when it is stopped right after start; the toast
                        // reports this, and release and save still run.
                        mediaRecorder.stop();
                    } catch (final Exception e) {
                        showToast(getString(R.string.stop_failed));
                    }
                    try {
                        mediaRecorder.release();
                        mediaRecorder = null;
                    } catch (final Exception e) {
                        showToast(getString(R.string.stop_failed) + "; " + e.getMessage());
                    }

                    // Called only when a recorder existed, after it has been released, so the file
                    // is complete when saveRecording measures its length.
                    saveRecording();
                }
                break;
            }
            case 14: {
                ok = 0;
                // State 3 is set before the WAV stop so the notification shows saving and hides
                // its button while wavRecorder.stopRecording runs.
                state = 3;
                refreshNotification();
                try {
                    ok = wavRecorder.stopRecording();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // stopRecording has written the ".wav" next to the ".tmp" and deleted the latter;
                // when it fails the ".tmp" stays and the row keeps its name.
                if (ok != 0) {
                    // Removes the last four characters and appends ".wav", so "rec.tmp" becomes
                    // "rec.wav".
                    recordingFileName = recordingFileName.substring(0, recordingFileName.length() - 4) + ".wav";
                }

                if (ok == 0) {
                    showToast(getString(R.string.format_error) + "; stop r2");
                }
                saveRecording();
                break;
            }
            case 15: {

                ok = 0;
                try {
                    // A failed mp3 stop is reported but the recording is still saved, so the row
                    // gets a duration and a size.
                    ok = mp3Recorder.stopRecording();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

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

    /**
     * Loads the row added by startRecording, sets its duration and size, moves the file for
     * storage type 3, and returns the service to state 1. It then deletes short recordings, or
     * notifies about and uploads the others.
     */
    final void saveRecording() {
        File f1 = null;

        final CallRecordDatabase db = new CallRecordDatabase(this);
        final CallRecord deteil = db.getRecord(recordId);
        // formatElapsedTime turns seconds into a clock string, so 61 becomes "01:01".
        deteil.elapsedText = DateUtils.formatElapsedTime(durationSeconds);

        switch (Integer.parseInt(format)) {
            case MediaRecorder.OutputFormat.MPEG_4:
            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
            case MediaRecorder.OutputFormat.AAC_ADTS: {
                f1 = new File(recordingDir + recordingFileName);
                break;
            }
            case 14: {
                // Only the wav case rewrites the row's name, because only that case renames the
                // file in stopRecording.
                deteil.fileName = recordingFileName;

                f1
                        = new File(recordingDir + recordingFileName);
                // The backend is dropped here rather than in stopRecording, so the next recording
                // creates a new one.
                wavRecorder = null;
                break;
            }
            case 15: {
                f1 = new File(recordingDir + recordingFileName);
                mp3Recorder = null;
                break;
            }
            default: {
                f1 = null;
                break;
            }
        }
        long size = 0;
        // An unknown format leaves f1 null, and the row then records a size of 0.
        if (f1 != null) {
            size = f1.length();
        }
        deteil.length = DsUtils.formatSize(size);
        db.updateRecord(deteil);
        db.close();
        // Storage type 3 records in the private folder; the file moves into the picked tree now.
        if (f1 != null && RecorderPrefs.getStorageType() == 3) {
            moveToDocumentTree(f1);
        }

        // Back to waiting, so a toggle later in the same call can start a new recording through
        // startRecording.
        state = 1;
        App.isRecording = false;
        DsUtils.updateWidget();
        DsUtils.recordStats();
        Log.i(getClass().getSimpleName(), "Recording Stopped");

        DsUtils.sendRefreshBroadcast();

        // The setting is in seconds and compared with the truncated duration: 3 < 5 deletes the
        // recording, while 5 keeps it.
        final int minSize = RecorderPrefs.getSmallRecordings();
        new StringBuilder("sL=").append(durationSeconds).append(" < small=").append(minSize);
        if (durationSeconds < minSize) {
            // Removes the recording by name through DsUtils, then the local file; for storage type
            // 3 the local file was already moved, so f1.delete only returns false.
            DsUtils.deleteRecording(recordingFileName);
            if (f1 != null) {
                try {
                    f1.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Show view after call notification
            final boolean showAfter = RecorderPrefs.isAfterCall();
            if (showAfter) {
                // The player takes the full path, or the document name for storage type 3.
                final String path = RecorderPrefs.getStorageType() != 3 ? recordingDir + recordingFileName : recordingFileName;

                // The play, share and delete intents use request codes 0, 1 and 2 and different
                // actions, so they stay three separate PendingIntents. FLAG_UPDATE_CURRENT makes
                // each one carry the latest path.
                final Intent FC = new Intent(RecordingService.this, AudioPlayer.class);
                final Bundle b = new Bundle();
                b.putString("path", path);
                FC.putExtras(b);
                FC.setAction("play");

                PendingIntent pi = PendingIntent.getActivity(this, 0, FC, PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Builder
                        builder =
                        new NotificationCompat.Builder(this, "after_call");
                builder.setContentIntent(pi);
                builder.setSmallIcon(R.drawable.ic_stat_new);
                builder.setWhen(System.currentTimeMillis());
                // Falls back to the raw number when the lookup returns null.
                final String callerLabel = DsUtils.lookupName(App.lastNumber);
                builder.setContentText(callerLabel != null ? callerLabel : App.lastNumber);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setAutoCancel(true);
                builder.setContentInfo(getString(R.string.new_call));

                final Intent ii = new Intent(RecordingService.this, AudioPlayer.class);
                ii.putExtra("path", path);
                ii.setAction("share");
                pi = PendingIntent.getActivity(this, 1, ii, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_share, getString(R.string.share), pi);

                final Intent delI = new Intent(RecordingService.this, AudioPlayer.class);
                delI.putExtra("path", path);
                delI.setAction("delete");
                pi = PendingIntent.getActivity(this, 2, delI, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_delete, getString(R.string.delete), pi);

                notificationManager.notify(notificationId, builder.build());
            }

            try {
                // Stays true unless wi-fi-only is on, so by default both uploads run on any
                // network.
                boolean sync = true;

                // check if wi-fi only
                final boolean onWiFiOnly = RecorderPrefs.isOnlyWifi();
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
                            RecorderPrefs.isDropbox() ? RecorderPrefs.getDropboxToken() : null;
                    if (mAccessToken != null) {
                        // Sets up the client that uploadToDropbox needs before the upload thread
                        // starts.
                        DropboxClientHolder.init(mAccessToken);
                        uploadToDropbox(recordingFileName);
                    }
                }

                // Google Drive
                if (sync && RecorderPrefs.isGoogleDrive()) {
                    // Uses the same wi-fi gate as Dropbox, and is checked separately so either
                    // service can run alone.
                    uploadToDrive(recordingFileName);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Sent only for recordings that are kept; deleted short recordings send no event.
            App.sdkHelper.sendEvent("service", "recording", "recording successful");
        }

        return;
    }

    /**
     * Copies the file into the document tree picked for storage type 3, then deletes the file.
     */
    private void moveToDocumentTree(final File file) {
        try {
            // Creates a document with the same name and the configured MIME type in the tree
            // stored in the settings, then copies the bytes. The local file is deleted only if the
            // copy returns without an exception.
            final DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(RecorderPrefs.getStorageUri()));
            final DocumentFile document = tree.createFile(DsUtils.getMimeType(), file.getName());
            final InputStream in = new FileInputStream(file);
            final OutputStream out = getContentResolver().openOutputStream(document.getUri());
            copy(in, out);
            file.delete();
        } catch (final Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.error) + " " + getString(R.string.storage) + " " + getString(R.string.directory));
        }
    }

    /**
     * Opens the saved recording: the file in the storage folder, or the document for type 3.
     */
    private InputStream openRecording(final String name) throws IOException {
        // Storage type 3 reads through the content resolver from the document found by name; other
        // types read the file in recordingDir.
        if (RecorderPrefs.getStorageType() == 3) {
            return getContentResolver().openInputStream(DsUtils.findDocumentFile(name).getUri());
        }
        return new FileInputStream(recordingDir + name);
    }

    /**
     * Copies in to out and closes both.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1. The finally block closes both
            // streams even when a read or write throws.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Uploads the recording to the root of the app's Dropbox folder on its own thread.
     * DropboxClientHolder.init must have run.
     */
    private void uploadToDropbox(final String name) {
        // The upload runs on a new thread because Android does not allow network I/O on the main
        // thread; failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InputStream in = openRecording(name);
                    try {
                        // The Dropbox path is "/" plus the file name, and the input stream is
                        // closed in the finally block whether or not the upload succeeds.
                        DropboxClientHolder.getClient().files().uploadBuilder("/" + name).uploadAndFinish(in);
                    } finally {
                        in.close();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uploads the recording into the Drive folder chosen in the settings ("0": the root folder).
     * Without a client and a signed-in account nothing is uploaded.
     */
    private void uploadToDrive(final String name) {
        // The client is created once from the last signed-in account and kept in App, so later
        // uploads reuse it.
        if (App.driveResourceClient == null) {
            final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account == null) {
                return;
            }
            App.driveResourceClient = Drive.getDriveResourceClient(this, account);
        }
        final DriveResourceClient client = App.driveResourceClient;
        final String drivePath = RecorderPrefs.getDrivePath();
        // Any value other than "0" is taken as an encoded DriveId string and decoded to a folder.
        final Task<DriveFolder> folderTask = drivePath.equals("0") ? client.getRootFolder()
                : Tasks.forResult(DriveId.decodeFromString(drivePath).asDriveFolder());
        final Task<DriveContents> contentsTask = client.createContents();
        // The continuation runs after both the folder and the contents are ready; a Task
        // continuation without an executor runs on the main thread. If either task failed,
        // getResult throws inside then and no file is created.
        Tasks.whenAll(folderTask, contentsTask).continueWithTask(new Continuation<Void, Task<DriveFile>>() {
            @Override
            public Task<DriveFile> then(@NonNull final Task<Void> task) throws Exception {
                final DriveContents contents = contentsTask.getResult();
                // Fills the new Drive contents with the recording's bytes; copy closes both
                // streams before createFile commits them.
                copy(openRecording(name), contents.getOutputStream());
                final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(name)
                        .setMimeType(DsUtils.getMimeType())
                        .build();
                return client.createFile(folderTask.getResult(), changeSet, contents);
            }
        });
    }

    final void showToast(final String string) {
        // Every message is prefixed with the service's name and shown with LENGTH_LONG.
        Toast.makeText(this, getString(R.string.recording_service) + ": " + string, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the ongoing notification for the current state and puts the service in the foreground
     * under foregroundId, replacing any earlier one.
     */
    private void showNotification(final String text, final int resId) {
        notifyIntent = new Intent(this, Init.class);
        notifyPendingIntent =
                PendingIntent.getActivity(this, 0, notifyIntent, 0);

        final NotificationCompat.Builder
                builder =
                new NotificationCompat.Builder(this, "notification");
        // Only the first post alerts the user, so the repeated refreshes on each state change stay
        // silent.
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(notifyPendingIntent);
        builder.setSmallIcon(resId);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentText(text);
        builder.setContentTitle(getString(R.string.app_name));

        if (state == 2) {
            builder.setContentInfo(getString(R.string.recording_tab));
        } else {
            builder.setContentInfo(getString(R.string.started));
        }

        // From Jelly Bean the custom layout replaces the standard content, adding a state image
        // and a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final RemoteViews
                    contentView =
                    new RemoteViews(getPackageName(), R.layout.not);

            String appName = getString(R.string.app_name);
            if (SettingsActivity.mIsPremium) {
                appName += " Pro";
            }
            contentView.setTextViewText(R.id.notification_title, appName);

            PendingIntent pendingIntent = null;
            // The button label follows the state: cancel while recording, record now while
            // waiting, and hidden while saving.
            switch (state) {
                case 2: {
                    contentView.setImageViewResource(R.id.notification_image,
                            R.drawable.ic_bigrec2on);
                    contentView.setTextViewText(R.id.notification_text,
                            getString(R.string.recStart));
                    contentView.setViewVisibility(R.id.button1, View.VISIBLE);
                    contentView.setTextViewText(R.id.button1,
                            getString(R.string.cancel));
                    // The button toggles recording like the widget: the same PendingIntent.
                    final Intent in = new Intent(this, ToggleService.class);
                    // Both states send the same ToggleService intent; the service itself decides
                    // whether to start or stop.
                    pendingIntent =
                            PendingIntent.getActivity(this, 0, in, 0);
                    break;
                }
                case 1: {
                    contentView.setImageViewResource(R.id.notification_image,
                            R.drawable.ic_bigrec2_off00);
                    contentView.setTextViewText(R.id.notification_text,
                            getString(R.string.recWaiting));
                    contentView.setViewVisibility(R.id.button1, View.VISIBLE);
                    contentView
                            .setTextViewText(R.id.button1, getString(R.string.record_now));
                    final Intent intent = new Intent(this, ToggleService.class);
                    pendingIntent =
                            PendingIntent.getActivity(this, 0, intent, 0);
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
            // In state 3 pendingIntent is null, which clears the button's click handler as well as
            // hiding it.
            contentView.setOnClickPendingIntent(R.id.button1, pendingIntent);
            builder.setContent(contentView);
        }

        try {
            // A failed startForeground is only logged, and the service keeps running without the
            // foreground notification.
            startForeground(foregroundId, builder.build());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on every state change: from onStartCommand, from startRecording on success, and from
     * stopRecording in the wav case.
     */
    public final void refreshNotification() {

        // From O a started service must stay in the foreground, so the notification is always
        // shown; before O the setting decides.
        final boolean showNotification = RecorderPrefs.isNotification()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        switch (state) {
            case 1: {
                // In a call, not recording
                if (showNotification) {
                    showNotification(getString(R.string.recWaiting),
                            R.drawable.ic_stat_notify_micro_black);
                } else {
                    // Before O, with the setting off, a waiting service leaves the foreground and
                    // its notification is removed.
                    stopForeground(true);
                }
                break;
            }
            // With the setting off, state 3 changes nothing, so the previous foreground
            // notification stays as it was.
            case 3: {
                // Currently saving
                if (showNotification) {
                    showNotification(getString(R.string.saving), R.drawable.ic_stat_saving);
                }
                break;
            }
            case 2: { // Recording
                if (showNotification) {
                    showNotification(getString(R.string.recStart), R.drawable.ic_stat_notify_micro);
                } else {
                    // While recording with the setting off, the service still goes into the
                    // foreground, using a bare notification with empty text.
                    try {
                        notifyIntent = new Intent(this, Init.class);
                        notifyPendingIntent =
                                PendingIntent.getActivity(this, 0, notifyIntent, 0);

                        final NotificationCompat.Builder
                                builder =
                                new NotificationCompat.Builder(this, "notification");
                        builder.setSmallIcon(R.drawable.ic_stat_notify_trans);
                        builder.setContentIntent(notifyPendingIntent);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setContentText("");
                        startForeground(foregroundId, builder.build());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
        // The widget is redrawn on every refresh, so it follows the same state as the
        // notification.
        DsUtils.updateWidget();
    }

}
