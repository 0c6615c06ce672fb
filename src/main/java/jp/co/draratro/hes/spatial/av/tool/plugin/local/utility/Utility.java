/*
 * Exposes two native float-buffer operations from the Utility library through one shared instance:
 * applying a gain to a buffer starting at an offset, and mixing an array of input buffers into one
 * output buffer, guided by a boolean mute array.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.local.utility;

import java.nio.FloatBuffer;

public class Utility {

    public static Utility getInstance(){
        return Utility.UtilityHolder.getInstance();
    }

    public abstract static class UtilityHolder{
        public final static Utility INSTANCE = new Utility();

        public static Utility getInstance(){
            return INSTANCE;
        }
    }


    static{
        System.loadLibrary("Utility");
    }

    public native int playDataGain(FloatBuffer inputBuffer, FloatBuffer outputBuffer, int offset, float gain);

    public native int playDataMix(FloatBuffer[] inputBuffer, FloatBuffer outputBuffer, float sampleSize, boolean[] muteList);
}
