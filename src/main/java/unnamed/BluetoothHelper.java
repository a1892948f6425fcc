/*
 * Static helpers that switch the Bluetooth SCO link on or off through the system AudioManager,
 * taken from App.getAppContext so no caller passes a Context, and that report whether a headset
 * profile is connected.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.welretix.digitalcallrecorder.App;

/**
 * Bluetooth headset support. With the Bluetooth setting on, audio is routed through the headset's
 * microphone by turning Bluetooth SCO on.
 */
public final class BluetoothHelper {

    /**
     * Called at app start when the Bluetooth setting is on.
     */
    public static void start() {
        onBluetoothOn();
    }

    /**
     * True when a Bluetooth headset is connected. Needs no start().
     */
    public static boolean isConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth have no default adapter, so this returns false for them.
        return adapter != null
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public static void onBluetoothOn() {
        AudioManager audioManager = getAudioManager();
        // The SCO link is started before it is marked on, and marked off before it is stopped.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public static void onBluetoothOff() {
        AudioManager audioManager = getAudioManager();
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
