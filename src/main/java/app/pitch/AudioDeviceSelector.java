/*
 * Picks the input device to record from among the devices an audio query returns, preferring
 * built-in microphones by their address. selectDevice filters the built-in mics, then chooses by
 * the two static addresses; the is* helpers each test one type code against one or more
 * AudioDeviceInfo constants.
 */
package app.pitch;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;

public abstract class AudioDeviceSelector {

    /**
     * Mutable statics compared with getAddress(); reassigning them changes which mic selectDevice
     * prefers for every caller.
     */
    public static String bottomAddress  = "bottom";   // bottom mic
    public static String topAddress     = "top";      // top mic

    public static AudioDeviceInfo selectDevice(AudioDeviceInfo[] devices) {
        AudioDeviceInfo bottomMic = null;

        ArrayList<AudioDeviceInfo> local = new ArrayList<>();
        for (AudioDeviceInfo device : devices) {
            if (isBuiltinMic(device.getType())) {
                local.add(device);
                if (bottomAddress.equals(device.getAddress())) {
                    bottomMic = device;
                }
            }
        }

        AudioDeviceInfo chosen;
        if (bottomMic != null) {
            chosen = bottomMic;
        } else if (local.size() == 1) {
            chosen = local.get(0);
        } else {
            // Fallback: address is not "top" or "bottom"
            AudioDeviceInfo unknown = null;
            // With several mics and none at the bottom address, the loop keeps the last one
            // matching neither address: "top" and "rear" give "rear", while two "top" mics leave
            // null.
            for (AudioDeviceInfo device : local) {
                if (!topAddress.equals(device.getAddress())
                        && !bottomAddress.equals(device.getAddress())) {
                    unknown = device;
                }
            }
            chosen = unknown;
        }

        //Fallback: return first available device instead of null
        if (chosen == null && devices.length > 0) {
            // devices[0] may be any type, such as a speaker, because this skips the built-in mic
            // filter; an empty array returns null.
            return devices[0];
        }

        return chosen;
    }

    public static boolean isBuiltinMic(int type) {
        return type == AudioDeviceInfo.TYPE_BUILTIN_MIC;
    }

    public static boolean isWiredHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET;
    }

    public static boolean isWiredHeadphones(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
    }

    public static boolean isUsbHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Also counts TYPE_USB_DEVICE, but not TYPE_WIRED_HEADPHONES, which has its own check.
     */
    public static boolean isWiredOrUsbHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE;
    }

    public static boolean isBluetoothA2dp(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }
}
