/*
 * Calls AudioManager's media-button registration through reflection, so a missing method only
 * disables registration.
 */
package unnamed;

import android.content.ComponentName;
import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaButtonHelper {
    private static final String TAG = "rHWA2vNx";
    static Method registerMethod = null;
    static Method unregisterMethod = null;

    static {
        try {
            registerMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
            // Both lookups share one try, so if the unregister lookup fails, registerMethod stays
            // set and unregisterMethod stays null.
            unregisterMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
        } catch (NoSuchMethodException e) {}
    }

    public static void registerMediaButtonReceiver(AudioManager am, ComponentName r) {
        if (registerMethod != null) {
            try {
                registerMethod.invoke(am, new Object[]{r});
            } catch (InvocationTargetException e) {
                // Unchecked causes are rethrown unchanged; checked ones are wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                } else if (cause instanceof Error) {
                    throw ((Error) cause);
                } else {
                    throw new RuntimeException(e);
                }
            } catch (IllegalAccessException e2) {
                // An access failure is printed and the call returns without registering.
                e2.printStackTrace();
            }
        }
    }
}
