/*
 * Exposes the native Equalizer library's init, bypass update, processing, buffer clearing and
 * deinit calls through one shared instance; all of the work happens in native code.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.equalizer;

import java.nio.ByteBuffer;

public class EqualizerConvert {

    public static EqualizerConvert getInstance(){
        return EqualizerConvert.EqualizerConvertHolder.getInstance();
    }

    public abstract static class EqualizerConvertHolder{
        public final static EqualizerConvert INSTANCE = new EqualizerConvert();

        public static EqualizerConvert getInstance(){
            return INSTANCE;
        }
    }

    static{
        // Runs during class initialization, which creating the holder's INSTANCE triggers, so it
        // comes before any native call made through getInstance.
        System.loadLibrary("Equalizer");
    }
    public native int effectInit();

    public native int effectDeinit(int eqId);

    public native int equalizerUpdateParams(int eqID, int bypassState);

    public native int equalizerProcess(int sessionId, ByteBuffer dataBuffer, ByteBuffer inputBuffer);

    public native void clearEqualizerBuffer(int sessionId);
}
