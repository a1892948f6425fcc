/*
 * Plays one stored call recording through a bound MusicService and shows its call details, comment
 * and lock state. onCreate reads the "path" extra and builds a RecordingFile, either from a plain
 * File or, for storage type 3, from a document tree. It sends the file to the service, fills the
 * views, then acts on the intent's action: share, delete, or play, with an optional lock-pattern
 * check whose result returns in onActivityResult. The service is bound in onStart and unbound in
 * onStop, and a Handler polls it about every 500 ms to drive the seek bar and time labels. Menu
 * actions rename the file for comments and locks, update its database record, reload the recording
 * and resend it to the service without playing.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.play.MusicService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.util.List;

import unnamed.BillingManager;
import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.CircleTransform;
import unnamed.RecorderPrefs;
import unnamed.RecordingFile;

public class AudioPlayer extends AppCompatActivity {

    private static final String TAG = "AudioPlayer";
    /**
     * Runs progressUpdater on the main thread; onDestroy clears every callback on it at once.
     */
    final Handler handler = new Handler();
    /**
     * Set from the binder in serviceConnection; each call on it in this class sits behind an
     * isBound check.
     */
    MusicService musicService;
    /**
     * Becomes true only once onServiceConnected has run, which happens after onStart, so it is
     * still false during onCreate.
     */
    boolean isBound = false;
    SeekBar seekBar;
    TextView positionView;
    TextView durationView;
    /**
     * Holds the latest runnable from scheduleProgressUpdate; stopPlayback removes only this one.
     */
    Runnable progressUpdater;
    /**
     * Rebuilt by reloadRecording after a rename, so info always matches the current filePath; a
     * recordId of -1 in info means the file has no database record.
     */
    RecordingFile recording;
    BillingManager billingManager;
    PurchaseListener purchaseListener;
    public InterstitialAd interstitialAd;

    static {
        // The native methods declared below need this library; if it cannot be loaded, class
        // initialization throws and the activity cannot start.
        System.loadLibrary("audio-lib");
    }

    FloatingActionButton playStopButton;
    /**
     * Names what the button does next: "play" means playback is paused and the icon is the play
     * arrow, "pause" means it is playing.
     */
    String playState = "pause";
    private TextView commentView;
    private TextView lockTextView;
    private boolean restartPending = false;
    /**
     * Set when onCreate handles a share or delete action.
     */
    private boolean actionTaken = false;
    private String filePath = "";
    /**
     * Casting to MusicService.LocalBinder gives direct access to the service object, so the
     * activity reads its fields such as state and mediaPlayer.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            isBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; musicService keeps its old reference, which is why every
            // use checks isBound first.
            isBound = false;
        }
    };
    public AdView adView;

    /**
     * Implemented in the native library loaded above; LA2 runs in onCreate after the ad objects
     * exist, DI1 at the start of onDestroy, and EP2 for each matching purchase.
     */
    public static native void LA2(Activity context);
    public static native void DI1(Activity context);
    public static native void EP2(Context context, Activity activity);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Pattern check started from onCreate
            case 5: {
                // On RESULT_OK the activity stays open, still paused, because onCreate called
                // stopPlayback before launching the check; other unknown codes are ignored.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user passed
                        return;
                    case Activity.RESULT_CANCELED:
                    case LockPatternActivity.RESULT_FAILED:
                    case LockPatternActivity.RESULT_FORGOT_PATTERN:
                        // The user did not pass the pattern check
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is created first because BillingManager takes it in its constructor and
        // reports purchases back through it.
        purchaseListener = new PurchaseListener();
        billingManager = new BillingManager(this, purchaseListener);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears whatever notification is posted under id 1245 as soon as the player opens.
        mNotifyMgr.cancel(1245);
        setContentView(R.layout.player);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_player);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        final Intent intent = getIntent();
        filePath = intent.getStringExtra("path");
        // A missing path shows the error dialog, whose OK finishes the activity; returning here
        // leaves every view field unset.
        if (filePath == null) {
            showErrorDialog();
            return;
        }
        long fileLength;
        // Storage type 3 is accessed through a document tree
        if (RecorderPrefs.getStorageType() != 3) {
            File file = new File(filePath);
            // File.length gives 0 for a file that does not exist, so the size text would then read
            // as zero.
            fileLength = file.length();
            recording = new RecordingFile(file);
        } else {
            try {
                Uri treeUri = Uri.parse(RecorderPrefs.getStorageUri());
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                // A name not found in the tree yields null, and the next calls then throw; the
                // catch reports a storage error and finishes.
                DocumentFile file = pickedDir.findFile(filePath);
                recording = new RecordingFile(file);
                fileLength = file.length();
            } catch (Exception e) {
                e.printStackTrace();
                String message = DsUtils.getString(R.string.error) + " " + DsUtils.getString(R.string.storage) +
                        " " + DsUtils.getString(R.string.directory);
                DsUtils.showToast(message);
                finish();
                return;
            }
        }
        // Hands the file to the service before the views are filled in. The service is not bound
        // yet, so the pauses below cannot reach it: the play extra is true only when no share,
        // delete or pattern check follows.
        String startAction = intent.getAction();
        // Example: pattern "none" with action null gives true; action "share", action "delete" or
        // any set pattern gives false.
        playFile(RecorderPrefs.getPattern().equals("none") && (startAction == null || (!startAction.equals("share") && !startAction.equals("delete"))));
        TextView contactName = (TextView) findViewById(R.id.contactName);
        ImageView contactBadge = (ImageView) findViewById(R.id.badge);
        TextView phoneNumber = (TextView) findViewById(R.id.textNumber);
        TextView length = (TextView) findViewById(R.id.textLength);
        TextView extension = (TextView) findViewById(R.id.textExt);
        String fileLengthString = DsUtils.formatSize(fileLength);
        ImageView imageViewCall = (ImageView) findViewById(R.id.imageView);
        TextView startDateTime = (TextView) findViewById(R.id.textDateTime);
        // Checked after playFile, so the service may already have the file even when the error
        // dialog is shown here.
        if (recording == null || recording.info == null || (recording.info.recordId == -1)) {
            showErrorDialog();
            return;
        }
        // The stored size text is compared with the freshly formatted one and rewritten for this
        // file name only when they differ.
        if (!recording.info.length.equals(fileLengthString)) {
            DsUtils.updateFileLength(recording.info.fileName, fileLengthString);
        }
        if (recording.info.contactName != null && !recording.info.contactName.isEmpty()) {
            contactName.setText(recording.info.contactName);

        } else {
            contactName.setText(android.R.string.unknownName);
        }
        if (recording.info.phoneNumber != null && !recording.info.phoneNumber.isEmpty()) {
            phoneNumber.setText(recording.info.phoneNumber);

        } else {
            phoneNumber.setText(android.R.string.emptyPhoneNumber);
        }
        if (fileLengthString != null && !fileLengthString.isEmpty()) {
            length.setText(fileLengthString);

        }
        if (recording.info.extension != null && !recording.info.extension.isEmpty()) {
            extension.setText(recording.info.extension);
        }

        // When contactId is empty, the badge keeps the default icon and gets no click listener.
        if (!recording.info.contactId.isEmpty()) {
            Picasso pic = Picasso.with(getApplicationContext());
            RequestCreator creator;
            if (recording.info.photoUri != null && !recording.info.photoUri.isEmpty()) {
                creator = pic.load(recording.info.photoUri);
            } else {
                creator = pic.load(R.drawable.ic_contact);
            }
            // The image is first cropped to a square of the icon size, then CircleTransform makes
            // it round.
            creator.centerCrop().resize(DsUtils.getIconSize(), DsUtils.getIconSize())
                    .transform(new CircleTransform()).into(contactBadge);
            contactBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, recording.info.contactUri);
                    // resolveActivity checks for a handler first, so a device with no contacts app
                    // gets a toast instead of an ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        DsUtils.showToast(getString(R.string.no_apps_available_can_handle_this_action));
                    }
                }
            });
        } else {
            contactBadge.setImageResource(R.drawable.ic_contact);
        }

        // callType is matched against string resources; any other value leaves the layout's
        // default image.
        if (recording.info.callType.equals(getString(R.string.RECTYPE_IN))) {
            imageViewCall.setImageResource(R.drawable.ic_call_received_black_24dp_alpha);
        }
        if (recording.info.callType.equals(getString(R.string.RECTYPE_OUT))) {
            imageViewCall.setImageResource(R.drawable.ic_call_made_black_24dp_alpha);
        }
        startDateTime.setText(DsUtils.formatDateTime(recording.info.timestamp));
        positionView = (TextView) findViewById(R.id.pos);
        durationView = (TextView) findViewById(R.id.dur);
        // Both labels show zero seconds until the poller fills them in.
        positionView.setText(DateUtils.formatElapsedTime(0));
        durationView.setText(DateUtils.formatElapsedTime(0));
        commentView = (TextView) findViewById(R.id.comment);
        setComment(recording.info.comment);
        playStopButton = (FloatingActionButton) findViewById(R.id.fabPlayStop);
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playState "play" means playback is paused, so a tap starts it; otherwise the tap
                // pauses.
                if (playState.equals("play")) {
                    startPlayback();
                } else {
                    stopPlayback();
                }
            }
        });
        lockTextView = (TextView) findViewById(R.id.lockText);
        updateLockState();
        seekBar = (SeekBar) findViewById(R.id.SeekBar01);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
                // Only user drags reach the service; the poller's own setProgress calls have
                // fromUser false, so they never feed back into seekTo. Progress is in
                // milliseconds, since the poller sets the max to the duration.
                if (fromUser && isBound) {
                    if (musicService.mediaPlayer != null && musicService.mediaPlayer.isPlaying()) {
                        musicService.seekTo(progress);
                    } else {
                        // When nothing is playing, playback is resumed first and then moved to the
                        // dragged position.
                        startPlayback();
                        musicService.seekTo(progress);
                    }
                }
            }
        });
        adView = (AdView) findViewById(R.id.adViewPlayer);
        interstitialAd = new InterstitialAd(this);
        AudioPlayer.LA2(this);
        String action = intent.getAction();
        // A plain open with no action and no lock pattern starts playback and returns here. With a
        // pattern it goes on to the pattern check at the end of this method.
        if (action == null && RecorderPrefs.getPattern().equals("none")) {
            startPlayback();
            return;
        }
        if (action != null && action.equals("share")) {
            actionTaken = true;
            // Storage type 3 shares through the document lookup, all other types by file path.
            if (RecorderPrefs.getStorageType() != 3) {
                DsUtils.shareFileByPath(filePath);
            } else {
                DsUtils.shareFile(filePath);
            }
            stopPlayback();
            return;
        }
        if (action != null && action.equals("delete")) {
            actionTaken = true;
            stopPlayback();
            if (isBound) {
                musicService.stop();
            }
            try {
                Thread.sleep(300 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The delete confirmation gets the record's file name rather than the full path.
            DsUtils.confirmDelete(this, recording.info.fileName);
            return;
        }

        // Reached for an action other than share or delete, or for no action when a pattern is
        // set. With a pattern, the stopPlayback below undoes this call: the icon returns to play
        // and the poller is removed before the check opens.
        startPlayback();
        if (!RecorderPrefs.getPattern().equals("none")) {
                // The stored pattern string is passed as a char array, the form
                // LockPatternActivity compares against.
                char[] pattern = RecorderPrefs.getPattern().toCharArray();
                Intent intentRes = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                intentRes.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                stopPlayback();
                startActivityForResult(intentRes, 5);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Headset and play/pause keys go to the service as a command intent, so they work even
        // while unbound; the button icon and playState are not updated here.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            Intent intent = new Intent(this, MusicService.class);
            intent.setAction(getString(R.string.ACTION_TOGGLE_PLAYBACK));
            startService(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The flag becomes the service's "play" extra. It is true on a first load that plays at once
     * and false after a rename or lock reloads the file.
     */
    private void playFile(boolean play) {
        // The file goes to the service as the intent's data Uri under ACTION_URL.
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(getString(R.string.ACTION_URL));
        Uri uri;
        if (RecorderPrefs.getStorageType() != 3) {
            File file = new File(filePath);
            uri = Uri.fromFile(file);
        } else {
            // Storage type 3 resolves the stored name to a DocumentFile and uses its content Uri.
            uri = DsUtils.findDocumentFile(filePath).getUri();
        }
        intent.setData(uri);
        Bundle bundle = new Bundle();
        // If recording or its info is null, the catch logs it and the intent is still sent,
        // without any extras.
        try {
            bundle.putString("comment", recording.info.comment);
            bundle.putString("name", recording.info.contactName);
            bundle.putBoolean("play", play);
            intent.putExtras(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startService(intent);
    }

    /**
     * The record's isLocked flag drives the label. Nothing changes when the recording or its record
     * is invalid.
     */
    private void updateLockState() {
        // The same validity test as onCreate; with an invalid recording the label keeps its
        // previous state.
        if (recording != null && recording.info != null && recording.info.recordId != -1) {
            if (recording.info.isLocked) {
                lockTextView.setVisibility(View.VISIBLE);
                lockTextView.setText(R.string.locked);
            } else {
                lockTextView.setVisibility(View.GONE);
                lockTextView.setText(R.string.unlocked);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // The Up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                stopPlayback();

                // Storage type 0 shares a copy under the file name. Any type other than 0
                // to 3 shares nothing but still consumes the menu item.
                switch (RecorderPrefs.getStorageType()) {
                    case 0: {
                        DsUtils.shareCachedCopy(filePath, recording.info.fileName);
                        break;
                    }
                    case 1:
                    case 2:
                        DsUtils.shareFileByPath(filePath);
                        break;
                    case 3:
                        DsUtils.shareFile(filePath);
                        break;
                }
                return true;
            case R.id.action_comment:
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.comment);
                alert.setIcon(R.drawable.ic_message_black_24dp);
                final AppCompatEditText input = new AppCompatEditText(this);
                // The recording is captured now, so the dialog edits the file that was current
                // when it opened.
                final RecordingFile recordingFile = recording;
                input.setText(recordingFile.info.comment);
                alert.setView(input);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        final Editable value = input.getText();
                        stopPlayback();
                        CallRecordDatabase mDb = new CallRecordDatabase(AudioPlayer.this);
                        // Looked up by file name; the lock action looks up by recordId instead.
                        CallRecord record = mDb.getRecord(recordingFile.info.fileName);
                        String comment;
                        // A null Editable stores a null comment, which setComment treats like an
                        // empty one and hides.
                        if (value != null) {
                            comment = value.toString();
                        } else {
                            comment = null;
                        }
                        if (record.recordId != -1) {
                            record.comment = comment;
                            // The comment is built into the file name, so the file is renamed and
                            // the record saved under the new name before filePath is rebuilt.
                            // Example: with a storage path ending in "/" and new name N, filePath
                            // becomes that path followed by N; for type 3 it is N alone.
                            String newName = DsUtils.renameWithComment(record.fileName, comment);
                            record.fileName = newName;
                            mDb.updateRecord(record);
                            setComment(comment);
                            DsUtils.sendRefreshBroadcast();
                            if (RecorderPrefs.getStorageType() != 3) {
                                filePath = RecorderPrefs.getStoragePath() + newName;
                            } else {
                                filePath = newName;
                            }
                            reloadRecording();
                        }
                        mDb.close();
                        // Runs even when no record was found, resending the current file to the
                        // service without starting playback.
                        playFile(false);
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                });
                alert.show();
                return true;
            case R.id.action_delete:
                stopPlayback();
                // Unlike the delete path in onCreate, the service can be bound here, so pause and
                // stop both reach it before the confirmation.
                if (isBound) {
                    musicService.stop();
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DsUtils.confirmDelete(this, recording.info.fileName);
                return true;
            case R.id.action_lock:
                stopPlayback();
                final RecordingFile recordingFileLock = recording;
                final CallRecordDatabase base = new CallRecordDatabase(this);
                // Looked up by recordId, so a file whose name has changed still finds its row.
                CallRecord record = base.getRecord(recordingFileLock.info.recordId);
                if (record.recordId != -1) {
                    // Flips the record's isLocked flag, which updateLockState shows as locked or
                    // unlocked, and renames the file to match.
                    final boolean dontDelete = !record.isLocked;
                    // Example: isLocked false gives dontDelete true, so the file is renamed with
                    // the lock and the label then shows locked.
                    record.isLocked = dontDelete;
                    String newName = DsUtils.renameWithLock(record.fileName, dontDelete);
                    record.fileName = newName;
                    base.updateRecord(record);
                    DsUtils.sendRefreshBroadcast();
                    if (RecorderPrefs.getStorageType() != 3) {
                        filePath = RecorderPrefs.getStoragePath() + newName;
                    } else {
                        filePath = newName;
                    }
                    reloadRecording();
                    // Must follow reloadRecording, because it reads isLocked from the rebuilt
                    // recording rather than from the record updated above.
                    updateLockState();
                }
                base.close();
                // The renamed path is resent so the service plays the file under its new name;
                // playback is not started.
                playFile(false);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds recording from the current filePath so that its info reflects the renamed file; for
     * storage type 3 the path is a bare name in the tree.
     */
    private void reloadRecording() {
        if (RecorderPrefs.getStorageType() != 3) {
            File file = new File(filePath);
            recording = new RecordingFile(file);
        } else {
            recording = new RecordingFile(DsUtils.findDocumentFile(filePath));
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; its only button finishes the
     * activity.
     */
    final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_error_black_24dp)
                .setTitle(R.string.error)
                .setMessage(R.string.error_launching_file)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        finish();
                    }
                })

                .show();
    }

    public final void setComment(String comment) {
        // Both null and an empty comment hide the view and clear its text.
        if (comment == null || comment.equals("")) {
            commentView.setVisibility(View.GONE);
            commentView.setText("");
            return;
        }
        commentView.setVisibility(View.VISIBLE);
        commentView.setText(comment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // DI1 runs before the ad view and billing manager are released.
        AudioPlayer.DI1(this);
        if (adView != null) {
            adView.destroy();
        }
        if (billingManager != null) {
            billingManager.dispose();
        }
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(getString(R.string.ACTION_STOP));
        // The stop command is delivered to the service before stopService ends it.
        startService(intent);
        stopService(new Intent(this, MusicService.class));
        // Polling goes on while unbound, so it is ended here with the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Purchases are queried again on each resume, but only while the manager's responseCode is
        // 0.
        if (billingManager != null && billingManager.responseCode == 0) {
            billingManager.queryPurchases();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; isBound turns true later,
        // when the connection callback arrives.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        App.sdkHelper.sendScreenView(TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding does not stop the poller; it keeps rescheduling itself until the service is
        // bound again.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Posts a fresh runnable 500 ms ahead, and each run posts the next one. Polling ends when the
     * service asks to stop, when the position reads 1, or when stopPlayback or onDestroy removes
     * it.
     */
    final void scheduleProgressUpdate() {
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (isBound) {
                    // A stop request from the service stops it, shows the error dialog and ends
                    // polling.
                    if (musicService.stopRequested) {
                        musicService.stop();
                        showErrorDialog();
                        return;
                    }
                    int duration = 0;
                    int position = 0;
                    // Duration and position are read only in the PLAYING or PREPARED states; in
                    // any other state both stay 0.
                    if (musicService.state == MusicService.PlaybackState.PLAYING || musicService.state == MusicService.PlaybackState.PREPARED) {
                        duration = musicService.mediaPlayer.getDuration();
                    }
                    if (musicService.state == MusicService.PlaybackState.PLAYING || musicService.state == MusicService.PlaybackState.PREPARED) {
                        position = musicService.mediaPlayer.getCurrentPosition();
                    }
                    seekBar.setProgress(position);
                    seekBar.setMax(duration);
                    // The times are in milliseconds and are shown in whole seconds. Example: 65000
                    // ms becomes 65 s, shown as 01:05.
                    positionView.setText(DateUtils.formatElapsedTime(position / 1000));
                    durationView.setText(DateUtils.formatElapsedTime(duration / 1000));
                    // The stored duration is rewritten in milliseconds whenever its formatted text
                    // differs from the record's elapsedText.
                    if (!DateUtils.formatElapsedTime(duration / 1000).equals(recording.info.elapsedText)) {
                        DsUtils.updateDuration(recording.info.fileName, duration);
                    }
                    // A position of exactly 1 ms is taken as playback over: the button returns to
                    // play, the bar and label reset to zero, and polling stops.
                    if (position == 1) {
                        playStopButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        playState = "play";
                        handler.removeCallbacks(progressUpdater);
                        seekBar.setProgress(0);
                        positionView.setText(DateUtils.formatElapsedTime(0));
                    } else {
                        scheduleProgressUpdate();
                    }
                } else {
                    // While unbound, nothing is read and polling simply goes on.
                    scheduleProgressUpdate();
                }

            }
        };
        handler.postDelayed(progressUpdater, 500);
    }

    public final void startPlayback() {
        // The UI switches to the playing state and polling starts even when the service is not
        // bound.
        if (isBound) {
            musicService.play();
        }
        playStopButton.setImageResource(R.drawable.ic_pause_white_24dp);
        playState = "pause";

        scheduleProgressUpdate();
    }

    public final void stopPlayback() {
        if (isBound) {
            musicService.pause();
        }
        playStopButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        playState = "play";
        // Only the most recent runnable is removed, which is the one scheduleProgressUpdate last
        // posted.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Receives billing callbacks; onConnected does nothing.
     */
    final class PurchaseListener implements BillingManager.BillingListener {
        private PurchaseListener() {
        }

        @Override
        public void onConnected() {

        }


        @Override
        public void onPurchasesVerified(List<Purchase> purchases) {
            // Each verified purchase whose SKU equals the string returned by DsUtils.D3 triggers
            // one EP2 call, so duplicate matches call it again.
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(DsUtils.D3("JiY2LgABWikUOR8="))) {
                    AudioPlayer.EP2(getApplicationContext(), AudioPlayer.this);
                }
            }
        }
    }
}
