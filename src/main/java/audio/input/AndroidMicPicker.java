/*
 * Chooses an input device from AudioManager's current input list for a requested mic type and
 * wraps it as an AndroidMic. The built-in case defers to AudioDeviceSelector.selectDevice. The
 * external case first keeps the caller's previous AndroidMic if it still passes isExternalDevice
 * and is still listed, and otherwise takes the first listed device that passes. A null result
 * means this picker offers nothing for the type, which lets CompositeMicPicker move on to its next
 * picker.
 */
package audio.input;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import app.pitch.AudioDeviceSelector;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AndroidMicPicker implements MicPicker {

    public final Context context;

    public AndroidMicPicker(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * A device counts as external exactly when AudioDeviceSelector.isWiredOrUsbHeadset accepts its
     * type; the same test is used to keep the previous mic and to scan for a new one.
     */
    public static final boolean isExternalDevice(AudioDeviceInfo it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return AudioDeviceSelector.isWiredOrUsbHeadset(it.getType());
    }

    @Override // audio.input.MicPicker
    public MicSource pick(MicType micType, MicSource micSource) {
        Intrinsics.checkNotNullParameter(micType, "micType");
        AudioManager audioManager = (AudioManager) ContextCompat.getSystemService(this.context, AudioManager.class);
        // Without an AudioManager no device list can be read, so every mic type yields null.
        if (audioManager == null) {
            return null;
        }
        // 1 = AudioManager.GET_DEVICES_INPUTS
        AudioDeviceInfo[] devices = audioManager.getDevices(1);
        switch (micType) {
            // This picker never serves UM, so another picker must supply it.
            case UM:
                return null;
            case BUILT_IN:
                AudioDeviceInfo builtInDevice = AudioDeviceSelector.selectDevice(devices);
                // A null from selectDevice means no built-in mic is offered.
                if (builtInDevice == null) {
                    return null;
                }
                return new AndroidMic(builtInDevice, this.context);
            case EXTERNAL:
                // Keep the previous external mic while it is still connected
                if (micSource instanceof AndroidMic) {
                    AndroidMic previousMic = (AndroidMic) micSource;
                    // contains relies on AudioDeviceInfo equality, so the old mic survives only
                    // while the same device is still reported; returning micSource itself hands
                    // back the caller's own instance.
                    if (isExternalDevice(previousMic.getDevice())
                            && ArraysKt.contains(devices, previousMic.getDevice())) {
                        return micSource;
                    }
                }
                int length = devices.length;
                int index = 0;
                AudioDeviceInfo externalDevice;
                // Linear scan in list order: with devices [A, B, C] where only B and C pass
                // isExternalDevice, B is chosen. An empty list or no match leaves externalDevice
                // null.
                while (true) {
                    if (index >= length) {
                        externalDevice = null;
                        break;
                    }
                    externalDevice = devices[index];
                    if (isExternalDevice(externalDevice)) {
                        break;
                    }
                    index++;
                }
                if (externalDevice != null) {
                    return new AndroidMic(externalDevice, this.context);
                }
                return null;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
