/*
 * Robolectric tests for linking Dropbox and Google Drive from the storage settings screen, and for
 * uploading each kept recording. setUp resets every static that the app and the tests touch,
 * starts a fresh DropboxServer and routes the process's connections to it; tearDown undoes this in
 * reverse. The tests drive the real SettingsActivity through openFileSettings and click, which
 * taps a preference row as a user would. They also drive the real RecordingService through record,
 * which feeds it one buffer of audio and returns the finished file. Dropbox uploads are checked by
 * polling the server's per-account file map, and Drive uploads by reading the folder under the
 * app's files directory.
 */
package com.welretix.digitalcallrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.FolderPickerActivity;
import com.google.android.gms.drive.MetadataChangeSet;
import com.welretix.digitalcallrecorder.activities.SettingsActivity;
import com.welretix.digitalcallrecorder.activities.SettingsActivity.FilePreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dropboxstub.DropboxServer;
import unnamed.DropboxClientHolder;
import unnamed.RecorderPrefs;

/**
 * Settings > Storage: linking Dropbox and Google Drive, and the upload after each kept recording.
 * Dropbox is the local stand-in server of stubs/dropbox, Drive the local-folder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    private Application app;
    private DropboxServer server;
    /**
     * Kept so tearDown can put back the JVM-wide proxy selector; otherwise later tests would still
     * be routed to a server that has been stopped.
     */
    private ProxySelector defaultProxySelector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The held Dropbox client is a static field, so it outlives a single test; it is cleared
        // by reflection so no client from an earlier test's token is reused.
        Field client = DropboxClientHolder.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        // These statics survive between tests as well; fixing them here makes each test start from
        // the same state whatever ran before it.
        FilePreferenceFragment.dropboxAuthPending = false;
        SettingsActivity.mIsPremium = true;
        AuthActivity.result = null;
        App.driveClient = null;
        App.driveResourceClient = null;
        App.callInProgress = false;
        App.isRecording = false;
        App.lastNumber = "0";
        // A new server per test means accounts and uploaded files from one test never show up in
        // another.
        server = DropboxServer.start();
        defaultProxySelector = ProxySelector.getDefault();
        // Installed after the old selector is saved, so tearDown can always restore it.
        ProxySelector.setDefault(server.proxySelector());
        System.setProperty("dropbox.host", DropboxServer.HOST);
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.host");
        ProxySelector.setDefault(defaultProxySelector);
        // The server is stopped only after the proxy selector is restored, so nothing is routed to
        // it once it is down.
        server.stop();
        AuthActivity.result = null;
        App.driveClient = null;
        App.driveResourceClient = null;
        // record installs an audio source on ShadowAudioRecord, which is static, so it is removed
        // here before the next test records.
        ShadowAudioRecord.clearSource();
        App.lastNumber = "0";
    }

    /**
     * Linking with a token the server rejects must leave Dropbox unticked, with the app's error
     * text as the summary; a later good sign-in links it, and a tap on the ticked row unlinks it.
     */
    @Test
    public void linkingDropboxShowsTheAccountAndUnlinkingClearsIt() throws Exception {
        ActivityController<SettingsActivity> settings = openFileSettings();
        final Preference dropbox = FilePreferenceFragment.dropboxPreference;
        // A token the server does not know: the account lookup fails, and the token is dropped.
        linkDropbox(settings, "refused");
        waitForDropboxSummary(app.getString(R.string.error));
        assertFalse(FilePreferenceFragment.dropboxPreference.isChecked());

        // The next sign-in, with a good account, links it.
        server.addAccount("token-1", "Ann Example", "ann@example.com");
        linkDropbox(settings, "token-1");
        // The account lookup finishes some time after the resume in linkDropbox, so the tick is
        // waited for rather than asserted at once.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilePreferenceFragment.dropboxPreference.isChecked();
            }
        });
        // The summary is the display name, a line break, then the email, exactly as the server was
        // given them.
        assertEquals("Ann Example\nann@example.com", dropbox.getSummary().toString());
        assertEquals("token-1", RecorderPrefs.getDropboxToken());
        assertTrue(RecorderPrefs.isDropbox());

        // A tap on the ticked row unlinks: the flag goes off, the token is removed and the summary
        // becomes empty, all before the click returns.
        click(settings.get(), dropbox);
        assertFalse(RecorderPrefs.isDropbox());
        assertNull(RecorderPrefs.getDropboxToken());
        assertEquals("", dropbox.getSummary().toString());
    }

    /**
     * After Ann is unlinked and Ben linked, a recording must reach only Ben's files, so nothing
     * from the first link may be kept for the upload.
     */
    @Test
    public void linkingAnotherAccountAfterUnlinkingUploadsToIt() throws Exception {
        server.addAccount("token-a", "Ann", "ann@example.com");
        server.addAccount("token-b", "Ben", "ben@example.com");
        // Only-Wi-Fi is on by default and the test phone is on mobile data, so it is turned off
        // here or the upload would never start.
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_ONLY_WIFI), false);
        ActivityController<SettingsActivity> settings = openFileSettings();
        final Preference dropbox = FilePreferenceFragment.dropboxPreference;
        linkDropbox(settings, "token-a");
        waitForDropboxSummary("Ann\nann@example.com");
        // This tap unlinks Ann; the next linkDropbox ticks the row again for Ben.
        click(settings.get(), dropbox);
        linkDropbox(settings, "token-b");
        waitForDropboxSummary("Ben\nben@example.com");
        final File file = record("5550100");
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Uploads land at the root of the account, named "/" plus the file name.
                return server.files("ben@example.com").containsKey("/" + file.getName());
            }
        });
        assertTrue(server.files("ann@example.com").isEmpty());
    }

    /**
     * The link is written straight into the preferences, without the settings screen, to show that
     * an upload needs only the flag and the token.
     */
    @Test
    public void recordingIsUploadedToDropbox() throws Exception {
        server.addAccount("token-2", "Bob", "bob@example.com");
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_DROPBOX), true);
        RecorderPrefs.saveString(app.getString(R.string.PREF_DROPBOX_TOKEN), "token-2");
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_ONLY_WIFI), false);
        final File file = record("5550100");
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.files("bob@example.com").containsKey("/" + file.getName());
            }
        });
        // Compares every byte, not just presence, so a truncated or partial upload fails here.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.files("bob@example.com").get("/" + file.getName()));
    }

    /**
     * Signing in to Drive enables folder creation; each new folder becomes the upload target, and
     * the picker can then switch back to an earlier folder.
     */
    @Test
    public void driveFolderIsCreatedAndPicked() throws Exception {
        ActivityController<SettingsActivity> settings = openFileSettings();
        click(settings.get(), FilePreferenceFragment.googleDrivePreference);
        // Google's sign-in (request 8) answers OK; the stand-in drive takes the null account.
        ShadowActivity.IntentForResult signIn = shadowOf(settings.get()).getNextStartedActivityForResult();
        // 8 is the request code the settings screen uses for the Google sign-in; the other Drive
        // test expects the same code when the sign-in is asked for again.
        assertEquals(8, signIn.requestCode);
        // Ensures an activity is actually registered for the sign-in intent, not just that an
        // intent was sent.
        assertNotNull(app.getPackageManager().resolveActivity(signIn.intent, 0));
        // The result is handed back with RESULT_OK, which must tick Drive and enable the
        // create-folder row.
        shadowOf(settings.get()).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertTrue(RecorderPrefs.isGoogleDrive());
        assertTrue(FilePreferenceFragment.driveCreatePreference.isEnabled());

        createFolder(settings.get(), "Calls");
        // With this Drive the encoded id is "DriveId:" followed by the folder title, so creating
        // "Calls" and then "Work" gives two different paths, and the latest one wins.
        assertEquals("DriveId:Calls", RecorderPrefs.getDrivePath());
        createFolder(settings.get(), "Work");
        assertEquals("DriveId:Work", RecorderPrefs.getDrivePath());
        assertEquals("Work", RecorderPrefs.getDriveName());
        // Each Drive folder is backed by a real directory under files/drive, which the upload
        // tests read back.
        assertTrue(new File(app.getFilesDir(), "drive/Work").isDirectory());

        // Pick folder (request 9): the picker lists both; the user taps "Calls".
        click(settings.get(), FilePreferenceFragment.drivePathPreference);
        // The picker is launched through an IntentSender only after queued main-thread work runs,
        // so the looper is drained before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(settings.get()).getLastIntentSenderRequest();
        assertEquals(9, request.requestCode);
        // Sending the request only records a started activity; the picker is then built from that
        // intent and set up by hand.
        request.send();
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView folders = (ListView) picker.findViewById(android.R.id.list);
        // Both created folders are listed, with "Calls" first, so position 0 is the folder being
        // picked.
        assertEquals(2, folders.getCount());
        assertEquals("Calls", folders.getItemAtPosition(0));
        folders.performItemClick(null, 0, 0);
        // The picker ran under its own controller, so its result is passed back to the settings
        // screen by hand with request code 9.
        shadowOf(settings.get()).callOnActivityResult(9, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DriveId:Calls", RecorderPrefs.getDrivePath());
    }

    /**
     * A cancelled sign-in still leaves Drive ticked, but tapping the folder or create rows must
     * start the sign-in again (request 8) instead of acting on a Drive that is not signed in.
     */
    @Test
    public void driveFolderTapsAskForTheSignInThatWasCancelled() throws Exception {
        ActivityController<SettingsActivity> settings = openFileSettings();
        click(settings.get(), FilePreferenceFragment.googleDrivePreference);
        ShadowActivity.IntentForResult signIn = shadowOf(settings.get()).getNextStartedActivityForResult();
        shadowOf(settings.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(RecorderPrefs.isGoogleDrive());
        click(settings.get(), FilePreferenceFragment.drivePathPreference);
        assertEquals(8, shadowOf(settings.get()).getNextStartedActivityForResult().requestCode);
        click(settings.get(), FilePreferenceFragment.driveCreatePreference);
        assertEquals(8, shadowOf(settings.get()).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Unlike Dropbox, the Drive upload finishes once the main looper is idle, so the file is read
     * at once with no waiting.
     */
    @Test
    public void recordingIsUploadedIntoTheDriveFolder() throws Exception {
        signInToDrive("Calls");
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_ONLY_WIFI), false);
        File file = record("5550100");
        shadowOf(Looper.getMainLooper()).idle();
        File uploaded = new File(app.getFilesDir(), "drive/Calls/" + file.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    /**
     * With only-Wi-Fi on, a recording made on mobile data is uploaded nowhere; once Wi-Fi is
     * connected, the next recording goes to both Drive and Dropbox.
     */
    @Test
    public void onlyOnWifiWaitsForWifi() throws Exception {
        signInToDrive("Calls");
        server.addAccount("token-3", "Cy", "cy@example.com");
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_DROPBOX), true);
        RecorderPrefs.saveString(app.getString(R.string.PREF_DROPBOX_TOKEN), "token-3");
        // "Only on Wi-Fi" is on by default; the phone is on mobile data.
        assertTrue(RecorderPrefs.isOnlyWifi());
        File onMobile = record("5550101");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(app.getFilesDir(), "drive/Calls/" + onMobile.getName()).exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments give a Wi-Fi network with subtype 0 that is both available and connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        final File onWifi = record("5550102");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(app.getFilesDir(), "drive/Calls/" + onWifi.getName()).exists());
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.files("cy@example.com").containsKey("/" + onWifi.getName());
            }
        });
        // The recording made on mobile is not sent later on, even after Wi-Fi appears and another
        // upload has finished.
        assertFalse(server.files("cy@example.com").containsKey("/" + onMobile.getName()));
    }

    /**
     * Ticks Dropbox, which opens the SDK's sign-in, and comes back from it with the token, given as
     * the SDK's AuthActivity leaves it, in AuthActivity.result.
     */
    private static void linkDropbox(ActivityController<SettingsActivity> settings, String token) {
        // The tap must start the Dropbox AuthActivity and set dropboxAuthPending; the pending flag
        // is what makes the next resume look for the sign-in result.
        click(settings.get(), FilePreferenceFragment.dropboxPreference);
        assertEquals(AuthActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(FilePreferenceFragment.dropboxAuthPending);
        // Pausing and then resuming stands for leaving to the sign-in screen and coming back; the
        // result is set in between so the resume finds it.
        settings.pause();
        // The account token travels in EXTRA_ACCESS_SECRET while EXTRA_ACCESS_TOKEN holds only
        // "oauth2:"; the first test then finds "token-1" stored as the Dropbox token.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "1");
        settings.resume();
    }

    private static void waitForDropboxSummary(final String summary) throws Exception {
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns a null summary into "null", so the check keeps waiting
                // instead of throwing.
                return summary.equals(String.valueOf(FilePreferenceFragment.dropboxPreference.getSummary()));
            }
        });
    }

    /** Drive as after the sign-in, with uploads going to a new folder of that name. */
    private void signInToDrive(String name) {
        // Stands for a completed sign-in without the sign-in screen: the client is made with no
        // account, and the folder's encoded id becomes the upload path.
        App.driveResourceClient = Drive.getDriveResourceClient(app, null);
        // getResult is read at once, so these tasks must already be complete when they are
        // returned.
        DriveFolder folder = App.driveResourceClient.createFolder(App.driveResourceClient.getRootFolder().getResult(),
                new MetadataChangeSet.Builder().setTitle(name).build()).getResult();
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_GOOGLE_DRIVE), true);
        RecorderPrefs.saveString(app.getString(R.string.PREF_DRIVE_PATH), folder.getDriveId().encodeToString());
    }

    /** Records a short WAV call with the number through RecordingService and returns the kept file. */
    private static File record(String number) throws Exception {
        // The microphone gives one buffer of audio, then nothing.
        final CountDownLatch reads = new CountDownLatch(2);
        // The latch starts at 2. The first read drops it to 1 and fills the buffer with bytes 0,
        // 1, 2 and so on, wrapping after 255. Every later read leaves it at 0, returns 0 and
        // sleeps 1 ms, so the recorder gets exactly one buffer of audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.countDown();
                if (reads.getCount() > 0) {
                    for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
                    return size;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        RecorderPrefs.saveString(RuntimeEnvironment.getApplication().getString(R.string.PREF_FORMAT), "14");
        App.lastNumber = number;
        App.callInProgress = true;
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
        assertTrue(App.isRecording);
        // await returns once the second read has happened, which is only after the one full buffer
        // has been handed over; the ten-second limit fails the test instead of hanging it.
        assertTrue(reads.await(10, TimeUnit.SECONDS));
        // The call is marked ended and the path is read before the service is destroyed, because
        // recordingPath is needed to find the kept file.
        App.callInProgress = false;
        // The recording is written under a .tmp name and kept with .wav in its place; the anchored
        // pattern changes only the final extension, for example a path ending "x.tmp" becomes one
        // ending "x.wav".
        File file = new File(App.recordingPath.replaceAll("\\.tmp$", ".wav"));
        service.destroy();
        // 44 bytes is the size of a standard WAV header, so a longer file holds at least some of
        // the audio that was read.
        assertTrue(file.length() > 44);
        return file;
    }

    private void createFolder(SettingsActivity activity, String name) {
        click(activity, FilePreferenceFragment.driveCreatePreference);
        // The name dialog is found as the most recent dialog, so this only works if the create tap
        // opened a new one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Creating the folder finishes on the main looper, so the tests can check the saved path
        // right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<SettingsActivity> openFileSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // These extras open the storage fragment directly, with no header list, so the fragment's
        // rows are the only list on the screen.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FilePreferenceFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Taps the preference in the settings list, as a user does. */
    private static void click(SettingsActivity activity, Preference preference) {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the Preference object, not by key or title.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Thrown when the list's adapter has no such preference, so a row that is hidden from the
        // screen fails the test instead of being skipped.
        throw new AssertionError("not shown: " + preference.getKey());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type that is actually shown, so
        // hidden lists and fields are passed over; it returns null when none is found.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
