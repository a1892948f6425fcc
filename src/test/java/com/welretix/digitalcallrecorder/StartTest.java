/*
 * Drives the app's launch under Robolectric with the phone-state and audio permissions already
 * granted. It captures the activity Init starts and builds MainActivity from that same intent, so
 * it sees whatever Init put there. The list fills asynchronously, so TestUtil.waitFor is used
 * until the empty view shows. Then the empty text, a zero count and the checked drawer-header
 * switch are checked. When the start.png system property is set, printTexts walks the window's
 * views and the window is also drawn into a bitmap saved as PNG.
 */
package com.welretix.digitalcallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.activities.Init;
import com.welretix.digitalcallrecorder.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: the launcher activity Init, through App, opens MainActivity with the "All" list. Run
 * with -Dstart.png=<file> it also prints what the screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheRecordingsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before Init is built. The next assertion requires Init to go
        // on to MainActivity when both are held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(Init.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // visible() attaches the window, so isShown() on the empty view can become true; without
        // it the wait below would time out.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        // This only holds once the list's data has arrived and turned out empty, and the empty
        // view is attached and shown.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getEmptyView() != null && list.getEmptyView().isShown();
            }
        });
        assertEquals(app.getString(R.string.no_records_found), ((TextView) list.getEmptyView()).getText().toString());
        assertEquals(0, list.getCount());
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigationView);
        assertTrue(((SwitchCompat) drawer.getHeaderView(0).findViewById(R.id.switch1)).isChecked());

        String png = System.getProperty("start.png");
        if (png != null) {
            System.out.println("Screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            printTexts(main.getWindow().getDecorView());
            View root = main.getWindow().getDecorView();
            // The decor view has a laid-out size only because the activity was made visible; a
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Saved " + png);
        }
    }

    /**
     * This is a depth-first walk that prints the text of every shown, non-empty TextView in layout
     * order. A hidden view ends the walk for its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
