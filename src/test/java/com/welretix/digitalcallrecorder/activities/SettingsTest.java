/*
 * Opens each settings section the way the app does, through EXTRA_SHOW_FRAGMENT or a header click,
 * then drives preferences by clicking them and answering their dialogs. The helpers keep the
 * current activity and its first fragment in act and frag, so pref, click and pick always act on
 * the section opened last. Contacts is a stub provider registered for the contacts authority, so
 * ExCont, ContactChecker and PhoneReceiver all resolve to contact 42. Statics in App,
 * PhoneReceiver, SettingsActivity and the BillingClient test hooks are reset around every test.
 */
package com.welretix.digitalcallrecorder.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.preference.*;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.android.billingclient.api.*;
import com.welretix.digitalcallrecorder.*;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import unnamed.*;

/** The settings sections as the app opens them, ExCont and the contact filter, the Pro purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity act;
    private PreferenceFragment frag;

    /** The contacts: every phone row and every number belong to contact 42, "Ann". */
    public static class Contacts extends ContentProvider {
        /**
         * The uri, selection, arguments and sort order are all ignored, so every query yields
         * exactly one row.
         */
        public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            // copyOf pads with nulls or truncates so the row length always equals the requested
            // column count, which MatrixCursor requires. A one-column query gets only 42.
            c.addRow(Arrays.copyOf(new Object[]{42, "Ann"}, columns.length));
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs both before and after each test, so a test starts from known values and leaves none
     * behind. mIsPremium starts true, so sections show the PRO state unless a test clears it.
     */
    @Before
    @After
    public void resetStatics() {
        App.lastNumber = "0";
        App.recordType = "";
        App.callInProgress = false;
        ReflectionHelpers.setStaticField(PhoneReceiver.class, "lastState", null);
        SettingsActivity.mIsPremium = true;
        // Clearing the reported purchase and the launched sku means assertions on
        // launchedSkuForTest only see launches made within the test.
        BillingClient.reportPurchaseForTest(null);
        BillingClient.launchedSkuForTest = null;
    }

    /**
     * Naming the section class in EXTRA_SHOW_FRAGMENT makes SettingsActivity open straight on that
     * section instead of the header list.
     */
    private void open(Class<?> section) {
        show(Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName())).setup().get());
    }

    private void show(SettingsActivity activity) {
        act = activity;
        // Takes fragment 0, so the section shown must be the first fragment added to the activity.
        frag = (PreferenceFragment) act.getFragmentManager().getFragments().get(0);
    }

    private Preference pref(int key) { return frag.findPreference(app.getString(key)); }

    /**
     * performClick takes the preference screen as its argument. The idle then runs what the click
     * posted, such as showing a dialog.
     */
    private void click(int key) { pref(key).performClick(frag.getPreferenceScreen()); idle(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void titled(int title) {
        // Reads the toolbar as child 0 of the static SettingsActivity.contentLayout, so it
        // reflects the activity laid out last.
        assertEquals(app.getString(title), ((Toolbar) SettingsActivity.contentLayout.getChildAt(0)).getTitle().toString());
    }

    /** Taps an item of a ListPreference's dialog, which closes it (posted to a view never attached here). */
    private static void choose(int index) {
        // Uses the item index as both position and id. The ListPreference dialogs come from the
        // platform AlertDialog, unlike the app's own support dialogs read by dialog().
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getListView().performItemClick(null, index, index);
        d.dismiss();
        idle();
    }

    private static android.support.v7.app.AlertDialog dialog() { return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog(); }

    private static String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

    private static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /**
     * Opens the number-picker dialog of the given preference, sets the value and confirms with the
     * positive button.
     */
    private void pick(int key, int value) {
        click(key);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void audioSectionFromItsHeader() {
        // Built without extras, so it shows the header list; header 0 must lead to the audio
        // section.
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        titled(R.string.settings);
        headers.getListView().performItemClick(null, 0, 0);
        idle();
        // The same activity now shows the audio fragment, so frag is read again from it.
        show(headers);
        titled(R.string.audio);
        assertEquals("Microphone", pref(R.string.PREF_SOURCE).getSummary());
        assertEquals(5, ((ListPreference) pref(R.string.PREF_SAMPLE_RATE)).getEntries().length);

        // Format entry 6 is WAV. Choosing it disables encoder and bitrate and leaves only the
        // sample rate enabled.
        click(R.string.PREF_FORMAT);
        choose(6);
        assertEquals("WAV", pref(R.string.PREF_FORMAT).getSummary());
        assertEnabled(false, true, false);
        // Values saved straight through RecorderPrefs, without a click, still change which rows
        // are enabled, so the section reacts to preference changes. "15" also enables bitrate, and
        // "3" enables only the encoder.
        RecorderPrefs.saveString(app.getString(R.string.PREF_FORMAT), "15");
        assertEnabled(false, true, true);
        RecorderPrefs.saveString(app.getString(R.string.PREF_FORMAT), "3");
        assertEnabled(true, false, false);

        click(R.string.PREF_FORCE_VOICECALL);
        // The force-voice-call dialog message must end with the format list "WAV, MP3".
        assertTrue(message().endsWith("WAV, MP3"));
    }

    private void assertEnabled(boolean encoder, boolean sampleRate, boolean bitrate) {
        assertEquals(encoder, pref(R.string.PREF_ENCODER).isEnabled());
        assertEquals(sampleRate, pref(R.string.PREF_SAMPLE_RATE).isEnabled());
        assertEquals(bitrate, pref(R.string.PREF_BITRATE).isEnabled());
    }

    @Test
    public void filterSection() {
        open(SettingsActivity.FilterPreferenceFragment.class);
        titled(R.string.filter);
        click(R.string.PREF_RECTYPE);
        // Entry 1 of the record-type list reads as incoming calls only.
        choose(1);
        assertEquals("Incoming calls only", pref(R.string.PREF_RECTYPE).getSummary());
        // The picked delay shows as the summary "7" and is stored as the int 7.
        pick(R.string.PREF_DELAY, 7);
        assertEquals("7", pref(R.string.PREF_DELAY).getSummary());
        assertEquals(7, RecorderPrefs.getDelay());

        click(R.string.PREF_EXCLUDE_CONTACTS);
        // Without READ_CONTACTS the click starts nothing and shows a toast. The same click after
        // granting opens ExCont.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.permission_to_read_contact_not_granted)));
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        click(R.string.PREF_EXCLUDE_CONTACTS);
        assertEquals(ExCont.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void excludedContactsList() {
        // The stub answers for the contacts authority, so the picker result and ContactChecker
        // both resolve to contact 42.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ExCont ex = Robolectric.buildActivity(ExCont.class).setup().get();
        // Mode 0 leaves the add button disabled and the list hidden. radioOnly stores mode 2 and
        // enables both.
        assertFalse(ex.actionButton.isEnabled() || ex.listView.isShown());
        ex.findViewById(R.id.radioOnly).performClick();
        assertEquals(2, RecorderPrefs.getExcludeContacts());
        assertTrue(ex.actionButton.isEnabled() && ex.listView.isShown());

        ex.actionButton.performClick();
        Intent picker = shadowOf(ex).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        // The result is the picker's phone URI with row 7 appended. The stub answers any query
        // with contact 42, so 42 is the id listed.
        shadowOf(ex).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(picker.getData(), "7")));
        assertEquals("42", ((Map<?, ?>) ex.listView.getAdapter().getItem(0)).get("contactId"));
        assertTrue(new ContactChecker(app).isInContacts(42));
        // Clicking the only row removes the exclusion. The list then has no adapter, and
        // ContactChecker no longer finds 42.
        ex.listView.performItemClick(null, 0, 0);
        assertNull(ex.listView.getAdapter());
        assertFalse(new ContactChecker(app).isInContacts(42));

        ex.findViewById(R.id.radioExclude).performClick();
        // radioExclude stores mode 1 and radioOff mode 0; off disables the controls again.
        assertEquals(1, RecorderPrefs.getExcludeContacts());
        ex.findViewById(R.id.radioOff).performClick();
        assertEquals(0, RecorderPrefs.getExcludeContacts());
        assertFalse(ex.actionButton.isEnabled() || ex.listView.isShown());
    }

    @Test
    public void contactFilterModes() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ContactExclusions list = new ContactExclusions(app);
        list.addExclusion(42);
        // While 42 is listed, mode 0 records, mode 1 does not and mode 2 does. So mode 1 skips
        // listed contacts and mode 2 records only them.
        assertTrue(records(0));
        assertFalse(records(1));
        assertTrue(records(2));
        // After this removal, contact 42 no longer matches: mode 1 records and mode 2 does not.
        // The closing idle broadcast leaves the receiver idle.
        list.removeExclusion(1);
        assertTrue(records(1));
        assertFalse(records(2));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /** An incoming call from contact 42, answered with the filter in the given mode. */
    private boolean records(int mode) {
        // The mode is stored first, then the call goes idle, ringing, off-hook. The leading idle
        // resets the state kept between calls. Services are cleared only after ringing, so the
        // result is true only if off-hook started one.
        RecorderPrefs.saveInt(app.getString(R.string.PREF_EXCLUDE_CONTACTS), mode);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        shadowOf(app).clearStartedServices();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        return shadowOf(app).getNextStartedService() != null;
    }

    private void phoneState(String state) {
        // Calls onReceive directly instead of broadcasting, so the receiver runs synchronously.
        // Any contact lookup for the number resolves to 42 through the stub.
        new PhoneReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
    }

    @Test
    public void displaySection() {
        open(SettingsActivity.DisplayPreferenceFragment.class);
        titled(R.string.display);
        // The same rad3 choice is made twice. Without overlay permission the stored location stays
        // 0 and a permission toast shows; with it, TOP|RIGHT is stored.
        for (boolean canDraw : new boolean[]{false, true}) {
            ShadowSettings.setCanDrawOverlays(canDraw);
            click(R.string.PREF_SCREEN_BUTTON_LOCATION);
            dialog().findViewById(R.id.rad3).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(canDraw ? Gravity.TOP | Gravity.RIGHT : 0, RecorderPrefs.getScreenButtonLocation());
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.permission_to_draw)));

        SecurityManager old = System.getSecurityManager();
        // Makes System.exit throw SecurityException instead of ending the test JVM.
        // checkPermission does nothing, so restoring the old manager in finally is still allowed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {}
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            click(R.string.PREF_LANGUAGE);
            // Language item 4 must save "de", schedule a restart and then exit with status 2. The
            // status reaches the test through the exception message.
            dialog().getListView().performItemClick(null, 4, 4);
            fail("no restart");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals("de", RecorderPrefs.getLanguage());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is an alarm whose PendingIntent starts Init.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Init.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void storageSection() {
        open(SettingsActivity.FilePreferenceFragment.class);
        titled(R.string.storage);
        Preference storage = pref(R.string.PREF_STORAGE);
        // Without write permission only the values "0" and "3" are offered. The summary names the
        // storage kind, then the path on a second line.
        assertArrayEquals(new CharSequence[]{"0", "3"}, ((ListPreference) storage).getEntryValues());
        assertEquals("Default folder\n" + RecorderPrefs.getDefaultFolder(), storage.getSummary());

        click(R.string.PREF_STORAGE);
        choose(0);
        // Private storage shows a dialog mentioning it, and the summary becomes the app's files
        // dir with a trailing slash.
        assertTrue(message().contains("Private storage"));
        assertEquals("Private storage\n" + app.getFilesDir() + "/", storage.getSummary());

        click(R.string.PREF_STORAGE);
        choose(1);
        // Entry 1 sends an OPEN_DOCUMENT_TREE request. The decoded path of the returned tree URI
        // becomes the summary.
        Intent tree = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARec");
        shadowOf(act).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Document folder (Android 5+)\n/tree/primary:Rec", storage.getSummary());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(SettingsActivity.FilePreferenceFragment.class);
        click(R.string.PREF_STORAGE);
        // Once write permission is granted and the section is reopened, a third entry exists. It
        // opens FileDialog for a device folder.
        choose(2);
        Intent folder = shadowOf(act).getNextStartedActivityForResult().intent;
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, folder).setup().get();
        dialog.findViewById(R.id.fdButtonSelect).performClick();
        // The dialog's own result code and intent are fed back, so the path shown is the one
        // FileDialog chose. That folder also gets a .nomedia file.
        shadowOf(act).receiveResult(folder, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        String chosen = shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH");
        assertEquals("Device folder\n" + chosen + "/", pref(R.string.PREF_STORAGE).getSummary());
        assertTrue(new File(chosen, ".nomedia").exists());
        // A spell on private storage keeps the chosen folder for the next switch back.
        click(R.string.PREF_STORAGE);
        choose(0);
        click(R.string.PREF_STORAGE);
        choose(2);
        assertEquals("Device folder\n" + chosen + "/", pref(R.string.PREF_STORAGE).getSummary());

        // Only-wifi is enabled only while the PREF_DROPBOX boolean is true. The change takes
        // effect without reopening the section.
        assertFalse(pref(R.string.PREF_ONLY_WIFI).isEnabled());
        RecorderPrefs.saveBoolean(app.getString(R.string.PREF_DROPBOX), true);
        assertTrue(pref(R.string.PREF_ONLY_WIFI).isEnabled());
    }

    @Test
    public void deleteOldRecordings() throws Exception {
        final File dir = new File(RecorderPrefs.getStoragePath());
        dir.mkdirs();
        // The third underscore field of each name is a time in ms. With a 30-day limit, the 31-day
        // file goes and the 29-day file stays. The 40-day file whose last field is 1 must also
        // stay despite its age.
        long day = 86400000L, now = System.currentTimeMillis();
        File old = new File(dir, "1_IN_" + (now - 31 * day) + "_A__0.mp3");
        File locked = new File(dir, "2_IN_" + (now - 40 * day) + "_B__1.mp3");
        File recent = new File(dir, "3_OUT_" + (now - 29 * day) + "_C__0.mp3");
        for (File f : new File[]{old, locked, recent}) assertTrue(f.createNewFile());
        open(SettingsActivity.FilePreferenceFragment.class);
        Preference cleanFiles = frag.findPreference("cleanFiles");

        pick(R.string.PREF_CLEAN_FILES, 30);
        // Only the 31-day file is counted. Cancelling leaves the limit summary at "30".
        assertEquals("Delete 1 recording?", counted());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("30", cleanFiles.getSummary());
        pick(R.string.PREF_CLEAN_FILES, 30);
        counted();
        // The first positive answer deletes nothing. A second confirmation is needed, and the
        // deletion then runs off the main thread, hence the wait.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(old.exists());
        press(DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> !old.exists());
        assertTrue(locked.exists() && recent.exists());
    }

    /** The question DeleteOldFilesTask asks once it has counted. */
    private static String counted() throws Exception {
        // The count question appears only after background counting. It is recognised as a support
        // dialog without the number picker that asked for the days.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && dialog().findViewById(R.id.numberPicker1) == null);
        return message();
    }

    @Test
    public void moreSection() {
        open(SettingsActivity.MorePreferenceFragment.class);
        titled(R.string.more);
        click(R.string.PREF_PATTERN);
        Intent create = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        // A returned pattern is stored and the item is retitled locked. Clicking again while
        // locked stores "none" and retitles it unlocked.
        shadowOf(act).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, "1234".toCharArray()));
        assertEquals("1234", RecorderPrefs.getPattern());
        assertEquals(app.getString(R.string.locked), pref(R.string.PREF_PATTERN).getTitle());
        click(R.string.PREF_PATTERN);
        assertEquals("none", RecorderPrefs.getPattern());
        assertEquals(app.getString(R.string.unlocked), pref(R.string.PREF_PATTERN).getTitle());
        shadowOf(act).clearNextStartedActivities();

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Send";
        // Registering one app for message/rfc822 sends gives the contact click something to
        // resolve. The started intent wraps the mail in EXTRA_INTENT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        click(R.string.PREF_CONTACT);
        Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nModel: " + Build.MODEL + "\n"));

        click(R.string.PREF_BLUETOOTH);
        // The bluetooth click stores true and turns on SCO in the audio manager.
        assertTrue(RecorderPrefs.isBluetooth());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
    }

    @Test
    public void aboutAndProPurchase() {
        open(SettingsActivity.AboutPreferenceFragment.class);
        titled(R.string.about_us);
        // mIsPremium is still true from resetStatics, so the version reads PRO.
        assertEquals("1.0 PRO", pref(R.string.PREF_VERSION).getSummary());

        // Derived through DsUtils.D3, so the test compares against the same product id the app
        // hands to the billing client.
        String sku = DsUtils.D3("JiY2LgABWikUOR8=");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        drawer.performIdentifierAction(R.id.navigation_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The pro drawer item launches the purchase for that product even while premium is set.
        drawer.performIdentifierAction(R.id.navigation_pro, 0);
        idle();
        assertEquals(sku, BillingClient.launchedSkuForTest);

        BillingClient.launchedSkuForTest = null;
        SettingsActivity.mIsPremium = false;
        open(SettingsActivity.AboutPreferenceFragment.class);
        // With premium off the version reads FREE. The license dialog's positive button launches
        // the same purchase.
        assertEquals("1.0 FREE", pref(R.string.PREF_VERSION).getSummary());
        act.showLicenseDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(sku, BillingClient.launchedSkuForTest);

        // Once a purchase for that product is reported, BillingManager calls the listener exactly
        // once. It passes an empty list, so this purchase is not accepted as verified.
        BillingClient.reportPurchaseForTest(new Purchase("{\"productId\":\"" + sku + "\"}", "c2lnbmF0dXJl"));
        // Each callback's list is copied, so the assertion sees every call and what it carried at
        // the time.
        final List<List<Purchase>> verified = new ArrayList<>();
        new BillingManager(act, new BillingManager.BillingListener() {
            public void onConnected() {}
            public void onPurchasesVerified(List<Purchase> list) { verified.add(new ArrayList<>(list)); }
        });
        idle();
        assertEquals(Collections.singletonList(Collections.<Purchase>emptyList()), verified);
    }
}
