package oboe;

import android.content.Context;

import jp.co.draratro.hes.spatial.av.tool.plugin.local.oboe.OboeLoopbackEngine;

/**
 * The input-monitoring engine of the app, one per process: the native loopback engine
 * (OboeLoopbackEngine) from the input device to the output device, with the monitoring EQ and
 * reverb presets and their gains. init creates the native engine once.
 */
public final class OboeEngine {
    private static OboeEngine instance;

    private final OboeLoopbackEngine engine = new OboeLoopbackEngine();
    private boolean created;

    private OboeEngine() {
    }

    public static synchronized OboeEngine getInstance() {
        if (instance == null) {
            instance = new OboeEngine();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (!created) {
            created = engine.create();
        }
    }

    public void setEnabled(boolean enabled) {
        engine.setEffectOn(enabled);
    }

    public void setInputDeviceId(int deviceId) {
        engine.setInputDeviceId(deviceId);
    }

    public void setOutputDeviceId(int deviceId) {
        engine.setPlaybackDeviceId(deviceId);
    }

    public void setEqPreset(int preset) {
        engine.effectInit(preset);
    }

    public void clearEqPreset() {
        engine.effectDeinit();
    }

    public void setReverbPreset(int preset) {
        engine.initReverb(preset);
    }

    public void clearReverbPreset() {
        engine.deinitReverb();
    }

    public void setMonitoringGain(float gain) {
        engine.setEffectVolume(gain);
    }

    public void setReverbGain(float gain) {
        engine.setReverbVolume(gain);
    }
}
