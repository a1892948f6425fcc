/*
 * Static access to one SharedPreferences instance, which setPreferences must install before any
 * getter or saver runs. Each getter reads a key named by a string resource and supplies a default
 * when the key is absent. Several numeric settings are stored as strings and parsed to int on each
 * read. Each save commits synchronously and then reports the key and new value to PrefsNotifier.
 * getStoragePath combines the storage type with the app's files directory, the external default
 * folder or a saved path.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.Utils.Hello;

public final class RecorderPrefs {
    /**
     * Null until setPreferences runs, and every accessor dereferences it.
     */
    public static SharedPreferences prefs;
    private static String decodedValue = DsUtils.D3("EicJAwkOSg");

    public static String getLanguage() {
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_LANGUAGE), "");
    }

    public static int getListSize() {
        return RecorderPrefs.prefs.getInt(DsUtils.getString(R.string.PREF_LIST_SIZE), 25);
    }

    public static int getBluetoothSource() {
        // The value is stored as a string, so a saved value that is not an integer makes
        // Integer.valueOf throw NumberFormatException; the same holds for the other string-backed
        // numbers.
        return Integer.valueOf(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_SOURCE_BLUETOOTH), "1")).intValue();
    }

    public static String getDefaultFolder() {
        // The external storage root plus a fixed subfolder, already ending in a slash.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DigitalCallRecorder/";
    }

    /**
     * Reads any key as an int with default 0; a key stored as a string makes getInt throw
     * ClassCastException.
     */
    public static int getIntPref(String pref) {
        return RecorderPrefs.prefs.getInt(pref, 0);
    }

    public static String getStoragePath() {
        String path;
        // Example: types 0 and 3 give the app's internal files directory, type 1 gives the default
        // external folder, and type 2 gives the saved device path, falling back to the default
        // folder.
        switch (RecorderPrefs.getStorageType()) {
            case 0:
            case 3:
                path = App.getAppContext().getFilesDir().getAbsolutePath();
                break;
            case 1:
                path = RecorderPrefs.getDefaultFolder();
                break;
            case 2:
                path = RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_STORAGE_DEVICE_PATH), getDefaultFolder());
                break;
            default:
                path = null;
                break;
        }
        // Callers append file names directly, so the result always ends in "/". When a slash has
        // to be added to the device path (type 2), the result is written back under its key.
        if (!path.endsWith("/")) {
            path = path + "/";
            if (RecorderPrefs.getStorageType() == 2) {
                saveString(DsUtils.getString(R.string.PREF_STORAGE_DEVICE_PATH), path);
            }
        }
        return path;
    }

    public static void setPreferences(SharedPreferences pref) {
        prefs = pref;
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor editor = RecorderPrefs.prefs.edit();
        editor.putInt(key, value);
        // commit updates the stored value before PrefsNotifier runs, so a listener that reads the
        // preference sees the new value.
        editor.commit();
        PrefsNotifier.notifyChanged(key, value);
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = RecorderPrefs.prefs.edit();
        editor.putString(key, value);
        editor.commit();
        PrefsNotifier.notifyChanged(key, value);
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = RecorderPrefs.prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
        PrefsNotifier.notifyChanged(key, value);
    }

    public static int getFormat() {
        return Integer.valueOf(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_FORMAT), "1")).intValue();
    }

    public static boolean isFirstRun() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_FIRST), true);
    }

    public static int getSampleRate() {
        // findSampleRate runs on every call, even when a rate is saved, because the default
        // argument is evaluated first; the stored string must parse as an int.
        return Integer.parseInt(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_SAMPLE_RATE), String.valueOf(DsUtils.findSampleRate())));
    }

    public static boolean isRecording() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_RECORDING), true);
    }

    public static boolean isOnlyWifi() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_ONLY_WIFI), true);
    }

    public static int getExcludeContacts() {
        return RecorderPrefs.prefs.getInt(DsUtils.getString(R.string.PREF_EXCLUDE_CONTACTS), 0);
    }

    public static int getBitrate() {
        // The default comes from a string resource, so it must parse as an int too.
        return Integer.parseInt(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_BITRATE), DsUtils.getString(R.string.PREF_BITRATE_INI)));
    }

    public static int getCleanFiles() {
        return RecorderPrefs.prefs.getInt(DsUtils.getString(R.string.PREF_CLEAN_FILES), 0);
    }

    public static int getRecType() {
        return Integer.parseInt(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_RECTYPE), "0"));
    }

    public static int getEncoder() {
        return Integer.valueOf(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_ENCODER), "1")).intValue();
    }

    public static String getPattern() {
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_PATTERN), "none");
    }

    public static String getDriveName() {
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_DRIVE_NAME), "");
    }

    public static boolean isSpeaker() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_SPEAKER), true);
    }

    public static boolean isExternalPlayer() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_EXTERNAL_PLAYER), false);
    }

    public static int getSource() {
        return Integer.valueOf(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_SOURCE), "1")).intValue();
    }

    public static String getStorageUri() {
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_STORAGE_URI), "");
    }

    public static int getStorageType() {
        // An absent key means type 1, which getStoragePath maps to the default external folder.
        return Integer.valueOf(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_STORAGE), "1")).intValue();
    }

    public static boolean isNotification() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_NOTIFICATION), true);
    }

    public static boolean isBluetooth() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_BLUETOOTH), false);
    }

    public static int getScreenButtonLocation() {
        return Integer.parseInt(RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_SCREEN_BUTTON_LOCATION), "0"));
    }

    public static boolean isDropbox() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_DROPBOX), false);
    }

    public static boolean isForceVoicecall() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_FORCE_VOICECALL), false);
    }

    public static String getDrivePath() {
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_DRIVE_PATH), "0");
    }

    public static int getDelay() {
        return RecorderPrefs.prefs.getInt(DsUtils.getString(R.string.PREF_DELAY), 0);
    }

    public static boolean isAfterCall() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_AFTERCALL), false);
    }

    public static boolean isOldVersion() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.OLD_VERSION), false);
    }

    public static String getDropboxToken() {
        // Returns null when nothing is saved, unlike the other string getters here, which all fall
        // back to a non-null string.
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_DROPBOX_TOKEN), null);
    }

    /**
     * The fallback is computed before the lookup: the hash code of the app's first signing
     * signature, passed through Hello.hash. If the package lookup fails, the fallback stays empty.
     * A stored value under the key wins over the fallback.
     */
    public static String getHello() {
        String helloFake = "";
        try {
            PackageInfo packageInfo = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
            helloFake = Hello.hash(String.valueOf(packageInfo.signatures[0].hashCode()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return RecorderPrefs.prefs.getString(DsUtils.getString(R.string.PREF_HELLO), helloFake);
    }

    public static boolean isGoogleDrive() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_GOOGLE_DRIVE), false);
    }

    public static boolean isSf() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_SF), false);
    }

    public static boolean is24Hour() {
        return RecorderPrefs.prefs.getBoolean(DsUtils.getString(R.string.PREF_24), false);
    }

    public static int getSmallRecordings() {
        // Stored as an int, so it must be written with saveInt; a string under this key would make
        // getInt throw.
        return RecorderPrefs.prefs.getInt(DsUtils.getString(R.string.PREF_SMALLRECORDINGS), 0);
    }
}
