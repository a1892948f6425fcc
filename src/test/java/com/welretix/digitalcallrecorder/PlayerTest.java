/*
 * Robolectric tests of playing a recording, from a tap on the list to MusicService's own state
 * changes. setUp creates one real MusicService and registers its binder, so the AudioPlayer under
 * test binds to the same instance the tests inspect through music; every media source reports a
 * length of 125000 ms. Services that the app starts are only queued by Robolectric, so deliver()
 * feeds each queued intent to that service's startCommand. record() creates a recording as the app
 * would: a 3000-byte file whose name holds the number, direction, time, contact, Base64 comment
 * and lock flag, plus its database row. Tests advance playback by moving the main looper's clock
 * with idle.
 */
package com.welretix.digitalcallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.AudioPlayer;
import com.welretix.digitalcallrecorder.activities.MainActivity;
import com.welretix.digitalcallrecorder.play.MusicService;
import com.welretix.digitalcallrecorder.play.MusicService.PlaybackState;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.ListViewTypes;
import unnamed.RecorderPrefs;
import unnamed.RecordingFile;

/**
 * Playing a recording: the tap on a list row, the player with MusicService bound to it, its menu,
 * the after-call notification's actions, the lock pattern gate, and MusicService's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * In milliseconds: 125000 ms is 2 minutes 5 seconds, which the player shows as "02:05".
     */
    private static final int LENGTH = 125000;
    private Application app;
    private ServiceController<MusicService> service;
    private MusicService music;
    /**
     * Incremented for each command, so every start the service sees has a new id, as it would on a
     * device.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every data source reports a 125000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        service = Robolectric.buildService(MusicService.class).create();
        music = service.get();
        // After this, binding to MusicService from the player returns the instance held in music,
        // so the player and the assertions see the same state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        // An app to share with.
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "audio/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
    }

    /** A recording as the app makes it: the file in the storage folder and its row. */
    private File record(String comment) throws IOException {
        // With an empty comment this gives "5550100_IN_1500000000000_Alice__0.mp3"; the tests rely
        // on the "__0" that results, where the comment is empty and the final flag is 0.
        String name = "5550100_IN_1500000000000_Alice_" + Base64.encodeToString(comment.getBytes(), 0) + "_0.mp3";
        File file = new File(RecorderPrefs.getStoragePath(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[3000]);
        out.close();
        CallRecord row = new CallRecord();
        row.fileName = name;
        row.comment = comment;
        // Starts out marked new, so the list test can check that a tap clears it.
        row.isNew = true;
        CallRecordDatabase db = new CallRecordDatabase(app);
        db.addRecord(row);
        db.close();
        return file;
    }

    private CallRecord row(File file) {
        CallRecordDatabase db = new CallRecordDatabase(app);
        CallRecord row = db.getRecord(file.getName());
        db.close();
        return row;
    }

    /** Hands what the app started to the service, as Android would. */
    private void deliver() {
        // Drains the whole queue, since one action can start the service more than once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) start(i);
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private AudioPlayer open(File file, String action) {
        Intent intent = new Intent(app, AudioPlayer.class).setAction(action);
        // A null file leaves out the path extra, which the error test uses to open the player with
        // no path at all.
        if (file != null) intent.putExtra("path", file.getPath());
        AudioPlayer p = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
        deliver();
        return p;
    }

    private static void idle(int ms) {
        // Moves the main looper's clock forward by the given time, running the player's polling
        // and the media player's progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    private static int icon(Activity p, int id) {
        return shadowOf(((ImageView) p.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work can be posted, so the looper is drained before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap on a recording's row opens AudioPlayer with the file's path and clears the row's new
     * flag; with the external-player option on, the same tap sends ACTION_VIEW with a FileProvider
     * URI instead.
     */
    @Test
    public void tapOnRowOpensPlayerOrExternalPlayerAndMarksPlayed() throws Exception {
        File file = record("");
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
        TestUtil.waitFor(() -> recordRow(list) >= 0);
        int pos = recordRow(list);
        // Clears the list screen's own start-up activities, so the next started activity read is
        // the one the tap opened.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, pos, pos);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("path"));
        assertFalse(row(file).isNew);

        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_EXTERNAL_PLAYER), true);
        list.performItemClick(null, pos, pos);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        // The authority is the package name plus ".Utils.GenericFileProvider", so the URI must
        // come from that provider.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".Utils.GenericFileProvider", file), view.getData());
    }

    private static int recordRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter's view types are one less than the ListViewTypes.ViewType constants,
            // hence the -1.
            if (list.getAdapter().getItemViewType(i) == ListViewTypes.ViewType.RECORD - 1) return i;
        }
        return -1;
    }

    @Test
    public void openPlaysTheRecordingAndFollowsTheService() throws Exception {
        File file = record("Call about rent");
        AudioPlayer p = open(file, null);
        assertEquals("Alice", text(p, R.id.contactName));
        assertEquals("5550100", text(p, R.id.textNumber));
        assertEquals(DsUtils.formatSize(3000), text(p, R.id.textLength));
        assertEquals("MP3", text(p, R.id.textExt));
        assertEquals(DsUtils.formatDateTime("1500000000000"), text(p, R.id.textDateTime));
        assertEquals(R.drawable.ic_call_received_black_24dp_alpha, icon(p, R.id.imageView));
        assertEquals("Call about rent", text(p, R.id.comment));
        assertFalse(p.findViewById(R.id.lockText).isShown());
        assertEquals(PlaybackState.PLAYING, music.state);
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(file)), shadowOf(music.mediaPlayer).getDataSource());

        idle(2000);
        SeekBar bar = (SeekBar) p.findViewById(R.id.SeekBar01);
        assertEquals(LENGTH, bar.getMax());
        // After 2000 ms of clock the bar has moved at least 1500 of its 125000 steps, while the
        // position text still reads "00:01".
        assertTrue(bar.getProgress() >= 1500);
        assertEquals("00:01", text(p, R.id.pos));
        assertEquals("02:05", text(p, R.id.dur));
        // The formatted length is written back into the row, so the list can show it without
        // opening the file again.
        assertEquals("02:05", row(file).elapsedText);

        // The button pauses and plays; a headset key toggles through the service.
        p.findViewById(R.id.fabPlayStop).performClick();
        // Pausing leaves the service in PREPARED; there is no separate paused state.
        assertEquals(PlaybackState.PREPARED, music.state);
        p.findViewById(R.id.fabPlayStop).performClick();
        assertEquals(PlaybackState.PLAYING, music.state);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // The key is handled by sending an intent to the service, so it only takes effect after
        // deliver().
        p.onKeyDown(key.getKeyCode(), key);
        deliver();
        assertEquals(PlaybackState.PREPARED, music.state);
        p.onKeyDown(key.getKeyCode(), key);
        deliver();

        // At the end the button returns to play and the bar to the start.
        idle(LENGTH);
        // Running the clock for the whole length plays to the end; the bar and the time go back to
        // 0 and the button shows play again.
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", text(p, R.id.pos));
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon(p, R.id.fabPlayStop));
    }

    /**
     * Each failure opens an error dialog whose OK button closes the player: no path, a path with
     * no file and no row, and a file the media player cannot open.
     */
    @Test
    public void missingPathRecordOrPlayableFileShowsErrorThatFinishes() throws Exception {
        AudioPlayer p = open(null, null);
        ok();
        assertTrue(p.isFinishing());
        p = open(new File(RecorderPrefs.getStoragePath(), "5550100_IN_1500000000000_Bob__0.mp3"), null);
        ok();
        assertTrue(p.isFinishing());
        File file = record("");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(file)), new IOException("unreadable"));
        p = open(file, null);
        // The open error arrives after the player has been set up, so the clock is run before the
        // dialog is answered.
        idle(500);
        ok();
        assertTrue(p.isFinishing());
        // A document tree that cannot be read.
        RecorderPrefs.saveString(app.getString(R.string.PREF_STORAGE), "3");
        // This case finishes without any dialog to answer.
        assertTrue(open(file, null).isFinishing());
    }

    /**
     * Sharing from the menu with storage "0" copies the file into the cache directory, sends it as
     * a content URI named after the file, and pauses playback.
     */
    @Test
    public void menuShareSendsTheFilePerStorageType() throws Exception {
        RecorderPrefs.saveString(app.getString(R.string.PREF_STORAGE), "0");
        File file = record("");
        AudioPlayer p = open(file, null);
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_share));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.welretix.prov/" + file.getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(app.getCacheDir(), file.getName()).exists());
        assertEquals(PlaybackState.PREPARED, music.state);
    }

    /**
     * Saving a comment renames the file to carry it and updates the row and the screen. Playback
     * then resumes from the renamed file at the same place.
     */
    @Test
    public void menuCommentSavesItAndRenamesTheFile() throws Exception {
        File file = record("");
        AudioPlayer p = open(file, null);
        idle(3000);
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_comment));
        findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Is he ok?");
        ok();
        deliver();
        // Its Base64, "SXMgaGUgb2s/", is written with "-" for "/", so the file stays in the folder.
        File renamed = new File(file.getParent(), file.getName().replace("__0", "_SXMgaGUgb2s-_0"));
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        assertEquals("Is he ok?", row(renamed).comment);
        assertEquals("Is he ok?", text(p, R.id.comment));
        // The player goes on with the renamed file, where it stood.
        p.findViewById(R.id.fabPlayStop).performClick();
        assertEquals(PlaybackState.PLAYING, music.state);
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(renamed)), shadowOf(music.mediaPlayer).getDataSource());
        // The position from before the rename, at least 3000 ms after the idle, is kept.
        assertTrue(music.mediaPlayer.getCurrentPosition() >= 3000);
        // Without its row, the comment is read back from the name.
        new CallRecordDatabase(app).getWritableDatabase().delete("CallRecord", null, null);
        // With the table emptied, RecordingFile must decode the comment from the name alone.
        assertEquals("Is he ok?", new RecordingFile(renamed).info.comment);
    }

    private static EditText findEdit(View v) {
        // Unlike CloudUploadTest's find, this does not check that the field is shown; it returns
        // the first EditText found depth-first.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void menuDeleteRemovesFileAndRowAndFinishes() throws Exception {
        File file = record("");
        AudioPlayer p = open(file, null);
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_delete));
        ok();
        assertFalse(file.exists());
        // A missing row comes back with recordId -1, so this proves the row was deleted.
        assertEquals(-1, row(file).recordId);
        assertTrue(p.isFinishing());
        // Deleting also broadcasts the refresh action, so open lists can reload.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> app.getString(R.string.BROADCAST_REFRESH).equals(i.getAction())));
    }

    /**
     * Locking renames the file by changing its last flag from 0 to 1, flips the row and shows the
     * lock label; a locked file survives delete, and a second lock tap reverses all of it.
     */
    @Test
    public void menuLockRenamesAndFlipsTheRow() throws Exception {
        File file = record("");
        AudioPlayer p = open(file, null);
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_lock));
        // Only the "__0." right before the extension changes, for example "..._Alice__0.mp3"
        // becomes "..._Alice__1.mp3".
        File locked = new File(file.getParent(), file.getName().replace("__0.", "__1."));
        assertTrue(locked.exists());
        assertTrue(row(locked).isLocked);
        assertTrue(p.findViewById(R.id.lockText).isShown());
        // A locked recording is not deleted.
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_delete));
        ok();
        assertTrue(locked.exists());
        assertFalse(p.isFinishing());
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_lock));
        assertTrue(file.exists());
        assertFalse(row(file).isLocked);
        assertFalse(p.findViewById(R.id.lockText).isShown());
    }

    /**
     * The notification's "share" and "delete" actions act as soon as the player opens and never
     * start playback. Share sends a plain file URI inside a chooser, unlike the menu's content
     * URI.
     */
    @Test
    public void notificationShareOrDeleteActsAtOnceWithoutPlaying() throws Exception {
        File file = record("");
        shadowOf(app).clearNextStartedActivities();
        open(file, "share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(PlaybackState.PREPARED, music.state);

        AudioPlayer p = open(file, "delete");
        assertEquals(PlaybackState.PREPARED, music.state);
        ok();
        assertFalse(file.exists());
        assertTrue(p.isFinishing());
    }

    /**
     * With a pattern saved, every open asks for it before playing, and playback stays PREPARED
     * until it is matched. A failed match closes the player, and an open with no action asks too.
     */
    @Test
    public void patternIsAskedBeforePlayingAndFinishesWhenNotMatched() throws Exception {
        RecorderPrefs.saveString(app.getString(R.string.PREF_PATTERN), "1235");
        File file = record("");
        AudioPlayer p = open(file, "play");
        Intent ask = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, ask.getAction());
        // The saved pattern string is passed as a char array for LockPatternActivity to compare
        // against.
        assertEquals("1235", new String(ask.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        assertEquals(PlaybackState.PREPARED, music.state);
        shadowOf(p).receiveResult(ask, LockPatternActivity.RESULT_FAILED, null);
        assertTrue(p.isFinishing());

        p = open(file, "play");
        ask = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(p.isFinishing());
        p.findViewById(R.id.fabPlayStop).performClick();
        assertEquals(PlaybackState.PLAYING, music.state);

        // An open from the list, with no action, asks too.
        p = open(file, null);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, shadowOf(p).getNextStartedActivityForResult().intent.getAction());
        assertEquals(PlaybackState.PREPARED, music.state);
    }

    /**
     * After the player is paused, stopped and destroyed, and the service has handled what that
     * queued, no task remains scheduled on the main looper.
     */
    @Test
    public void closingThePlayerEndsItsPolling() throws Exception {
        Intent intent = new Intent(app, AudioPlayer.class).putExtra("path", record("").getPath());
        ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class, intent).setup();
        deliver();
        player.pause().stop().destroy();
        deliver();
        idle(1000);
        // Duration.ZERO means nothing is scheduled, so the player's polling ended with the
        // activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Drives MusicService directly through its intents. Foreground runs only while playing, a
     * reload without play keeps the position, the end leaves it prepared at 1 ms, and stop
     * releases the player until the next play.
     */
    @Test
    public void musicServiceStateRules() throws Exception {
        Uri uri = Uri.fromFile(record(""));
        String url = app.getString(R.string.ACTION_URL);
        // ACTION_URL carries the file as intent data; "play" chooses whether to start and "name"
        // is the contact shown.
        start(new Intent(url, uri).putExtra("play", true).putExtra("name", "Alice"));
        assertEquals(PlaybackState.PLAYING, music.state);
        assertEquals("playback", shadowOf(music).getLastForegroundNotification().getChannelId());
        // A headset key in the background toggles through the media-button receiver.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The receiver only queues a command for the service, so the toggle is applied by
        // deliver().
        new MusicService.MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
        deliver();
        assertEquals(PlaybackState.PREPARED, music.state);
        // Pausing also leaves the foreground.
        assertTrue(shadowOf(music).isForegroundStopped());
        // A reload without play keeps the place, paused.
        music.play();
        idle(4000);
        start(new Intent(url, uri).putExtra("play", false));
        assertEquals(PlaybackState.PREPARED, music.state);
        // The position from before the reload, at least 4000 ms after the idle, is kept.
        assertTrue(music.mediaPlayer.getCurrentPosition() >= 4000);
        // The end leaves it prepared at 1 ms.
        music.play();
        idle(LENGTH);
        assertEquals(PlaybackState.PREPARED, music.state);
        // At the end the player is left prepared at 1 ms rather than at 0.
        assertEquals(1, music.mediaPlayer.getCurrentPosition());
        // Stop releases the player; play loads the file again.
        start(new Intent(app.getString(R.string.ACTION_STOP)));
        assertEquals(PlaybackState.STOPPED, music.state);
        // Stop releases the media player and sets the field to null; play after that must load the
        // file again from the last URI.
        assertNull(music.mediaPlayer);
        music.play();
        assertEquals(PlaybackState.PLAYING, music.state);
    }
}
