/*
 * Exercises the widget, the ToggleService activity and the overlay record button through the
 * broadcasts and clicks a user would cause. Phone-state changes go out as real broadcasts, and the
 * main looper is drained so receivers have run before anything is asserted. Static state in App,
 * PhoneReceiver and FeedbackPrompt lives on between tests in one JVM, so it is cleared before and
 * after each test. For the widget test, provider-wide updates are routed to each widget id through
 * a proxy service, so icon changes show up on the shadow widget manager.
 */
package com.welretix.digitalcallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.SettingsActivity;
import com.welretix.digitalcallrecorder.activities.ToggleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import unnamed.FeedbackPrompt;
import unnamed.RecorderPrefs;

/**
 * The home-screen widget, the toggle it opens and the on-screen record button, as a user meets
 * them during a call.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetToggleTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset runs before the permission grant so that leftovers from an earlier test cannot
        // change what the first broadcast does, for example a recording flag still set to true.
        resetState();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Also called from setUp. Nulling lastState makes the next phone-state broadcast meet no
     * remembered earlier state, and dropping FeedbackPrompt's views means no overlay carries over.
     */
    @After
    public void resetState() {
        App.isRecording = false;
        App.callInProgress = false;
        ReflectionHelpers.setStaticField(PhoneReceiver.class, "lastState", null);
        ReflectionHelpers.setStaticField(FeedbackPrompt.class, "overlayView", null);
        ReflectionHelpers.setStaticField(FeedbackPrompt.class, "recordButton", null);
    }

    /**
     * sendBroadcast only queues delivery, so without the idle the receiver would not yet have run
     * when the caller asserts.
     */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Identifies the overlay among all views added to the window manager by its sysBut child.
     * Returns null when none is attached, which the last test uses to check that it was removed.
     */
    private static View overlay(ShadowWindowManagerImpl windows) {
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.sysBut) != null) return v;
        }
        return null;
    }

    /**
     * Compares icon states by the drawable resource id the buttonw image was created from, not by
     * the drawable object.
     */
    private static int icon(ShadowAppWidgetManager widgets, int id) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.buttonw)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Robolectric's widget manager has no service behind updateAppWidget(ComponentName, ...), so
     * this stands in for it: the provider's widgets get the views, as the launcher would show them.
     */
    private static void routeProviderUpdates(final AppWidgetManager manager) throws Exception {
        // The interface is loaded by name because it is internal to the platform; passing false
        // skips its static initialization.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService", false,
                AppWidgetManager.class.getClassLoader());
        // Every call on the proxy returns null. Only updateAppWidgetProvider does anything: it
        // fans the RemoteViews out to every widget id registered for that provider through the
        // per-id updateAppWidget.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("updateAppWidgetProvider")) {
                            manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                        }
                        return null;
                    }
                }));
    }

    @Test
    public void widgetShowsIdleCallAndRecordingAndOpensToggle() throws Exception {
        // This must run before createWidget and before any update, or provider-wide updates would
        // not reach the widget.
        routeProviderUpdates(AppWidgetManager.getInstance(app));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A launcher that rebuilds the widget shows only the views it was last given.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // A new widget starts gray. An off-hook call turns it normal, recording makes it glow, and
        // an idle call brings it back to gray.
        assertEquals(R.drawable.ic_launcher_gray, icon(widgets, id));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(R.drawable.ic_launcher_normal, icon(widgets, id));

        // What RecordingService does when it starts recording.
        App.isRecording = true;
        // Called directly because no RecordingService runs here. The glow icon depends on
        // App.isRecording being true at the moment of the update.
        DsUtils.updateWidget();
        assertEquals(R.drawable.ic_launcher_glow, icon(widgets, id));

        App.isRecording = false;
        // isRecording is cleared first so that the update triggered by the idle broadcast draws
        // gray rather than glow.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(R.drawable.ic_launcher_gray, icon(widgets, id));

        // Clears earlier starts so the next started activity is the one caused by this click.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(R.id.buttonw).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the tap opens nothing", opened);
        assertEquals(ToggleService.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Covers three ToggleService cases. During a call while recording, it stops RecordingService
     * and starts nothing. During a call while not recording, it starts the service and shows no
     * toast. Outside a call, it touches no service and shows the no-active-call toast.
     */
    @Test
    public void toggleStopsRecordingStartsItDuringACallOrSaysNoCall() {
        App.callInProgress = true;
        App.isRecording = true;
        // Only create() is called, so the activity must ask to finish from onCreate itself in
        // every case.
        assertTrue(Robolectric.buildActivity(ToggleService.class).create().get().isFinishing());
        assertEquals(RecordingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        App.isRecording = false;
        assertTrue(Robolectric.buildActivity(ToggleService.class).create().get().isFinishing());
        assertEquals(RecordingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
        // Checked here because neither in-call case may show a toast.
        assertEquals(0, ShadowToast.shownToastCount());

        App.callInProgress = false;
        assertTrue(Robolectric.buildActivity(ToggleService.class).create().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(app.getString(R.string.no_active_call), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The preference is opened through its own click listener. A radio is picked by view id, the
     * choice is confirmed, and the looper is drained so posted work has finished.
     */
    private static void chooseLocation(PreferenceFragment display, int radio) {
        Preference location = display.findPreference(display.getString(R.string.PREF_SCREEN_BUTTON_LOCATION));
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows the path from the settings choice to the overlay. Without the overlay permission the
     * choice is refused with a toast and the stored location stays 0. With it, rad3 stores
     * top-right, and an off-hook call shows the button with that gravity. A tap opens
     * ToggleService, which starts RecordingService, and an idle call removes the button.
     */
    @Test
    public void screenButtonAtChosenPlaceTogglesAndGoesWhenTheCallEnds() {
        Intent display = new Intent(app, SettingsActivity.class).putExtra(
                PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.DisplayPreferenceFragment.class.getName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, display).setup().get();
        PreferenceFragment fragment = null;
        // The fragment is found by type rather than by index, so other fragments in the manager do
        // not matter.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof SettingsActivity.DisplayPreferenceFragment) fragment = (PreferenceFragment) f;
        }
        // Without the overlay permission no place is kept.
        chooseLocation(fragment, R.id.rad3);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.permission_to_draw)));
        assertEquals(0, RecorderPrefs.getScreenButtonLocation());

        // The same choice is made again once overlays are allowed, which shows that the location
        // is kept only then.
        ShadowSettings.setCanDrawOverlays(true);
        chooseLocation(fragment, R.id.rad3); // top right

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        View button = overlay(windows);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) button.getLayoutParams()).gravity);

        shadowOf(app).clearNextStartedActivities();
        button.findViewById(R.id.sysBut).performClick();
        Intent toggle = shadowOf(app).getNextStartedActivity();
        assertEquals(ToggleService.class.getName(), toggle.getComponent().getClassName());
        // Cleared so that getNextStartedService below sees only what this toggle started.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(ToggleService.class, toggle).create();
        assertEquals(RecordingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The toggle must leave the same overlay view in place rather than add a new one.
        assertEquals(button, overlay(windows));
        // The icon follows the service once it records.
        App.isRecording = true;
        // Advances main-looper time by 1.5 s so that delayed tasks due in that window run. The
        // icon must switch to ic_bigrec2on from the flag alone, with no broadcast involved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ImageView icon = (ImageView) button.findViewById(R.id.sysBut);
        assertEquals(R.drawable.ic_bigrec2on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // After the idle call, no view holding sysBut is left in the window manager and
        // FeedbackPrompt reports itself hidden.
        assertNull(overlay(windows));
        assertFalse(FeedbackPrompt.isShown());
    }
}
