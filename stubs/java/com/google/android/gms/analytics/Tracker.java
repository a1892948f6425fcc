// Stand-in for the Google Analytics for Android SDK's Tracker, which no registry serves. It sends
// nothing: it keeps its settings and the last hits it was given in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** How many of the latest hits are kept. */
    private static final int KEPT_HITS = 20;

    private final String trackingId;
    private boolean advertisingIdCollection;
    private String screenName;
    private final List<Map<String, String>> lastHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /** Kept and added (as "&cd") to every later hit. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        lastHits.add(hit);
        if (lastHits.size() > KEPT_HITS) {
            lastHits.remove(0);
        }
    }
}
