/*
 * Exposes the native Reverb library's init, bypass update, processing, buffer clearing and deinit
 * calls through one shared instance; reverbProcess also takes an explicit int size alongside its
 * two buffers.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.reverb;

import java.nio.ByteBuffer;

public class ReverbConvert {
    static{
        System.loadLibrary("Reverb");
    }

    public abstract static class ReverbConvertHolder{
        /**
         * Building INSTANCE initializes ReverbConvert, so the library load above has already run.
         */
        public final static ReverbConvert INSTANCE = new ReverbConvert();

        public static ReverbConvert getInstance(){
            return INSTANCE;
        }
    }

    public static ReverbConvert getInstance(){
        return ReverbConvert.ReverbConvertHolder.getInstance();
    }

    public native int effectInit();

    public native int effectDeinit(int reverbId);


    public native int reverbUpdateParams(int id, int bypassState);

    public native int reverbProcess(int reverbId, ByteBuffer dataBuffer, ByteBuffer inputBuffer, int size);

    public native int clearReverbBuffer(int reverbId);
}
