/*
 * Decides whether audio is routed to a headset-like output by matching the routed AudioDeviceInfo
 * type against a fixed set of Android device type codes.
 */
package app.audio3;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

/**
 * Detection of binaural output devices for routed audio.
 */
public abstract class AudioRoutingUtils {
    /**
     * No routed device counts as not binaural.
     */
    public static final boolean isRoutedToBinaural(AudioRouting router) {
        AudioDeviceInfo device = router.getRoutedDevice();
        return device != null && isBinauralDevice(device);
    }

    public static final boolean isBinauralDevice(AudioDeviceInfo device) {
        int type = device.getType();
        return type == 3 // TYPE_WIRED_HEADSET
                || type == 4 // TYPE_WIRED_HEADPHONES
                || type == 8 // TYPE_BLUETOOTH_A2DP
                || type == 22 // TYPE_USB_HEADSET
                || type == 26 // TYPE_BLE_HEADSET
                || type == 11 // TYPE_USB_DEVICE
                || type == 12; // TYPE_USB_ACCESSORY
    }
}
