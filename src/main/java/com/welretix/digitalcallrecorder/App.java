/*
 * Sets up process-wide state when the app starts: the application context, the debug flag,
 * preferences, analytics, crash reporting, an optional Bluetooth helper and, on Android 8 and
 * later, three notification channels. The static fields are shared state across components.
 * PhoneReceiver writes lastNumber, recordType and callInProgress, and Widget reads isRecording and
 * callInProgress to pick its icon. onCreate has to run before getAppContext is used, for example
 * by the Recorder constructor, because appContext stays null until then.
 */
package com.welretix.digitalcallrecorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AdLogger;
import unnamed.AnalyticsManager;
import unnamed.BetaKit;
import unnamed.BluetoothHelper;
import unnamed.CrashCore;
import unnamed.CrashReporter;
import unnamed.ErrorListener;
import unnamed.RecorderPrefs;

public class App extends MultiDexApplication {


    /**
     * Assigned once in onCreate and returned by getAppContext.
     */
    private static Context appContext;
    public volatile static boolean isRecording;
    /**
     * Stays "0" until the first call. PhoneReceiver then stores the dialed or incoming number
     * here, or the platform's empty-number string when none is given.
     */
    public volatile static String lastNumber = "0";
    /**
     * Holds the RECTYPE_IN or RECTYPE_OUT string once a call's direction is known, and goes back
     * to "" when the phone returns to idle.
     */
    public static String recordType = "";
    /**
     * PhoneReceiver sets this true on off-hook and false on idle.
     */
    public static boolean callInProgress;
    public static boolean debugEnabled;
    /**
     * Full path of the file being recorded; AudioRecorder writes its raw PCM here.
     */
    public static String recordingPath;

    public static String userId = "";
    public static FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsManager sdkHelper;
    public static DriveClient driveClient;
    public static DriveResourceClient driveResourceClient;

    public static Context getAppContext() {
        return App.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.appContext = getApplicationContext();
        // Debug is on only when the debuggable bit is set in the application info flags.
        DsUtils.setDebug((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // RecorderPrefs needs its preferences before isSf and isBluetooth are read below.
        RecorderPrefs.setPreferences(p);

        if (RecorderPrefs.isSf()) {
            App.debugEnabled = true;
        }

        sdkHelper = new AnalyticsManager(getApplicationContext());

        // The checks below apply the builder's rules. Setting a core twice, or combining a core
        // with coreBuilder, throws. A missing listener, beta kit or core gets a default before the
        // reporter is built.
        CrashReporter.Builder builder = new CrashReporter.Builder();
        CrashCore.Builder coreBuilder = new CrashCore.Builder();
        coreBuilder.disabled = false;
        CrashCore core = coreBuilder.build();
        if (builder.core != null) {
            throw new IllegalStateException("CrashlyticsCore Kit already set.");
        }
        builder.core = core;
        if (builder.coreBuilder != null) {
            if (builder.core != null) {
                throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
            }
            builder.core = builder.coreBuilder.build();
        }
        if (builder.errorListener == null) {
            builder.errorListener = new ErrorListener();
        }
        if (builder.betaKit == null) {
            builder.betaKit = new BetaKit();
        }
        if (builder.core == null) {
            builder.core = new CrashCore();
        }
		AdLogger.start(this, new CrashReporter(builder.errorListener, builder.betaKit, builder.core));
        // The reporter is tagged with the APK size under key "si", cast to int, and with the
        // device's ANDROID_ID as its user id.
        CrashReporter.setCustomInt("si", (int) DsUtils.getApkSize());
        CrashReporter.setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (RecorderPrefs.isBluetooth()) BluetoothHelper.start();


        // Notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("notification", getString(R.string.notification), NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);

            NotificationChannel afterCall = new NotificationChannel("after_call", getString(R.string.after_call), NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(afterCall);

            NotificationChannel playback = new NotificationChannel("playback", getString(R.string.playback), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(playback);
        }
    }
}
