/*
 * Exposes native pitch calls through one shared instance. It has two processors, pitch and
 * no-pitch, and each has its own init, deinit, latency query, buffer clear and process calls;
 * pitchUpdateParams carries the preset, mix, smoothing and reference frequency settings together
 * with the bypass state.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.pitch;

import java.nio.ByteBuffer;

public class PitchConvert {


    public static PitchConvert getInstance(){
        return PitchConvert.PitchConvertHolder.getInstance();
    }

    public abstract static class PitchConvertHolder{
        /**
         * INSTANCE is created when this holder is first used, not when PitchConvert itself loads,
         * and the holder is abstract so it cannot be instantiated.
         */
        public final static PitchConvert INSTANCE = new PitchConvert();

        public static PitchConvert getInstance(){
            return INSTANCE;
        }
    }

    public native int effectInit();

    public native int effectDeinit(int pitchId);

    public native int effectNoPitchInit();

    public native int effectNoPitchDeinit(int pitchNoId);

    public native int pitchUpdateParams(int Id, int bypassState, int pitchPreset, float pitchMix, float pitchReSmooth, float pitchRefFreq);

    public native void clearPitchBuffer(int sessionId);

    public native void clearNoPitchBuffer(int sessionId);

    public native int getLatency(int pitchId);

    public native int getNoPitchLatency(int pitchNoId);

    public native int pitchProcess(int sessionId, ByteBuffer dataBuffer, ByteBuffer inputBuffer, float buffSize);

    public native int pitchNoProcess(int sessionId, ByteBuffer dataBuffer, ByteBuffer inputBuffer);

    public native int pitchNoProcessNoBuffer(int sessionId, ByteBuffer dataBuffer, ByteBuffer inputBuffer);
}
