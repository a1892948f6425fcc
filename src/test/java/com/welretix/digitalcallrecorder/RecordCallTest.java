/*
 * Drives calls through the phone-state broadcasts that PhoneReceiver handles. RINGING or an
 * ordered NEW_OUTGOING_CALL broadcast gives the number, OFFHOOK makes the receiver ask for
 * RecordingService, and IDLE makes it ask for a stop. Each test builds the service by hand from
 * the intent the receiver asked for, waits until the recording file grows past a size, hangs up
 * and destroys the service. It then checks the file, its CallRecordDatabase row, the open list and
 * the after-call notification. App's static fields, PhoneReceiver.lastState and
 * FeedbackPrompt.overlayView are shared with the code under test and are reset before each test,
 * while a fake microphone feeds samples at real-time pace.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.AudioPlayer;
import com.welretix.digitalcallrecorder.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.ContactChecker;
import unnamed.FeedbackPrompt;
import unnamed.RecorderPrefs;
import unnamed.RecordingItemView;

/**
 * A call, from the phone's broadcasts through PhoneReceiver and RecordingService to a saved file
 * with its database row, and the rules that decide whether and how it is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordCallTest {

    private Application app;
    private ServiceController<RecordingService> service;
    /**
     * Counts every byte the fake microphone hands out through readInByteArray, so the WAV test can
     * check that the data chunk holds exactly those bytes.
     */
    private final AtomicInteger delivered = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared call state is put back to no call and no recording, so a call left open
        // before this test cannot change what the receiver decides.
        App.callInProgress = false;
        App.isRecording = false;
        App.lastNumber = "0";
        App.recordType = "";
        // Both fields are private statics, so setStatic clears them through reflection.
        setStatic(PhoneReceiver.class, "lastState", null);
        setStatic(FeedbackPrompt.class, "overlayView", null);
        // Without RECORD_AUDIO the receiver shows a toast and starts nothing, as
        // switchPermissionBluetoothAndDelayRules checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A microphone that gives its samples in real time (44.1 kHz, mono): 0x1234 throughout as
        // bytes, a sine wave as shorts.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 16-bit mono at 44.1 kHz is 88,200 bytes a second, so sleeping size / 88
                // milliseconds keeps delivery near real time: 8,820 bytes sleep 100 ms.
                pause(size / 88);
                delivered.addAndGet(size);
                // Each 16-bit sample is written little-endian, low byte first, and the WAV test
                // reads it back as 0x1234; size is taken to be even.
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = 0x34;
                    data[offset + i + 1] = 0x12;
                }
                return size;
            }

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Here size counts samples, about 44 per millisecond at 44.1 kHz.
                pause(size / 44);
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i / 5.0));
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // hangUpAfter nulls the field after destroying the service, so only a service still
        // running at the end is destroyed here.
        if (service != null) service.destroy();
        FeedbackPrompt.dismiss();
        ShadowAudioRecord.clearSource();
        App.callInProgress = false;
        App.isRecording = false;
    }

    @Test
    public void incomingCallIsRecordedAsWavWithItsRow() throws Exception {
        // Format "14" is the one this test expects to end as a WAV file.
        setFormat("14");
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_AFTERCALL), true);
        RecorderPrefs.saveString(app.getString(R.string.PREF_SCREEN_BUTTON_LOCATION), "53");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
        // Waits until the empty list has loaded and is shown, so the later count check sees the
        // refresh this recording causes.
        TestUtil.waitFor(() -> list.getEmptyView() != null && list.getEmptyView().isShown());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555-0100");
        // RINGING alone only records the number; nothing is started until OFFHOOK.
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        startService(shadowOf(app).getNextStartedService());
        assertTrue(App.isRecording);
        assertTrue(FeedbackPrompt.isShown());
        assertEquals("notification", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        final String tmp = App.recordingPath;
        // Only the number's digits are kept, so "+1 555-0100" becomes "15550100", followed by the
        // direction IN.
        assertTrue(tmp, tmp.startsWith(RecorderPrefs.getDefaultFolder() + "15550100_IN_"));
        assertTrue(new File(RecorderPrefs.getDefaultFolder() + ".nomedia").exists());
        hangUpAfter(tmp, 1000);
        assertFalse(App.isRecording);
        assertFalse(FeedbackPrompt.isShown());

        // The temporary file's four-character extension gives way to ".wav", and after conversion
        // only the WAV is left.
        File wav = new File(tmp.substring(0, tmp.length() - 4) + ".wav");
        assertFalse(new File(tmp).exists());
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(data, 8, 8, "US-ASCII"));
        int rate = RecorderPrefs.getSampleRate();
        // mono, rate, byte rate, block align 2, 16 bits
        assertArrayEquals(new int[]{1, rate, rate * 2, 2 | 16 << 16},
                new int[]{le32(data, 22) & 0xFFFF, le32(data, 24), le32(data, 28), le32(data, 32)});
        // The 44-byte header ends with the "data" tag at offset 36 and its length at 40, and that
        // length must equal the rest of the file.
        assertEquals("data", new String(data, 36, 4, "US-ASCII"));
        assertEquals(data.length - 44, le32(data, 40));
        // Every byte the microphone delivered is in the file and nothing else is, so no samples
        // were dropped or padded.
        assertEquals(delivered.get(), data.length - 44);
        for (int i = 44; i < data.length; i += 2) assertEquals(0x1234, (data[i] & 0xFF) | data[i + 1] << 8);

        CallRecord row = new CallRecordDatabase(app).getRecord(wav.getName());
        assertTrue(row.recordId != -1);
        // The call ends as soon as the file passes 1000 bytes, so its elapsed time is short enough
        // to show as "00:00".
        assertEquals("00:00", row.elapsedText);
        // The row's length is the formatted size of the WAV, not of the temporary file.
        assertEquals(DsUtils.formatSize(wav.length()), row.length);
        assertTrue(row.isNew);
        assertEquals(1, RecorderPrefs.getIntPref("stat_format_14"));

        // The open list, refreshed by the service's broadcast, shows it.
        TestUtil.waitFor(() -> list.getCount() > 0);
        // Position 0 is the date header, so the recording is item 1.
        RecordingItemView item = (RecordingItemView) list.getAdapter().getItem(1);
        assertEquals(wav.getName(), item.recording.info.fileName);
        // With PREF_AFTERCALL on, a notification under id 1245 is posted; its first action shares
        // through AudioPlayer and its second deletes by path.
        Notification after = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1245);
        assertEquals("after_call", after.getChannelId());
        assertEquals(2, after.actions.length);
        Intent share = shadowOf(after.actions[0].actionIntent).getSavedIntent();
        Intent delete = shadowOf(after.actions[1].actionIntent).getSavedIntent();
        assertEquals(AudioPlayer.class.getName(), share.getComponent().getClassName());
        assertEquals("share", share.getAction());
        assertEquals("delete", delete.getAction());
        assertEquals(wav.getPath(), delete.getStringExtra("path"));
    }

    @Test
    public void outgoingCallIsRecordedAsMp3UnderTheDialledNumber() throws Exception {
        // Format "15" is the one this test expects to end as MP3 frames, read straight from the
        // recording path.
        setFormat("15");
        long before = System.currentTimeMillis();
        // "+44 (20) 7946" keeps its digits only and gives "44207946".
        dial("+44 (20) 7946");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        startService(shadowOf(app).getNextStartedService());
        final String path = App.recordingPath;
        // number digits, direction, start time, contact name, comment token, lock flag
        String[] fields = new File(path).getName().split("_");
        // With no contact for the number the name field is "unknown", and an empty comment leaves
        // an empty token between two underscores.
        assertArrayEquals(new String[]{"44207946", "OUT", fields[2], "unknown", "", "0.mp3"}, fields);
        long start = Long.parseLong(fields[2]);
        assertTrue(start >= before && start <= System.currentTimeMillis());
        // 8000 bytes of encoded audio is enough for the frame count checked below.
        hangUpAfter(path, 8000);

        // MPEG-1 Layer III frames, one after the other to the end of the file.
        byte[] mp3 = Files.readAllBytes(new File(path).toPath());
        // MPEG-1 Layer III bitrates in kbit/s, indexed by the upper four bits of the third header
        // byte; index 0 is free format.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int pos = 0;
        int frames = 0;
        while (pos < mp3.length) {
            // Each frame starts with 0xFF, then 0xFA or 0xFB: frame sync, MPEG-1 and Layer III,
            // with the CRC bit masked off.
            assertEquals(0xFF, mp3[pos] & 0xFF);
            assertEquals(0xFA, mp3[pos + 1] & 0xFE);
            assertEquals(0x00, mp3[pos + 2] & 0x0C); // 44100 Hz
            // Frame length is 144 × bitrate / sample rate plus the padding bit: at 128 kbit/s,
            // 144000 × 128 / 44100 gives 417 bytes, or 418 when padded.
            pos += 144000 * kbps[(mp3[pos + 2] & 0xF0) >> 4] / 44100 + ((mp3[pos + 2] & 2) >> 1);
            frames++;
        }
        // The frames must end exactly at the end of the file, with no trailing bytes.
        assertEquals(mp3.length, pos);
        assertTrue(frames > 10);
        assertTrue(new CallRecordDatabase(app).getRecord(new File(path).getName()).recordId != -1);
    }

    @Test
    public void recordTypeDecidesWhichDirectionStarts() throws Exception {
        // {record type, direction of the call, recorded?}: 1 in only, 2 out only, 3 none, 0 all
        String[][] cases = {{"1", "IN", "yes"}, {"1", "OUT", "no"}, {"2", "IN", "no"}, {"2", "OUT", "yes"},
                {"3", "IN", "no"}, {"3", "OUT", "no"}, {"0", "IN", "yes"}, {"0", "OUT", "yes"}};
        for (String[] c : cases) {
            RecorderPrefs.saveString(app.getString(R.string.PREF_RECTYPE), c[0]);
            // An incoming case rings 5550100; an outgoing case passes null so that answer dials
            // 5550100 instead.
            assertEquals(c[0] + c[1], c[2].equals("yes"), call(c[1].equals("IN") ? "5550100" : null, "5550100"));
            // The call is tracked even when its record type keeps it from being recorded.
            assertTrue(App.callInProgress);
            hangUp();
        }
    }

    @Test
    public void switchPermissionBluetoothAndDelayRules() throws Exception {
        // Recording switched off: the call is not even tracked.
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_RECORDING), false);
        // With recording switched off, neither the service nor call tracking starts.
        assertFalse(call("5550100", null));
        assertFalse(App.callInProgress);
        hangUp();
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_RECORDING), true);

        // No microphone permission: a toast, and nothing starts.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(call("5550100", null));
        assertFalse(App.callInProgress);
        assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.permission_to_record_audio_not_granted),
                ShadowToast.getTextOfLatestToast());
        hangUp();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // A Bluetooth headset is recorded only with the Bluetooth setting on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // With a headset connected and the Bluetooth setting off, the call is tracked but not
        // recorded.
        assertFalse(call("5550100", null));
        assertTrue(App.callInProgress);
        hangUp();
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_BLUETOOTH), true);
        assertTrue(call("5550100", null));
        hangUp();

        // The delay (seconds) holds back outgoing calls only, and not the main thread.
        RecorderPrefs.saveInt(app.getString(R.string.PREF_DELAY), 1);
        long t = System.currentTimeMillis();
        assertTrue(call("5550100", null));
        // An incoming call starts at once even with a delay set.
        assertTrue(System.currentTimeMillis() - t < 1000);
        hangUp();
        t = System.currentTimeMillis();
        assertFalse(call(null, "5550100"));
        // The dial returns within a second of wall time, so the delay does not block the main
        // thread.
        assertTrue(System.currentTimeMillis() - t < 1000);
        // The outgoing start is posted to the main looper one second later: after 999 ms of looper
        // time nothing has started, and one more millisecond starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotNull(shadowOf(app).getNextStartedService());
        hangUp();
    }

    @Test
    public void contactFilterUsesTheExContList() throws Exception {
        // Registers the fake contacts app below, and ContactChecker then lists contact 7.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        new ContactChecker(app).addExclusion(7);
        // 5550107 is listed contact 7, 5550108 is contact 8 (not listed), 5550100 is no contact.
        RecorderPrefs.saveInt(app.getString(R.string.PREF_EXCLUDE_CONTACTS), 1);
        assertFalse(call("5550107", null));
        hangUp();
        assertTrue(call("5550108", null));
        hangUp();
        assertTrue(call("5550100", null));
        hangUp();
        // Setting 2 records only listed contacts, so both an unlisted contact and a non-contact
        // are skipped.
        RecorderPrefs.saveInt(app.getString(R.string.PREF_EXCLUDE_CONTACTS), 2);
        assertFalse(call("5550108", null));
        hangUp();
        assertFalse(call("5550100", null));
        hangUp();
        assertTrue(call("5550107", null));
        // The contact's name goes into the file name with only letters and digits.
        setFormat("1");
        String[] fields = DsUtils.buildFileName().split("_");
        // "Ann O'Neil 7" loses its spaces and apostrophe and becomes "AnnONeil7".
        assertArrayEquals(new String[]{"5550107", "IN", fields[2], "AnnONeil7", "", "0.3gp"}, fields);
        hangUp();
    }

    @Test
    public void recordingShorterThanTheSmallSettingIsDeletedWithItsRow() throws Exception {
        setFormat("14");
        // A recording lasting a fraction of a second falls under a setting of 60.
        RecorderPrefs.saveInt(app.getString(R.string.PREF_SMALLRECORDINGS), 60);
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_AFTERCALL), true);
        startService(answer("5550100", null));
        final String tmp = App.recordingPath;
        hangUpAfter(tmp, 1000);
        String wav = new File(tmp).getName().replace(".tmp", ".wav");
        assertFalse(new File(RecorderPrefs.getStoragePath() + wav).exists());
        assertFalse(new File(tmp).exists());
        CallRecordDatabase db = new CallRecordDatabase(app);
        // getRecord gives recordId -1 when no row matches, so rows under both the WAV name and the
        // temporary name are gone.
        assertEquals(-1, db.getRecord(wav).recordId);
        assertEquals(-1, db.getRecord(new File(tmp).getName()).recordId);
        // No after-call notification is posted for a deleted recording, even with PREF_AFTERCALL
        // on.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1245));
    }

    @Test
    public void wavThatCannotBeWrittenKeepsTheRawRecordingAndSaysSo() throws Exception {
        setFormat("14");
        startService(answer("5550100", null));
        final String tmp = App.recordingPath;
        // A folder holds the WAV file's name, so the conversion cannot write it.
        assertTrue(new File(tmp.replace(".tmp", ".wav")).mkdir());
        hangUpAfter(tmp, 1000);
        // The temporary file stays in place with the recorded audio.
        assertTrue(new File(tmp).length() > 1000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("; stop r2"));
        // Its row names the file that holds the recording.
        assertEquals(DsUtils.formatSize(new File(tmp).length()), new CallRecordDatabase(app).getRecord(new File(tmp).getName()).length);
    }

    /** Whether a call (RINGING from incoming, else dialled out) makes OFFHOOK start the service. */
    private boolean call(String incoming, String dialled) {
        return answer(incoming, dialled) != null;
    }

    /**
     * Returns the service intent the receiver started on OFFHOOK, or null when it decided not to
     * record.
     */
    private Intent answer(String incoming, String dialled) {
        if (incoming != null) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, incoming);
        } else {
            dial(dialled);
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        return shadowOf(app).getNextStartedService();
    }

    private void hangUp() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Drains the started and stopped services the shadow holds, so later getNextStartedService
        // and getNextStoppedService calls see only what comes after this hang-up.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) ;
    }

    /** NEW_OUTGOING_CALL is an ordered broadcast whose result data holds the number. */
    private void dial(String number) {
        // The extra holds "0" while the result data holds the number, and the dialled digits in
        // outgoingCallIsRecordedAsMp3UnderTheDialledNumber's file name show that the result data
        // is what is read.
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0");
        app.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, number, null);
        // Receivers run on the main looper, so idling delivers the broadcast before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contacts: numbers 55501NN belong to contact NN, "Ann O'Neil NN", from 5550101 on. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // The lookup URI ends with the number: 5550107 gives id 7, and 5550100 gives 0, which
            // returns an empty cursor.
            int id = Integer.parseInt(uri.getLastPathSegment()) - 5550100;
            // Values fill columns by position, the first projected column taking the id and the
            // second the name, so the projection needs at least two columns.
            if (id > 0) c.newRow().add(String.valueOf(id)).add("Ann O'Neil " + id);
            return c;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void setFormat(String format) {
        RecorderPrefs.saveString(app.getString(R.string.PREF_FORMAT), format);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // Only RINGING carries a number; OFFHOOK and IDLE send none.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent started) {
        assertNotNull(started);
        // Runs onCreate and then onStartCommand with the receiver's intent, flags 0 and start id
        // 1.
        service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
    }

    /** Once the recording file holds more than size bytes, IDLE, and the service is destroyed. */
    private void hangUpAfter(final String path, final int size) throws Exception {
        TestUtil.waitFor(() -> new File(path).length() > size);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The receiver must have asked to stop the service on IDLE; the controller is then
        // destroyed by hand and nulled so tearDown does not destroy it twice.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        // Lets broadcasts and notifications posted while stopping be handled before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int le32(byte[] b, int at) {
        // Reads a little-endian 32-bit value, masking each byte with 0xff against sign extension:
        // bytes 44 AC 00 00 give 44100.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The read callbacks cannot throw checked exceptions, so an interrupted sleep is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds private fields declared by this exact class, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
