/*
 * Holds the wanted monitoring and reverb settings and applies them by one of two paths chosen by
 * isSpatialAvEnabled(). When it is false, the two controller singletons send audio parameters.
 * When it is true, OboeEngine is initialised, routed to input and output devices, and given
 * presets and gains. Every setter stores its value first, so setEnabled(true) or
 * routeToWiredDevice can replay the stored settings in a fixed order: monitoring preset, reverb
 * preset, monitoring volume, reverb volume. Preset setters only store while disabled, but volume
 * setters apply at once.
 */
package audio.monitor;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import oboe.OboeEngine;
import app.pitch.AudioDeviceSelector;
import app.pitch.SonyPlatform;
import app.pitch.SpatialLog;

public class AudioRouteManager {

    public static final String TAG = "f";
    public final Context context;
    public final ReverbController reverbController;
    public final MonitoringController monitoringController;

    /**
     * When true, routeToInputDevice tries a wired or USB headset input before the built-in
     * microphone.
     */
    public boolean preferHeadset;
    public int reverbPreset;
    public int monitoringPreset;
    /**
     * Expected in 0..1, while monitoringVolume is expected in 0..31, as checked or mapped by the
     * controllers. All values start at zero and enabled starts false.
     */
    public double reverbVolume;
    public int monitoringVolume;
    public boolean enabled;

    public AudioRouteManager(Context context) {
        this.context = context;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.monitoringController = MonitoringController.getInstance(audioManager, context);
        this.reverbController = ReverbController.getInstance(audioManager, context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMonitoringPreset() {
        return monitoringPreset;
    }

    public int getReverbPreset() {
        return reverbPreset;
    }

    public double getReverbVolume() {
        return reverbVolume;
    }

    public int getMonitoringVolume() {
        return monitoringVolume;
    }

    /**
     * Takes the first output device in the returned array that passes any of the four checks, so
     * array order decides, not type: outputs [Bluetooth A2DP, wired headphones] pick the A2DP
     * device. Without a match, the engine gets no device, is not enabled, and the stored settings
     * are not replayed.
     */
    public final void routeToWiredDevice() {
        final AudioManager aud = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final AudioDeviceInfo[] devices = aud.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        if (devices == null) {
            return;
        }
        boolean isExistDevice = false;
        int deviceId = 0;

        for (int i = 0; i < devices.length; i++) {
            if (AudioDeviceSelector.isWiredHeadphones(devices[i].getType())) {
                isExistDevice = true;
                deviceId = devices[i].getId();
                SpatialLog.debug(TAG, "outdevice is DeviceTypeWiredHeadphones");
                break;
            } else if (AudioDeviceSelector.isWiredHeadset(devices[i].getType())) {
                isExistDevice = true;
                deviceId = devices[i].getId();
                SpatialLog.debug(TAG, "outdevice is DeviceTypeWiredHeadset");
                break;
            } else if (AudioDeviceSelector.isUsbHeadset(devices[i].getType())) {
                isExistDevice = true;
                deviceId = devices[i].getId();
                SpatialLog.debug(TAG, "outdevice is use headset");
                break;
            } else if (AudioDeviceSelector.isBluetoothA2dp(devices[i].getType())) {
                isExistDevice = true;
                deviceId = devices[i].getId();
                SpatialLog.debug(TAG, "outdevice is DeviceTypeWireBluetooth");
                break;
            }
        }
        if (isExistDevice) {
            SpatialLog.debug("OBOE", "outdevice isExistDevice deviceId" + deviceId);
            OboeEngine.getInstance().setOutputDeviceId(deviceId);
            OboeEngine.getInstance().setEnabled(true);

            // Replays the stored settings onto the engine that was just enabled.
            setMonitoringPreset(monitoringPreset);
            setReverbPreset(reverbPreset);
            setMonitoringVolume(monitoringVolume);
            setReverbVolume(reverbVolume);
        }
    }

    /**
     * Acts only on the spatial path. It picks the first headset input when preferHeadset is set;
     * otherwise, or when none is found, it picks the first built-in microphone, and it leaves the
     * input unchanged if neither exists.
     */
    public final void routeToInputDevice() {
        if (SonyPlatform.isSpatialAvEnabled()) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (preferHeadset) {
                for (int i = 0; i < devices.length; ++i) {
                    if (AudioDeviceSelector.isWiredOrUsbHeadset(devices[i].getType())) {
                        OboeEngine.getInstance().setInputDeviceId(devices[i].getId());
                        return;
                    }
                }
            }
            for (int i = 0; i < devices.length; ++i) {
                if (AudioDeviceSelector.isBuiltinMic(devices[i].getType())) {
                    OboeEngine.getInstance().setInputDeviceId(devices[i].getId());
                    break;
                }
            }
        }
    }

    public void setEnabled(boolean onOff) {
        // Stored before anything else because the preset setters called below return early while
        // enabled is false.
        enabled = onOff;
        if (!SonyPlatform.isSpatialAvEnabled()) {
            if (onOff) {
                setMonitoringPreset(monitoringPreset);
                setReverbPreset(reverbPreset);
                setMonitoringVolume(monitoringVolume);
                setReverbVolume(reverbVolume);
            } else {
                monitoringController.setEnabled(false);
                reverbController.setEnabled(false);
            }
        } else {
            // Init here for spatial av only.
            OboeEngine oboeEngine = OboeEngine.getInstance();
            // init runs on every call, on and off, before routing; output routing then enables the
            // engine and replays the settings.
            oboeEngine.init(context);
            if(onOff) {
                routeToInputDevice();
                routeToWiredDevice();
            }
            else {
                oboeEngine.setEnabled(false);
            }
        }
    }

    public void setMonitoringPreset(int monitoringPreset) {
        this.monitoringPreset = monitoringPreset;
        if (!enabled) {
            return;
        }
        // Monitoring is switched off, given the preset and switched back on. On the spatial path
        // the enable calls do nothing, only the preset is passed, and preset 0 clears the EQ. On
        // the other path, preset 0 sends the "off" preset name with monitoring left enabled.
        monitoringController.setEnabled(false);
        monitoringController.setPreset(monitoringPreset);
        monitoringController.setEnabled(true);
        if (monitoringPreset == 0 && SonyPlatform.isSpatialAvEnabled()) {
            OboeEngine.getInstance().clearEqPreset();
        }
    }

    public void setReverbPreset(int reverbPreset) {
        this.reverbPreset = reverbPreset;
        if (!enabled) {
            return;
        }
        // Reverb is turned back on only for a non-zero preset. Preset 0 leaves it off, or on the
        // spatial path clears the engine's reverb preset.
        reverbController.setEnabled(false);
        if (reverbPreset != 0) {
            reverbController.setPreset(reverbPreset);
            reverbController.setEnabled(true);
        } else if (SonyPlatform.isSpatialAvEnabled()) {
            OboeEngine.getInstance().clearReverbPreset();
        }
    }

    public void setReverbVolume(double reverbVolume) {
        this.reverbVolume = reverbVolume;
        reverbController.setVolume(reverbVolume);
    }

    public void setMonitoringVolume(int monitoringVolume) {
        this.monitoringVolume = monitoringVolume;
        monitoringController.setVolume(monitoringVolume);
    }

    public void setPreferHeadset(boolean preferHeadset) {
        this.preferHeadset = preferHeadset;
        // Re-routes the input at once, so the new preference takes effect without toggling
        // enabled.
        routeToInputDevice();
    }

}
