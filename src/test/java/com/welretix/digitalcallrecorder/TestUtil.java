/*
 * Polls a condition every 20 ms for up to ten seconds and throws AssertionError when time runs
 * out. It drains the main looper before each check, so work posted back from background threads is
 * delivered first.
 */
package com.welretix.digitalcallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;

/**
 * Waits for work that runs on real background threads (loaders, recording threads) and posts back
 * to the main looper.
 */
public final class TestUtil {

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
