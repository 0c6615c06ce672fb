/*
 * Declares the native calls of the oboeloopback library: engine creation, audio API choice, effect
 * and reverb setup and teardown, their parameters and volumes, and input and playback device
 * selection. There is no shared instance here, so callers create and hold their own object, and
 * every call goes straight to native code.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.oboe;

/**
 * Bridge to the native oboe loopback engine.
 */

public class OboeLoopbackEngine {

    static {
        System.loadLibrary("oboeloopback");
    }

    public native boolean create();
    public native boolean setEffectOn(boolean isOn);
    public native boolean setAPI(int apiSelection);
    public native boolean isAAudioRecommended();

    public native int effectInit(int effectType);
    public native void effectDeinit();
    public native int initReverb(int effectType);
    public native void deinitReverb();

    public native void equalizerUpdateParams(int peq, int bandNum);
    public native void reverbUpdateParams(int reverb_type, int bypassState);

    public native void setEffectVolume(float volume);
    public native void setReverbVolume(float volume);

    public native void setPlaybackDeviceId(int deviceId);
    public native void setInputDeviceId(int deviceId);
}
