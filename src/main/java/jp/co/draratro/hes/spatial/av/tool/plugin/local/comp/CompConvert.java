/*
 * Exposes the native Comp library's init, parameter update, buffer processing, buffer clearing and
 * deinit calls through one shared instance; all of the work happens in native code.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.comp;

import java.nio.ByteBuffer;

public class CompConvert {
    static{
        System.loadLibrary("Comp");
    }

    /**
     * INSTANCE is built when this holder is first used, and building it initializes CompConvert,
     * so the library load above has run before any native call made through getInstance.
     */
    public abstract static class CompConvertHolder{
        public final static CompConvert INSTANCE = new CompConvert();

        public static CompConvert getInstance(){
            return INSTANCE;
        }
    }

    public static CompConvert getInstance(){
        return CompConvert.CompConvertHolder.getInstance();
    }

    public native int effectInit();

    public native int effectDeinit(int compId);

    public native int compUpdateParams(int compId, int bypassState, float inputLevel, float compSwitch);

    public native int compProcess(int sessionId, ByteBuffer dataBuffer, ByteBuffer inputBuffer);

    public native void clearCompBuffer(int sessionId);
}
