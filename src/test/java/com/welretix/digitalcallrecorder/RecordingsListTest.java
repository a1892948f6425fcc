/*
 * Builds recordings the way the app names and stores them, a file named
 * number_direction_time_Name_token_lock.ext plus its CallRecordDatabase row, then opens
 * MainActivity and reads the list back as text through rows(), one token per row. Helpers drive
 * the drawer, the dialogs and the list's multi-choice action mode, and waitRows polls because
 * loading runs off the main thread. The last tests call RecordListLoader and
 * CallRecordingListLoader directly and feed an adapter with loadInBackground's result. Fake
 * content providers answer for the contacts app and for a document tree.
 */
package com.welretix.digitalcallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.AudioPlayer;
import com.welretix.digitalcallrecorder.activities.MainActivity;
import com.welretix.digitalcallrecorder.fragments.SwipeRefreshListFragmentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.CallRecordingListLoader;
import unnamed.ListViewTypes;
import unnamed.RecordListLoader;
import unnamed.RecorderPrefs;

/**
 * MainActivity's recordings list: drawer filters, search, rows, reloads, storage types, the
 * action mode, the source menu, Rate and Help; then RecordListLoader's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {

    /**
     * The full list from threeRecordingsOpened: one date header per day, newest first, then a
     * closing header with shown and matching counts, which reads "[2 / 3]" when a list size of 2
     * cuts three matches.
     */
    static final String ALL = "[Jan 5, 2020]|5550101|5550102|[Jan 3, 2020]|5550103|[3 / 3]";
    Application app;
    MainActivity main;
    /**
     * The three standard recordings sit at t, an hour earlier on the same day, and two days
     * earlier on Jan 3.
     */
    long t; // 2020-01-05 13:07 local time

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so t is exactly 13:07:00; Calendar months are
        // zero-based constants.
        c.clear();
        c.set(2020, Calendar.JANUARY, 5, 13, 7);
        t = c.getTimeInMillis();
    }

    /** A recording as the app makes it: a file named as DsUtils.buildFileName does, and its row. */
    String record(String number, String dir, long time, String comment, boolean lock, String ext) throws Exception {
        // The comment token is the comment in Base64 with no line wrapping; an empty comment
        // leaves an empty token, as in "Name__0".
        String name = number + "_" + dir + "_" + time + "_Name_" + Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP)
                + "_" + (lock ? 1 : 0) + "." + ext;
        File f = file(name);
        f.getParentFile().mkdirs();
        // 1500 zero bytes, which a row shows as "1.5 kB".
        Files.write(f.toPath(), new byte[1500]);
        // The file's modification time is set to its recording time as well as the name carrying
        // it.
        f.setLastModified(time);
        CallRecord row = new CallRecord();
        row.fileName = name;
        row.comment = comment;
        // Each row shows this elapsed text, and isNew keeps the New mark until the recording is
        // played.
        row.elapsedText = "02:05";
        row.isNew = true;
        row.isLocked = lock;
        new CallRecordDatabase(app).addRecord(row);
        return name;
    }

    void threeRecordingsOpened() throws Exception {
        record("5550101", "IN", t, "Dentist", false, "mp3");
        record("5550102", "OUT", t - 3600000, "", true, "3gp");
        record("5550103", "IN", t - 2 * 86400000L, "", false, "amr");
        open();
        waitRows(ALL);
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    ListView list() {
        // The fragment is looked up in the activity's container on every call rather than kept.
        return ((SwipeRefreshListFragmentFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    View row(int i) {
        // Builds a fresh view from the adapter instead of reading an on-screen child, so it
        // reflects the adapter's current items whether or not they are laid out.
        return list().getAdapter().getView(i, null, list());
    }

    String fileAt(int i) {
        return ((ListViewTypes) list().getAdapter()).getListItem(i).info.fileName;
    }

    static File file(String name) {
        return new File(RecorderPrefs.getStoragePath(), name);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "[header]", "!error" or a recording's shown name, one per row, joined by "|". */
    static String rows(ListAdapter a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, null);
            // A header view has headerText and an error row has errorText; any other row is a
            // recording and shows textName.
            s.append(i > 0 ? "|" : "").append(v.findViewById(R.id.headerText) != null ? "[" + text(v, R.id.headerText) + "]"
                    : v.findViewById(R.id.errorText) != null ? "!" + text(v, R.id.errorText) : text(v, R.id.textName));
        }
        return s.toString();
    }

    void waitRows(final String expected) throws Exception {
        try {
            // Polls until the list is on screen and its rows match; if waiting ends in an
            // AssertionError, assertEquals reports the expected and actual rows instead.
            TestUtil.waitFor(() -> ((View) list().getParent()).isShown() && expected.equals(rows(list().getAdapter())));
        } catch (AssertionError e) {
            assertEquals(expected, rows(list().getAdapter()));
        }
    }

    void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
        // Runs the reload or dialog that the drawer item posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's button action finish before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T inDialog(Class<T> type) {
        return find(dialog().getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, returning the first view of the type in child order, or null when none
        // matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Checks rows as a long press does (the first starts the action mode); returns the mode. */
    ActionMode check(int... positions) {
        // In the list's multi-choice mode the first checked row starts the action mode, which is
        // then read from the ListView's private mChoiceActionMode field.
        for (int p : positions) list().setItemChecked(p, true);
        return ReflectionHelpers.getField(list(), "mChoiceActionMode");
    }

    void handle(Intent intent) {
        // Registers an activity of another package for the intent so that the package manager
        // resolves it; with checkActivities(true), intents without one fail to start.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "other.app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void drawerItemsListAllIncomingOutgoingAndLocked() throws Exception {
        threeRecordingsOpened();
        drawer(R.id.navigation_incoming);
        // The incoming filter keeps 5550101 and 5550103 under their own day headers, and the
        // counts become 2 / 2.
        waitRows("[Jan 5, 2020]|5550101|[Jan 3, 2020]|5550103|[2 / 2]");
        assertEquals(app.getString(R.string.incoming), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        drawer(R.id.navigation_outgoing);
        waitRows("[Jan 5, 2020]|5550102|[1 / 1]");
        drawer(R.id.navigation_locked);
        // Only 5550102 is locked.
        waitRows("[Jan 5, 2020]|5550102|[1 / 1]");
        drawer(R.id.navigation_all);
        waitRows(ALL);
    }

    @Test
    public void searchListsMatchesOnNumberContactNameAndComment() throws Exception {
        threeRecordingsOpened();
        // Registered after the first load, so only the reloads that searches cause see contact
        // names.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Matching ignores case: "DENT" finds the comment "Dentist", "carol" finds the contact
        // name, which then replaces the number as the shown name, and "0103" matches part of a
        // number.
        for (String[] search : new String[][]{{"DENT", "[Jan 5, 2020]|5550101|[1 / 1]"},
                {"carol", "[Jan 5, 2020]|Carol Smith|[1 / 1]"}, {"0103", "[Jan 3, 2020]|5550103|[1 / 1]"}}) {
            drawer(R.id.navigation_search);
            inDialog(EditText.class).setText(search[0]);
            ok();
            waitRows(search[1]);
        }
    }

    static final String PHOTO = "content://com.android.contacts/contacts/4/photo";

    /**
     * The contacts app: 5550102 is Carol (with no contact id, so no photo is loaded), 5550104 Dan
     * with a photo, 5550105 Eve without one.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            String number = uri.getLastPathSegment();
            // Values fill columns by position: contact id, then name, then photo URI; Carol's id
            // is null.
            if (number.equals("5550102")) c.newRow().add(null).add("Carol Smith");
            if (number.equals("5550104")) c.newRow().add("4").add("Dan").add(PHOTO);
            if (number.equals("5550105")) c.newRow().add("5").add("Eve");
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aContactShowsItsPhotoAndOneWithoutShowsTheContactIcon() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        record("5550104", "IN", t, "", false, "mp3");
        record("5550105", "IN", t - 60000, "", false, "mp3");
        open();
        waitRows("[Jan 5, 2020]|Dan|Eve|[2 / 2]");
        ListViewTypes rows = (ListViewTypes) list().getAdapter();
        // Dan's row carries the photo URI from the provider, while Eve's has none.
        assertEquals(PHOTO, rows.getListItem(1).info.photoUri);
        assertNull(rows.getListItem(2).info.photoUri);
        ImageView eve = (ImageView) list().getChildAt(2).findViewById(R.id.badge);
        // Picasso hands its results over after a delay on the looper's clock.
        TestUtil.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return eve.getDrawable() != null;
        });
    }

    @Test
    public void rowsShowTheRecordingNewUntilPlayedAndTheCountHeaderSetsTheListSize() throws Exception {
        String name = record("5550101", "IN", t, "Dentist", false, "mp3");
        record("0", "OUT", t - 3600000, "", true, "3gp");
        open();
        // The number "0" is shown as Android's unknownName.
        waitRows("[Jan 5, 2020]|5550101|" + app.getString(android.R.string.unknownName) + "|[2 / 2]");
        View in = row(1), out = row(2);
        // Times use the 12-hour format by default, so 13:07 shows as " 1:07 PM".
        assertTrue(text(in, R.id.textDateTime).endsWith(" 1:07 PM"));
        // 1500 bytes format as "1.5 kB", followed by the row's elapsed text and comment.
        assertEquals("1.5 kB 02:05 Dentist", text(in, R.id.textLength) + " " + text(in, R.id.textDuration) + " " + text(in, R.id.comment));
        assertTrue(shown(in, R.id.textNew) && !shown(in, R.id.lock) && shown(out, R.id.lock));
        // Incoming and outgoing rows differ by the resource behind imageType's background.
        assertEquals(R.drawable.ic_call_received_black_24dp_alpha, shadowOf(in.findViewById(R.id.imageType).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_call_made_black_24dp_alpha, shadowOf(out.findViewById(R.id.imageType).getBackground()).getCreatedFromResId());

        // Set before the click, so the row redrawn after playing shows " 13:07".
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_24), true);
        list().performItemClick(in, 1, 1);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(file(name).getPath(), play.getStringExtra("path"));
        // Playing the recording clears its New mark.
        TestUtil.waitFor(() -> !shown(row(1), R.id.textNew));
        assertTrue(text(row(1), R.id.textDateTime).endsWith(" 13:07"));

        // Row 3 is the count header, and clicking it opens a picker for the list size.
        row(3).performClick();
        // A size of 1 keeps one of two recordings, giving "[1 / 2]", and is saved as the list
        // size.
        inDialog(NumberPicker.class).setValue(1);
        ok();
        waitRows("[Jan 5, 2020]|5550101|[1 / 2]");
        assertEquals(1, RecorderPrefs.getListSize());
    }

    @Test
    public void missingPermissionsShowRowsThatAskForThemWhileRecordingIsOn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        open();
        String error = "!" + app.getString(R.string.error) + ": ";
        // One error row for each permission that is denied, phone access first.
        waitRows(error + app.getString(R.string.app_name) + " " + app.getString(R.string.access_phone)
                + "|" + error + app.getString(R.string.permission_to_record_audio_not_granted));
        // Clicking the microphone error row requests RECORD_AUDIO.
        row(1).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0).<SwitchCompat>findViewById(R.id.switch1).setChecked(false);
        // Turning off the recording switch in the drawer header removes the error rows and leaves
        // the empty view.
        TestUtil.waitFor(() -> list().getEmptyView().isShown() && list().getCount() == 0);
    }

    @Test
    public void privateStorageIsListedAndReloadsOnPullAndTheDocumentTreeGoesToItsOwnLoader() throws Exception {
        RecorderPrefs.saveString(app.getString(R.string.PREF_STORAGE), "0");
        assertTrue(file(record("5550101", "IN", t, "", false, "mp3")).getPath().startsWith(app.getFilesDir().getPath()));
        open();
        waitRows("[Jan 5, 2020]|5550101|[1 / 1]");
        // Added after the list loaded and a minute later, so it is sorted first once a reload
        // picks it up.
        record("5550102", "OUT", t + 60000, "", false, "mp3");
        // The SwipeRefreshLayout sits three levels above the ListView.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list().getParent().getParent().getParent();
        swipe.setRefreshing(true);
        // The private mListener is called directly, as a pull gesture would, and the reload must
        // end the refreshing state.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitRows("[Jan 5, 2020]|5550102|5550101|[2 / 2]");
        assertFalse(swipe.isRefreshing());
        // No tree picked: CallRecordingListLoader reports the storage error.
        RecorderPrefs.saveString(app.getString(R.string.PREF_STORAGE), "3");
        // The broadcast makes the open list reload with the document-tree storage type.
        DsUtils.sendRefreshBroadcast();
        waitRows("!" + app.getString(R.string.error) + " " + app.getString(R.string.storage) + " " + app.getString(R.string.directory));
        // Sharing or deleting from the tree then finds nothing to share or delete.
        DsUtils.shareFile("5550101_IN_0_Name__0.mp3");
        assertFalse(DsUtils.deleteRecording("5550101_IN_0_Name__0.mp3"));
    }

    @Test
    public void actionModeSharesTheCheckedFiles() throws Exception {
        threeRecordingsOpened();
        // Gives sharing several audio files a handler.
        handle(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*"));
        // Rows 1 and 4 are 5550101 and 5550103; row 3 is the Jan 3 header.
        ActionMode mode = check(1, 4);
        assertEquals("2 items", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // One file URI for each checked recording, in row order.
        assertEquals("file://" + file(fileAt(1)), uris.get(0).toString());
        assertEquals("file://" + file(fileAt(4)), uris.get(1).toString());
        // Only 5550101 has a comment, and the text holds it with the line breaks asserted for the
        // second, empty one.
        assertEquals("Dentist\n\n\n\n", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing ends the action mode and clears the checks.
        assertEquals(0, list().getCheckedItemCount());
    }

    @Test
    public void checkedRowsLookCheckedUntilTheActionModeEnds() throws Exception {
        threeRecordingsOpened();
        ActionMode mode = check(1, 4);
        // Lets the rows redraw in their checked state.
        shadowOf(Looper.getMainLooper()).idle();
        View checked = list().getChildAt(1), other = list().getChildAt(2);
        // A checked row's background has a current drawable for its state, an unchecked row's has
        // none, and the checked row loses it once the mode ends.
        assertNotNull(checked.getBackground().getCurrent());
        assertNull(other.getBackground().getCurrent());
        mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(checked.getBackground().getCurrent());
    }

    @Test
    public void actionModeDeletesTheCheckedRecordingsButKeepsLockedOnes() throws Exception {
        threeRecordingsOpened();
        String first = fileAt(1);
        // Row 1 is the unlocked 5550101 and row 2 the locked 5550102.
        check(1, 2).getMenu().performIdentifierAction(R.id.delete, 0);
        ok();
        // A toast reports that a locked recording was kept.
        assertEquals(app.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        waitRows("[Jan 5, 2020]|5550102|[Jan 3, 2020]|5550103|[2 / 2]");
        assertFalse(file(first).exists());
        assertEquals(-1, new CallRecordDatabase(app).getRecord(first).recordId);
    }

    @Test
    public void actionModeSelectsAllAndCommentsEveryCheckedRecording() throws Exception {
        threeRecordingsOpened();
        ActionMode mode = check(1);
        assertEquals("1 item", mode.getTitle());
        // Select all checks every recording but no header row, so position 0 stays unchecked and
        // the title counts 3.
        mode.getMenu().performIdentifierAction(R.id.select, 0);
        assertEquals("3 items", mode.getTitle());
        assertFalse(list().isItemChecked(0));
        // The comment dialog starts with the first checked recording's comment.
        mode.getMenu().performIdentifierAction(R.id.comment, 0);
        EditText input = inDialog(EditText.class);
        assertEquals("Dentist", input.getText().toString());
        input.setText("Call back");
        ok();
        // Waits on row 4, the last recording to be updated.
        TestUtil.waitFor(() -> "Call back".equals(text(row(4), R.id.comment)));
        for (int i : new int[]{1, 2, 4}) {
            // Each file is renamed to carry the token record() would build for "Call back", and
            // the renamed file exists.
            assertTrue(fileAt(i).contains("_Q2FsbCBiYWNr_") && file(fileAt(i)).exists());
            assertEquals("Call back", text(row(i), R.id.comment));
        }
    }

    @Test
    public void actionModeLocksAndUnlocks() throws Exception {
        threeRecordingsOpened();
        // Locking 5550103 sets the lock flag in its name to 1 and its row's isLocked.
        check(4).getMenu().performIdentifierAction(R.id.action_lock, 0);
        TestUtil.waitFor(() -> shown(row(4), R.id.lock));
        String name = fileAt(4);
        assertTrue(name.endsWith("_1.amr") && file(name).exists() && new CallRecordDatabase(app).getRecord(name).isLocked);
        drawer(R.id.navigation_locked);
        // The locked filter now holds both locked recordings, at rows 1 and 3.
        waitRows("[Jan 5, 2020]|5550102|[Jan 3, 2020]|5550103|[2 / 2]");
        check(1, 3).getMenu().performIdentifierAction(R.id.action_unlock, 0);
        // Unlocking both empties the locked list, and an empty result has no count header.
        waitRows("");
        assertTrue(file(name.replace("_1.amr", "_0.amr")).exists());
    }

    @Test
    public void sourceMenuOfTheAllListSavesTheChosenSource() throws Exception {
        open();
        shadowOf(main).clickMenuItem(R.id.mSource);
        ListView sources = dialog().getListView();
        // The source dialog preselects position 1, and choosing position 4 saves VOICE_CALL.
        assertEquals(1, sources.getCheckedItemPosition());
        sources.performItemClick(null, 4, 4);
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, RecorderPrefs.getSource());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.mSource).isVisible());
        drawer(R.id.navigation_incoming);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The mSource item exists only for the All list, so after switching to incoming and
        // rebuilding the menu it is gone.
        assertNull(menu.findItem(R.id.mSource));
    }

    @Test
    public void rateOpensTheStoreAppElseTheWebPageAndHelpTheFaq() throws Exception {
        open();
        drawer(R.id.navigation_help);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("#faq"));
        drawer(R.id.navigation_rate);
        // With no activity checks in force, the market URI is started.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        // Only the web URL has a handler and activity checks are on, so the market intent cannot
        // start and Rate falls back to the web page.
        shadowOf(app).checkActivities(true);
        drawer(R.id.navigation_rate);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void loaderLimitsTheListCountsMatchesAndSkipsNonAudioFiles() throws Exception {
        threeRecordingsOpened();
        // A text file and a ".tmp" file sit in the folder but are not listed.
        file("notes.txt").createNewFile();
        file("5550104_IN_" + t + "_Name__0.tmp").createNewFile();
        RecorderPrefs.saveInt(app.getString(R.string.PREF_LIST_SIZE), 2);
        // A list size of 2 cuts three recordings to the two newest, giving "[2 / 3]".
        assertEquals("[Jan 5, 2020]|5550101|5550102|[2 / 3]", load(0, ""));
        RecorderPrefs.saveInt(app.getString(R.string.PREF_LIST_SIZE), 1);
        // With filter 1 the counts show two incoming matches, of which one is shown.
        assertEquals("[Jan 5, 2020]|5550101|[1 / 2]", load(1, ""));
        // A keyword that matches nothing gives no rows at all, not even headers.
        assertEquals("", load(4, "nobody"));
        RecorderPrefs.saveInt(app.getString(R.string.PREF_LIST_SIZE), 0);
        // A list size of 0 sets no limit.
        assertEquals(ALL, load(0, ""));
    }

    @Test
    public void theDocumentTreeLoaderHeadsTheFirstDayOnEveryLoad() throws Exception {
        open();
        // Set before registering, and static because Robolectric creates the provider instance
        // itself.
        Tree.names = new String[]{"5550101_IN_" + t + "_Name__0.mp3"};
        Robolectric.setupContentProvider(Tree.class, "tree.test");
        RecorderPrefs.saveString(app.getString(R.string.PREF_STORAGE_URI), "content://tree.test/tree/root");
        // The same loader is loaded twice, and each load must start with the day header, so the
        // first load's state cannot suppress it.
        CallRecordingListLoader loader = new CallRecordingListLoader(main, 0, "");
        for (int load = 0; load < 2; load++) {
            ListViewTypes adapter = new ListViewTypes(main);
            // loadInBackground runs synchronously on the test thread.
            adapter.setItems(loader.loadInBackground());
            assertEquals("[Jan 5, 2020]|5550101|[1 / 1]", rows(adapter));
        }
    }

    /** A document tree holding the files named in names, each modified at its name's time. */
    public static class Tree extends ContentProvider {
        static String[] names;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            // The last path segment is "children" for a listing and otherwise the document id,
            // which here is the file name; a document query returns its display name when that is
            // the first column asked for, else the time field of the name, so the modification
            // time reads as the recording's time.
            String id = uri.getLastPathSegment();
            if (id.equals("children")) for (String n : names) c.addRow(new Object[]{n});
            else c.addRow(new Object[]{columns[0].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? id : id.split("_")[2]});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    String load(int filter, String keyword) {
        ListViewTypes adapter = new ListViewTypes(main);
        // Runs RecordListLoader synchronously with the given filter and keyword and renders its
        // items through rows().
        adapter.setItems(new RecordListLoader(main, filter, keyword).loadInBackground());
        return rows(adapter);
    }
}
