/*
 * Sends Google Analytics screen views, timing hits and events through trackers that are created
 * lazily, one per type, and cached. The constructor reassigns the static analytics field that
 * every instance shares, and turns on dry-run mode when DsUtils reports debug mode. All three
 * public send methods use only the app tracker.
 */
package unnamed;

import android.content.Context;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public final class AnalyticsManager {
    private static GoogleAnalytics analytics;
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Not a synchronized map, so it should only be read or written through the synchronized
     * getTracker.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    private String className = getClass().getSimpleName();

    Context context;

    public AnalyticsManager(Context context) {
        this.context = context;
        analytics = GoogleAnalytics.getInstance(context);
        if (DsUtils.isDebugMode()) {
            // In dry-run mode the library builds hits but does not dispatch them.
            analytics.setDryRun(true);
        } else {
            analytics.setDryRun(false);
            // In release builds, queued hits are dispatched every 30 seconds.
            analytics.setLocalDispatchPeriod(30);
        }
    }

    // Creates each tracker on first use and caches it by type.
    private synchronized Tracker getTracker(TrackerType trackerType) {
        if (!trackers.containsKey(trackerType)) {
            String appTrackerId = DsUtils.getNativeValue();
            KeyValueStore.put("rep",appTrackerId);
            App.firebaseAnalytics.setUserProperty(DsUtils.D3("JT0jFA"),DsUtils.CS6(App.getAppContext()) ? "1" : "2");
            App.firebaseAnalytics.setUserProperty(DsUtils.D3("PTEg"),DsUtils.CS3(App.getAppContext()) ? "1" : "0");
            String globalTrackerId = DsUtils.D3("AxV0RVRaDntMckphTg");
            String ecommerceTrackerId = DsUtils.D3("AxV0RVRaDntMckphTw");
            Tracker tracker;
            if (trackerType == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker(appTrackerId);
            } else if (trackerType == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(globalTrackerId);
            } else {
                tracker = analytics.newTracker(ecommerceTrackerId);
            }
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackerType, tracker);
        }
        return trackers.get(trackerType);
    }

    public final void sendScreenView(String view) {
        Tracker tracker;
        tracker = getTracker(TrackerType.APP_TRACKER);
        // The screen name stays set on the shared tracker, so later events and timing hits also
        // carry it.
        tracker.setScreenName(view);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public final void sendTiming(String category,long time,String variable, String label) {
        Tracker tracker;
        tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(variable).setLabel(label).build());
    }


    public final void sendEvent(String category, String action, String label) {
        Tracker tracker;
        tracker = getTracker(TrackerType.APP_TRACKER);
        // The event is sent without a numeric value.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

}
