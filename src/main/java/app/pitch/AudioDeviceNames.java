/*
 * Turns an Android AudioDeviceInfo into a short readable label for its device type, for logs or
 * display. describe is the null-tolerant entry point and delegates to getTypeName, which maps each
 * listed TYPE_ constant to a fixed English string and falls back to the numeric code for anything
 * else. Neither method keeps state.
 */
package app.pitch;

import android.media.AudioDeviceInfo;

public abstract class AudioDeviceNames {

    /**
     * Returns "(null)" for a null device instead of throwing; since every branch of getTypeName
     * returns a string, the second "(null)" is reached only through null input, and otherwise the
     * result equals getTypeName(info).
     */
    public static final String describe(AudioDeviceInfo info) {
        if (info == null) return "(null)";
        final String typeName = getTypeName(info);
        return typeName != null ? typeName : "(null)";
    }


    /**
     * Calls info.getType() directly, so a null argument throws NullPointerException; use describe
     * when the device may be null. Every case returns, so there is no fall-through between labels.
     */
    public static final String getTypeName( AudioDeviceInfo info) {
        int type = info.getType();
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Built-in earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Built-in speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired headphones";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "Line analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "Line digital";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB device";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB accessory";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock";
            case AudioDeviceInfo.TYPE_FM:
                return "FM";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in mic";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "FM tuner";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV tuner";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX line";
            case AudioDeviceInfo.TYPE_IP:
                return "IP";
            case AudioDeviceInfo.TYPE_BUS:
                return "Bus";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB headset";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "Hearing Aid";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "Built-in speaker safe";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "Remote submix";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "BLE headset";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "BLE speaker";
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return "HDMI EARC";
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "BLE broadcast";
            case AudioDeviceInfo.TYPE_DOCK_ANALOG:
                return "Dock analog";
            // Codes without a case keep their raw number in the label, for example a type of 999
            // gives "Unknown (999)", so the result is never empty.
            default:
                return "Unknown (" + type + ")";
        }
    }
}
