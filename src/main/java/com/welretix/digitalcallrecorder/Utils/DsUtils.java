/*
 * Static helpers for a call recording app: they build and rename recording file names, delete
 * recordings together with their CallRecord rows, keep the storage folder's .nomedia marker, share
 * files, format sizes and times, and show alert dialogs. Storage is handled two ways throughout:
 * when RecorderPrefs.getStorageType() is 3, files are reached by name under a DocumentFile tree
 * URI through findDocumentFile; otherwise they are java.io.File objects under
 * RecorderPrefs.getStoragePath(). A static block loads native libraries when the class loads and
 * records success in two public flags. Most helpers reach the app through App.getAppContext() and
 * RecorderPrefs rather than a passed-in context, while the dialogs need an Activity.
 */
package com.welretix.digitalcallrecorder.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Widget;
import com.welretix.digitalcallrecorder.activities.Init;
import com.welretix.digitalcallrecorder.activities.MainActivity;
import com.welretix.digitalcallrecorder.activities.ToggleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.CryptoUtils;
import unnamed.InitialSetupTask;
import unnamed.NameParser;
import unnamed.NameParts;
import unnamed.RecorderPrefs;
import unnamed.ServerSyncTask;

/**
 * No instances are made; all state is static: the two load flags, set once by the static block,
 * and forceFlag and debugMode, which change only through their setters.
 */
public class DsUtils {

    /**
     * Native method taking a string and returning a string; its results serve here as the package
     * name in getApkSize and the event and property names in logAppSize. Calling it when no
     * library providing it loaded throws UnsatisfiedLinkError.
     */
    public static native String D3(String encString);

    /**
     * Set to true when either lr1 or test2 loads, so it does not say which one did.
     */
    static public boolean nativeLoaded = false;
    /**
     * True only after audio-lib loads.
     */
    static public boolean audioLibLoaded = false;
    /**
     * Starts false; read only through getForceFlag and changed only through setForceFlag.
     */
    static private boolean forceFlag = false;
    /**
     * Starts false; changed only by setDebug.
     */
    static private boolean debugMode = false;
    static {
        // Each library load is tried in its own try block, so one missing library neither stops
        // the others nor makes class loading fail; a failure only leaves the matching flag false.
        try
        {
            System.loadLibrary("lr1");
            nativeLoaded = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            ex.getMessage();
        }

        try
        {
            System.loadLibrary("audio-lib");
            audioLibLoaded = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            ex.getMessage();
        }

        // Sets the same nativeLoaded flag as lr1, so the flag stays true if lr1 loaded and test2
        // did not.
        try
        {
            System.loadLibrary("test2");
            nativeLoaded = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            ex.getMessage();
        }
    }

    /**
     * Native checks that take the app context; of these, only CS5 is called in this class, through
     * getNativeValue.
     */
    public static native boolean CS3(Context context);
    public static native boolean CS6(Context context);
    public static native String  CS5(Context context);
    /**
     * Called by applyVoiceCallSource: version 3 below Android N and version 4 from N on, each with
     * a session id and a key=value parameter string.
     */
    public static native int AslSetParameters3(int id, String parematers);
    public static native int AslSetParameters4(int id, String parematers);


    static private String TAG = "DsUtils";


    /**
     * Returns the result of passing a fixed string through Hello.Uns and then through Hello.K.
     */
    public static String getConfigValue() {
        return Hello.K(Hello.Uns("=BK5SoZ0wFUYSnydGA6biQxd9Nsp0kj6MN0+hB34c8OnKMgeTghgeaqO+m/6VUr3fCK+kfuVZEfxIw0+ReDiAPLV7hHoz4T3sAmI6EQ1OGC680y5+Ry1OL9coluZJ1PttjNsqDPvEAhIMcR/mifn++Fm7GpGK8vG/iDBjcbHDFVzScTqSLkN3tsD4AGK22ARLd+zt1sagTUsfkcA8G5v08VXl0AxEC9rcISpXJjq3mn5PERhV97S+mddr1l5I8SBSUDmX+C6FwMqfnv67nQw3i4x4a2vyuhhP3r7uG2fomXgSZiwpIPhtQRed7uD4bcsMs06b+ajqUfo8Z+ZbjlfAzQbMQwC7h7c1+wfUDKmqQ0pmCmudqRW5GUEdBTtSmUJiUji/ohSmRhTEYdAG8zDVUKqapaKDKQZH2PQieCfXRngqHT2IKSaNpku9ERSu1FYTQPWjTTAm/KESyYqFOTcQDXorCa3YSzjlobbP5NLXylVd1Y4lJPeoVt/FP4dVSngtI5heKP+0QxYDyrdoo37i5a="));
    }
    
