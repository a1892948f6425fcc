/*
 * Manages a single system overlay window that holds a record button. The window is kept in static
 * fields, so show, dismiss and isShown all share it. show adds the window once and otherwise only
 * refreshes the icon. A tap starts ToggleService as an activity and schedules one delayed icon
 * refresh, because App.isRecording changes later. dismiss removes the window and clears both
 * fields, so the next show builds it anew.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.activities.ToggleService;

/**
 * The floating record button shown during a call, at the screen position chosen in the settings
 * (a Gravity value). Tapping it toggles recording like the widget. Call from the main thread.
 */
public final class FeedbackPrompt {

    /**
     * One and a half seconds; if recording changes state later than this, the icon stays stale
     * until the next show or tap.
     */
    private static final long REFRESH_DELAY_MS = 1500;
    /**
     * Non-null exactly while the window is attached; both fields are set only after addView
     * succeeds.
     */
    private static View overlayView;
    private static ImageView recordButton;

    /**
     * Adds the button if it is not shown, and sets its icon from App.isRecording.
     */
    public static void show() {
        Context context = App.getAppContext();
        if (overlayView == null) {
            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE serves
            // older releases.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so key input stays with the app underneath; translucent, so the
            // button's transparent parts show through.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // The saved location is used directly as a Gravity value.
            params.gravity = RecorderPrefs.getScreenButtonLocation();
            View view = LayoutInflater.from(context).inflate(R.layout.system, null);
            ImageView button = (ImageView) view.findViewById(R.id.sysBut);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(App.getAppContext(), ToggleService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An activity started from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    App.getAppContext().startActivity(intent);
                    // The service changes App.isRecording after ToggleService has returned.
                    scheduleNext();
                }
            });
            try {
                getWindowManager().addView(view, params);
                // Stored only on success, so a failed add leaves isShown false and a later show
                // tries again.
                overlayView = view;
                recordButton = button;
            } catch (RuntimeException e) {
                // Without the overlay permission the button cannot be shown.
                e.printStackTrace();
                return;
            }
        }
        // Reached both after a fresh add and when the button is already up, so repeated show calls
        // only refresh the icon.
        updateIcon();
    }

    public static boolean isShown() {
        return overlayView != null;
    }

    public static void dismiss() {
        if (overlayView != null) {
            // The null check makes dismiss do nothing when no button is shown.
            getWindowManager().removeView(overlayView);
            overlayView = null;
            recordButton = null;
        }
    }

    /**
     * The button belongs to a call in progress.
     */
    public static boolean shouldShow() {
        return App.callInProgress;
    }

    /**
     * Refreshes the icon once more shortly, so it follows the service once recording has started
     * or stopped.
     */
    public static void scheduleNext() {
        // Posts to the main looper, so the refresh runs on the UI thread; if the button was
        // dismissed meanwhile, updateIcon finds a null button and does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateIcon();
            }
        }, REFRESH_DELAY_MS);
    }

    private static void updateIcon() {
        if (recordButton != null) {
            // Shows the on icon while recording and the off icon otherwise.
            recordButton.setImageResource(App.isRecording ? R.drawable.ic_bigrec2on : R.drawable.ic_bigrec2_off10);
        }
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