    /**
     * Reads the byte length of the installed APK for the package whose name D3 returns, via
     * ApplicationInfo.sourceDir. A failed lookup leaves appInfo null, and the exception that
     * follows is caught by the outer handler, so the caller gets 0 rather than an exception.
     */
    public static long getApkSize () {
        long size = 0;
        try {
            ApplicationInfo appInfo = null;
            try {
                appInfo = App.getAppContext().getPackageManager().getApplicationInfo(D3("NTs0XwgBXiUOKxY/FRonEjoZAwltA1gsCjowADsLOjgrFA8HSygfOA"), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            File f = new File(appInfo.sourceDir);
            size = f.length();
        }
        catch (Exception e) {
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    /**
     * Compares the expected size with getApkSize(). On a mismatch it stores true under the PREF_SF
     * key, sends an analytics event and sets a user property to "2"; otherwise it sets that
     * property to "1". When the size read fails it returns 0, which takes the mismatch branch
     * unless the expected size is also 0.
     */
    public static void logAppSize(long size) {
        if (getApkSize() != size) {
            RecorderPrefs.saveBoolean(App.getAppContext().getString(R.string.PREF_SF), true);
            App.sdkHelper.sendEvent(D3("BT0jFA"), D3("BT0jFEwuWCUWLx4"), D3("BT0jFEwuWCUWLx4"));
            App.firebaseAnalytics.setUserProperty(D3("JT0jFA"), "2");
        } else {
            App.firebaseAnalytics.setUserProperty(D3("JT0jFA"), "1");
        }
    }
    
    public static void shareFileByPath(String filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("audio/*");

        try {
            if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null) {
                App.getAppContext().startActivity(Intent.createChooser(intent, App.getAppContext().getString(R.string.share)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tree-storage version of shareFileByPath: it looks the name up in the storage tree and
     * shares the document's content URI. It returns silently when findDocumentFile finds nothing
     * or fails.
     */
    public static void shareFile(String filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri uri = null;
        DocumentFile file = findDocumentFile(filePath);
        if (file == null) {
            return;
        }
        uri = file.getUri();
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("audio/*");

        try {
            if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null) {
                App.getAppContext().startActivity(Intent.createChooser(intent, App.getAppContext().getString(R.string.share)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(int resID) {
        return App.getAppContext().getString(resID);
    }

    public static String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = App.getAppContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * The name must have a "." and exactly six "_" fields, as produced by buildFileName. Otherwise
     * it is returned unchanged, and a name without "." throws. Field 4 becomes the Base64 of the
     * comment, with Base64's "/" written as "-": the name then holds no folder separator, and as
     * the alphabet has no "_", it still splits into six fields. RecordingFile reads it back.
     * The returned name is the new one only if the rename branch ran.
     */
    public static String renameWithComment(String fileName, String comment) {
        String originalFileName = fileName;
        // ext keeps its dot: "a_b_c_d__0.mp3" gives ".mp3" and the stripped name "a_b_c_d__0",
        // which splits into a, b, c, d, an empty field and 0, six fields in all.
        String ext = fileName.substring(fileName.lastIndexOf('.'),
                fileName.length());
        String strippedFileName = fileName.substring(0, fileName.lastIndexOf('.'));
        String[] tokens = strippedFileName.split("_");

        if (tokens.length == 6) {
            // Example: comment "hi" encodes to "aGk=", so "a_b_c_d__0.mp3" becomes
            // "a_b_c_d_aGk=_0.mp3". A comment already in field 4 is replaced, not appended to.
            String newFileName = tokens[0] + "_" + tokens[1] + "_" + tokens[2] + "_" +
                    tokens[3] + "_" + Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP).replace('/', '-') + "_" + tokens[5] + ext;

            if (RecorderPrefs.getStorageType() != 3) {
                File existingFile = new File(RecorderPrefs.getStoragePath(), originalFileName);
                File newFile = new File(RecorderPrefs.getStoragePath(), newFileName);

                // When the old file isn't found under the storage path, nothing is renamed and the
                // caller gets back the name it passed in.
                if (existingFile.exists()) {
                    existingFile.renameTo(newFile);
                    originalFileName = newFile.getName();
                }
            } else {
                // Tree storage renames the document in place by display name, with no storage path
                // involved.
                DocumentFile existingFile = findDocumentFile(originalFileName);
                if (existingFile != null && existingFile.exists()) {
                    existingFile.renameTo(newFileName);
                    originalFileName = newFileName;
                }
            }
        }
        return originalFileName;
    }

    /**
     * Same six-field rule as renameWithComment, but only field 5 changes, to "1" or "0". The
     * comment in field 4 is kept.
     */
    public static String renameWithLock(String fileName, boolean locked) {
        String originalFileName = fileName;
        String ext = fileName.substring(fileName.lastIndexOf('.'),
                fileName.length());
        String strippedFileName = fileName.substring(0, fileName.lastIndexOf('.'));
        String[] tokens = strippedFileName.split("_");

        if (tokens.length == 6) {
            String newFileName = tokens[0] + "_" + tokens[1] + "_" + tokens[2] + "_" +
                    tokens[3] + "_" + tokens[4] + "_" + ((locked)?"1":"0") + ext;
            if (RecorderPrefs.getStorageType() != 3) {
                File existingFile = new File(RecorderPrefs.getStoragePath(), originalFileName);
                File newFile = new File(RecorderPrefs.getStoragePath(), newFileName);

                if (existingFile.exists()) {
                    existingFile.renameTo(newFile);
                    originalFileName = newFile.getName();
                }
            } else {
                DocumentFile existingFile = findDocumentFile(originalFileName);
                if (existingFile != null && existingFile.exists()) {
                    existingFile.renameTo(newFileName);
                    originalFileName = newFileName;
                }
            }
        }
        return originalFileName;
    }

    /**
     * Counts one recording in integer preferences keyed by the current settings. Source and format
     * are always counted, sample rate for formats 14 and 15, bitrate for 15 only, and encoder for
     * every other format. For example, source 4 with format 15 at 44100 Hz and bitrate b
     * increments stat_source_4, stat_format_15, stat_sample_44100 and stat_bitrate_b.
     */
    public static void recordStats() {
        String statSource = "stat_source_" + RecorderPrefs.getSource();
        RecorderPrefs.saveInt(statSource, RecorderPrefs.getIntPref(statSource) + 1);

        String statFormat = "stat_format_" + RecorderPrefs.getFormat();
        RecorderPrefs.saveInt(statFormat, RecorderPrefs.getIntPref(statFormat) + 1);

        // 14: wav
        if (RecorderPrefs.getFormat() == 14) {
            String statSample = "stat_sample_" + RecorderPrefs.getSampleRate();
            RecorderPrefs.saveInt(statSample, RecorderPrefs.getIntPref(statSample) + 1);
        }

        // 15: mp3
        if (RecorderPrefs.getFormat() == 15) {
            String statSample = "stat_sample_" + RecorderPrefs.getSampleRate();
            RecorderPrefs.saveInt(statSample, RecorderPrefs.getIntPref(statSample) + 1);

            String statBR = "stat_bitrate_" + RecorderPrefs.getBitrate();
            RecorderPrefs.saveInt(statBR, RecorderPrefs.getIntPref(statBR) + 1);
        }


        if (RecorderPrefs.getFormat() != 15 && RecorderPrefs.getFormat() != 14) {
            String statEncoder = "stat_encoder_" + RecorderPrefs.getEncoder();
            RecorderPrefs.saveInt(statEncoder, RecorderPrefs.getIntPref(statEncoder) + 1);
        }
    }

    /**
     * Uses decimal units. exp is the whole part of log base 1000 of the size and selects the
     * prefix letter at exp-1. For example, 1,500,000 gives exp 2, prefix M, and 1.5, so "1.5 MB";
     * 999 stays "999 B". The decimal separator follows the default locale.
     */
    public static String formatSize(long size) {
        if(size < 1000) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(1000));
        String pre = (""+"kMGTPE".charAt(exp-1));
        return String.format(Locale.getDefault(),"%.1f %sB", size / Math.pow(1000, exp), pre);
    }

    /**
     * Sends an analytics event, then shows a dialog whose OK button opens this package's store
     * listing: first through the market: scheme, or the web page if no app handles that, and then
     * finishes the activity. The dialog keeps AlertDialog's default cancelable setting, so
     * dismissing it with back leaves the activity open.
     */
    public static void showSignatureError(final Activity activity) {
        App.sdkHelper.sendEvent("Signature", "Signature does not match", "Signature does not match");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setTitle(R.string.invalid_signature);
        builder.setMessage(App.getAppContext().getString(R.string.please_download_from) + " " + App.getAppContext().getString(R.string.GOOGLE_PLAY));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = App.getAppContext().getPackageName();
                try {
                    App.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    App.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * Fills the message with the first entry of the storageType array. The caller's listener runs
     * on OK, and the dialog has no cancel button.
     */
    public static void showPrivateWarning(Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warning));
        builder.setMessage(String.format(App.getAppContext().getString(R.string.recordings_on_private_will_be_deleted), App.getAppContext().getResources().getStringArray(R.array.storageType)[0]));
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * context must be an Activity, because a successful delete casts it to finish the screen after
     * broadcasting a refresh. Any false result from deleteRecording is shown as "locked"; that
     * includes a tree file that can't be found and a file delete that fails.
     */
    public static void confirmDelete(final Context context, final String path) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setTitle(R.string.delete)
                .setMessage(App.getAppContext().getResources().getQuantityString(R.plurals.delete_files_in_folder, 1, 1))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (deleteRecording(path)) {
                            sendRefreshBroadcast();
                            ((Activity) context).finish();
                        }
                        else
                            Toast.makeText(context, R.string.locked, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Needs a loaded library that provides CS5; otherwise the call throws UnsatisfiedLinkError.
     */
    public static String getNativeValue() {
         return CS5(App.getAppContext());
    }

    public static boolean getForceFlag() {
        return forceFlag;
    }

    public static void setForceFlag(boolean value) {
        forceFlag = value;
    }

    /**
     * Chooses the icon from shared App state: glowing while recording, normal during a call that
     * isn't being recorded, and gray otherwise. Recording takes priority when both flags are set.
     */
    public static void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.getAppContext());
        RemoteViews remoteViews = new RemoteViews(App.getAppContext().getPackageName(), R.layout.widget);
        ComponentName watchWidget = new ComponentName(App.getAppContext(), Widget.class);

        if (App.isRecording)
            remoteViews.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_glow);
        else if (App.callInProgress)
            remoteViews.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_normal);
        else
            remoteViews.setImageViewResource(R.id.buttonw, R.drawable.ic_launcher_gray);

        // The views replace the widget's, so they carry its tap too (as Widget.onUpdate sets it).
        remoteViews.setOnClickPendingIntent(R.id.buttonw, PendingIntent.getActivity(App.getAppContext(), 0, new Intent(App.getAppContext(), ToggleService.class), 0));

        // Passing the provider's ComponentName updates every placed instance of this widget at
        // once.
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }

    /**
     * Returns false without touching anything when the record is locked. confirmDelete
     * shows that case as "locked".
     */
    public static boolean deleteRecording(String fileName) {
        // The database is keyed by bare file name. For file storage the path is joined and then
        // reduced again by File.getName, so a fileName that includes folders is looked up by its
        // last part.
        String escapedFileName = "";
        if (RecorderPrefs.getStorageType() != 3) {
            escapedFileName = RecorderPrefs.getStoragePath() + fileName;
            File recordFile = new File(escapedFileName);
            escapedFileName = recordFile.getName();
        }
        else {
            DocumentFile recordFile = findDocumentFile(fileName);
            if (recordFile == null) {
                return false;
            }
            escapedFileName = recordFile.getName();
        }

        boolean result = false;
        CallRecordDatabase db = new CallRecordDatabase(App.getAppContext());
        CallRecord rec = db.getRecord(escapedFileName);

        if (rec.isLocked) {
            result = false;
        } else {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

            // The row is removed before the file, and the returned result reflects only the file
            // delete.
            sqLiteDatabase.delete(
                    "CallRecord",
                    "id = ?",
                    new String[]{String.valueOf(rec.recordId)});
            sqLiteDatabase.close();

            if (RecorderPrefs.getStorageType() != 3) {
                escapedFileName = RecorderPrefs.getStoragePath() + fileName;
                File file = new File(escapedFileName);
                result = file.delete();
            }
            else {
                DocumentFile recordFile = findDocumentFile(fileName);
                result = recordFile.delete();
            }
        }

        // Reached on both branches; the writable handle was already closed after the row delete.
        db.close();
        return result;
    }

    /**
     * Creates the storage folder if needed and puts an empty .nomedia file in it. The path is
     * joined to ".nomedia" by plain concatenation, so getStoragePath() must end with a separator.
     * Either failure shows a toast instead of throwing.
     */
    public static void ensureStorageDir() {
        File dir = new File(RecorderPrefs.getStoragePath());
        if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
            File nomedia = new File(RecorderPrefs.getStoragePath() + ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(App.getAppContext().getString(R.string.failed_to_create_directory));
                }
            }
        } else {
            DsUtils.showToast(App.getAppContext().getString(R.string.failed_to_create_directory));
        }
    }

    /**
     * Acts only when force-voicecall is on and the OS is Jelly Bean or later. It passes
     * "input_source=4" for this recorder's audio session through the native setter that matches
     * the OS level. From N on, the session id is divided by 8 first; for example, session 80 is
     * passed as 10.
     */
    public static void applyVoiceCallSource(AudioRecord audioRecord) {
        if (RecorderPrefs.isForceVoicecall()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int sessionId = audioRecord.getAudioSessionId();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    AslSetParameters3(sessionId, "input_source=4");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AslSetParameters4(sessionId/8, "input_source=4");
                }

            }
        }
    }

    /**
     * Maps the same format codes as buildFileName to MIME types. Codes 3 and 4 share audio/AMR,
     * and any unlisted code returns null.
     */
    public static String getMimeType() {
        switch (RecorderPrefs.getFormat()) {
            case 2:
                return "video/mp4";
            case 1:
                return "video/3gpp";
            case 4:
                return "audio/AMR";
            case 3:
                return "audio/AMR";
            case 6:
                return "audio/aac";
            case 15:
                return "audio/mpeg";
            case 14:
                return "audio/wav";
        }
        return null;
    }

    /**
     * duration is in milliseconds; it is divided by 1000 and formatted as elapsed time, so 125000
     * gives "02:05". A record whose id is -1 is treated as not found and left unchanged.
     */
    public static void updateDuration(String fileName, int duration) {
        CallRecordDatabase db = new CallRecordDatabase(App.getAppContext());
        CallRecord record = db.getRecord(fileName);

        if (record.recordId != -1) {
            record.elapsedText = DateUtils.formatElapsedTime(duration/1000);
            db.updateRecord(record);
        }
        db.close();
    }

    /**
     * Posts to the main looper, so background threads can call it. The text is prefixed with the
     * app name.
     */
    public static void showToast(final String text) {
        try {
            final Context context = App.getAppContext();
            Handler uiHandler = new Handler(context.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.app_name) + ": " + text, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the length string as given. As in updateDuration, a record id of -1 means nothing is
     * written.
     */
    public static void updateFileLength(String fileName, String length)
    {
        CallRecordDatabase db = new CallRecordDatabase(App.getAppContext());
        CallRecord record = db.getRecord(fileName);
        if (record.recordId != -1) {
            record.length = length;
            db.updateRecord(record);
        }
        db.close();
    }

    /**
     * A refresh broadcast goes out only when the value actually changes.
     */
    public static void setUnplayed(String fileName, boolean unplayed)
    {
        CallRecordDatabase db = new CallRecordDatabase(App.getAppContext());
        CallRecord record = db.getRecord(fileName);
        if (record.recordId != -1) {
            // The record is still written when the value doesn't change; only the broadcast
            // depends on a change.
            if (record.isNew != unplayed)
                sendRefreshBroadcast();
            record.isNew = unplayed;
            db.updateRecord(record);
        }
        db.close();
    }

    /**
     * Runs only on the first launch. The first-run preference is cleared before the thread starts,
     * so a second call returns false even if the thread hasn't run yet. The thread schedules
     * DsStatsAlarm to fire 15 s after now on the boot-relative clock, waking the device, and then
     * every 6 days (24 h × 6). It then starts InitialSetupTask with getRequestParams() and a
     * ServerSyncTask.
     */
    public static boolean startupSetup(final Context context) {
        if (RecorderPrefs.isFirstRun()) {
            RecorderPrefs.saveBoolean(App.getAppContext().getString(R.string.PREF_FIRST), false);
            Thread startupThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final long INTERVAL = AlarmManager.INTERVAL_HOUR * 24 * 6;
                    Intent alarmIntent = new Intent(context, DsStatsAlarm.class);
                    PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0,
                            alarmIntent, 0);
                    long firstShot = SystemClock.elapsedRealtime() + 15000;

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            firstShot,
                            INTERVAL, alarmSender);

                    InitialSetupTask task = new InitialSetupTask(getRequestParams(), context);
                    task.execute();

                    new ServerSyncTask().execute("");
                }
            });
            startupThread.start();

            return true;
        }
        else
            return false;
    }

    /**
     * Appends the version code in parentheses: name 2.1 with code 45 gives "V-2.1(45)". If the
     * package lookup fails, the default already starts with "V-", so the result is "V-V-0.0".
     */
    static public String getVersionName () {
        String strVersion = "V-0.0";

        try {
            strVersion = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0).versionName;
            strVersion = strVersion + "(" + App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "V-" + strVersion;
    }

    /**
     * Starts a view intent for the help page from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set.
     */
    static public void openFaq() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("http://www.vendor.example/site/?page_id=67#faq"));
        App.getAppContext().startActivity(i);
    }

    /**
     * Schedules Init to launch 500 ms from now on the wall clock, then ends the process with exit
     * code 2. The alarm is what brings the app back, so it has to be set before System.exit.
     */
    static public void restartApp(Context ctx) {

        Intent mStartActivity = new Intent(ctx, Init.class);
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId,
                mStartActivity, 0);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(2);
    }

    /**
     * Removes every non-digit: "+1 (555) 010-0" gives "15550100". A null input makes replaceAll
     * throw, and the catch then returns null; the loop in the catch runs only for a non-null
     * string.
     */
    private static String digitsOnly(String str) {
        String digitsOnly = "0";
        try {
            digitsOnly = str.replaceAll("\\D+","");
        }
        catch (Exception e) {
            if (str != null) {
                StringBuffer strBuff = new StringBuffer();
                char c;
                for (int i = 0; i < str.length(); i++) {
                    c = str.charAt(i);
                    if (Character.isDigit(c)) {
                        strBuff.append(c);
                    }
                }
                digitsOnly = strBuff.toString();
            }
            else
                digitsOnly = null;
        }

        return digitsOnly;
    }
    /**
     * Builds "<digits>_<recordType>_<epochMillis>_<name>__0<ext>", for example
     * "5550100_1_1500000000000_Name__0.mp3". Split on "_", this gives six fields, and
     * renameWithComment and renameWithLock depend on that count. Field 4 is left empty for the
     * comment and field 5 holds the lock flag.
     */
    static public String buildFileName() {
        String fileName;

        Date dateNow = new Date();
        long now = dateNow.getTime();
        String ext = "";
        // The extension follows the format code as in getMimeType, except that 14 gets .tmp. An
        // unlisted code leaves the name with no extension.
        switch (RecorderPrefs.getFormat()) {
            case 2:
                ext = ".mp4";
                break;
            case 1:
                ext = ".3gp";
                break;
            case 4:
                ext = ".amr";
                break;
            case 3:
                ext = ".amr";
                break;
            case 6:
                ext = ".aac";
                break;
            case 15:
                ext = ".mp3";
                break;
            case 14:
                ext = ".tmp";
                break;
        }

        // The contact name is parsed from the last number; with every non-alphanumeric character
        // removed, it becomes field 3.
        NameParts nameParts = NameParser.parse(App.lastNumber);

        fileName = digitsOnly(App.lastNumber)+"_";

        fileName+=App.recordType+"_";

        fileName+=String.valueOf(now)+"_";

        try {
            fileName += nameParts.name.replaceAll("[^A-Za-z0-9]", ""); // if errorOcurs set that name to 'unknown'
        } catch (Exception e) {
            fileName += "unknown";
            e.printStackTrace();
        }
        // The empty comment field and the 0 flag form the "__0" tail. This keeps the split count
        // at six even when field 3 comes out empty: "5550100_1_1500000000000___0" still splits
        // into six fields.
        fileName+="_";
        fileName+="_0"; //flags tmp value

        /* Creates the file name.*/
        fileName = fileName + ext;

        return fileName;
    }

    /**
     * Builds four fields for the setup request, each passed through CryptoUtils.encodeValue: OS
     * release, device, version code and package name. If the package lookup fails, the version is
     * sent as an encoded empty string.
     */
    public static HashMap<String,String> getRequestParams() {
        String osVersion = Build.VERSION.RELEASE;
        String deviceName = Build.DEVICE;
        String appVersion = "";
        try {
            appVersion = String.valueOf(App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> postParams = new HashMap<>();

        postParams.put("os_version", CryptoUtils.encodeValue(osVersion));
        postParams.put("device", CryptoUtils.encodeValue(deviceName));
        postParams.put("version", CryptoUtils.encodeValue(appVersion));
        postParams.put("pkg", CryptoUtils.encodeValue(App.getAppContext().getPackageName()));

        return postParams;
    }

    /**
     * Converts 120 dp to pixels using the system display density; density 2.0 gives 240.
     */
    public static int getIconSize() {
        return (int) (120 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Tries rates from highest to lowest and returns the first one for which getMinBufferSize
     * reports a positive size for mono 16-bit input. Error codes from that call are negative, so
     * those rates are skipped, and 0 comes back if every rate fails.
     */
    public static int findSampleRate() {
        for (int rate : new int[] {44100, 22050, 16000, 11025, 8000}) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return rate;
            }
        }
        return 0;
    }

    /**
     * Matches the extension without regard to case. The .tmp names that buildFileName gives format
     * 14 are not among the accepted extensions.
     */
    public static FilenameFilter audioFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".mp4") ||
                    lowercaseName.endsWith(".3gp") ||
                    lowercaseName.endsWith(".aac") ||
                    lowercaseName.endsWith(".amr") ||
                    lowercaseName.endsWith(".mp3") ||
                    lowercaseName.endsWith(".wav")
                    ) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Looks a name up directly under the tree URI saved in preferences and returns null when it is
     * absent. Any exception while opening the tree or searching it shows a storage error toast and
     * also returns null.
     */
    public static DocumentFile findDocumentFile(String fileName) {
        DocumentFile result = null;
        try {
            Uri treeUri = Uri.parse(RecorderPrefs.getStorageUri());
            DocumentFile storageRoot = DocumentFile.fromTreeUri(App.getAppContext(), treeUri);
            result = storageRoot.findFile(fileName);
        }
        catch (Exception e) {
            e.printStackTrace();
            showToast(App.getAppContext().getString(R.string.error) + " " +
                    App.getAppContext().getString(R.string.storage) + " " +
                    App.getAppContext().getString(R.string.directory));
        }

        return result;
    }

    /**
     * The tree-storage counterpart of ensureStorageDir's .nomedia step: when findFile returns
     * nothing, it creates the file and writes a single space into it. An exception while opening
     * the tree shows a toast; the outer catch absorbs anything that fails after that.
     */
    @TargetApi(21)
    static public void ensureNoMediaFile() {
        try {
            DocumentFile storageRoot = null;
            DocumentFile nomedia = null;
            try {
            Uri treeUri = Uri.parse(RecorderPrefs.getStorageUri());
            storageRoot = DocumentFile.fromTreeUri(App.getAppContext(), treeUri);
            nomedia = storageRoot.findFile(".nomedia");
            }
            catch (Exception e) {
                e.printStackTrace();
                showToast(App.getAppContext().getString(R.string.error) + " " +
                        App.getAppContext().getString(R.string.storage) + " " +
                        App.getAppContext().getString(R.string.directory) + " " +
                        ".nomedia");
            }

            if (nomedia == null) {
                // create a file
                nomedia = storageRoot.createFile("", ".nomedia");
                OutputStream outputFileStream = null;
                try {
                    outputFileStream = App.getAppContext().getContentResolver().openOutputStream(nomedia.getUri());
                    outputFileStream.write(" ".getBytes());
                    outputFileStream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so OK is the only way to close it. OK opens the store listing the same way
     * as showSignatureError and then finishes the screen, so context must be a MainActivity for
     * that cast.
     */
    public static void showOldVersionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setTitle(R.string.setup);
        builder.setCancelable(false);
        builder.setMessage(App.getAppContext().getString(R.string.this_version_is_too_old) + " " + App.getAppContext().getString(R.string.GOOGLE_PLAY));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = App.getAppContext().getPackageName();
                try {
                    App.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    App.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                ((MainActivity) context).finish();
            }
        });
        builder.show();
    }

    /**
     * Sends a broadcast whose action is the BROADCAST_REFRESH string resource; receivers must
     * register for that same string to get it.
     */
    static public void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction(App.getAppContext().getString(R.string.BROADCAST_REFRESH));
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Compares the hashCode of the first signing certificate with an integer decoded by
     * CryptoUtils.decodeValue. Returns false when the package lookup fails and signatures stays
     * null.
     */
    public static boolean checkSignature() {

        PackageInfo packageInfo = null;
        Signature[] signatures = null;
        try {
            packageInfo = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

        if (signatures != null && signatures[0].hashCode() == Integer.parseInt(CryptoUtils.decodeValue("3/WrOIUMFRqfQ5E")))
            return true;
        else
            return false;
    }

    /**
     * The copy goes into the cache directory. The returned URI names it by fDestination under the
     * com.welretix.prov authority, not by its file path.
     */
    public static Uri copyToCache(String fSource, String fDestination) {

        File cacheDir = App.getAppContext().getCacheDir();
        File file = new File(cacheDir, fDestination);

        OutputStream out = null;
        try {
            out = App.getAppContext().getContentResolver().openOutputStream(Uri.fromFile(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(new File(fSource));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Copies in 1 KB chunks until read returns -1.
        byte[] buff = new byte[1024];
        try {
            int read;
            while ((read = input.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // out is closed before the provider opens the URI, so the whole copy is on disk when it is
        // read back.
        try {
            out.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse("content://com.welretix.prov/" + fDestination);

        // read the copy back through the content provider
        InputStream istream = null;
        StringBuilder buf = new StringBuilder();
        try{
            istream = App.getAppContext().getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String line;
            while ((line = reader.readLine())!= null)
                buf.append(line);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(istream!=null)
                    istream.close();
            } catch (IOException e) {}
        }

       return uri;
    }

    /**
     * Shares the cached copy by its content URI, starting the send directly with no chooser. When
     * no app handles audio sends, it shows a toast instead.
     */
    public static void shareCachedCopy(String fSource, String fDestination) {
        Uri uri = copyToCache(fSource, fDestination);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("audio/*");

        try {
            if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null) {
                App.getAppContext().startActivity(intent);
            } else {
                showToast(App.getAppContext().getString(R.string.no_apps_available_can_handle_this_action));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds as a time of day in the user's 12- or 24-hour setting. "k:mm"
     * runs hours from 1 to 24, so ten past midnight shows as 24:10, while "h:mm a" gives for
     * example 2:05 PM. Non-numeric input returns an empty string.
     */
    public static String formatTime(String stringTime) {
        String subjectString = "";
        String pattern = RecorderPrefs.is24Hour() ? "k:mm" : "h:mm a";
        try {
            CharSequence formattedTime = DateFormat.format(pattern, Long.parseLong(stringTime));
            subjectString = formattedTime.toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return subjectString;
    }

    /**
     * The date and time of an epoch-milliseconds string, the time as formatTime gives it.
     * Non-numeric input returns "".
     */
    public static String formatDateTime(String stringTime) {
        try {
            // The date part uses the user's date format from DateFormat.getDateFormat.
            return DateFormat.getDateFormat(App.getAppContext()).format(new Date(Long.parseLong(stringTime))) + " " + formatTime(stringTime);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The contact name for a phone number, or null when no contact matches.
     */
    public static String lookupName(String phoneNumber) {
        return NameParser.parse(phoneNumber).name;
    }

    /**
     * Starts false and changes only through setDebug.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebug(boolean value) {
        debugMode = value;
    }
}
