/*
 * Base for the effect controllers: each setter formats one "name=value" string, passes it to the
 * shared AudioParamWriter, which applies it at once and stores it later, and then logs it.
 */
package audio.monitor;

import android.content.Context;
import android.media.AudioManager;

import app.pitch.SpatialLog;

public abstract class AudioEffectController {
    final public AudioParamWriter writer;

    public AudioEffectController(AudioManager audioManager, Context context) {
        this.writer = new AudioParamWriter(audioManager, context);
    }

    public void setBoolean(String param, boolean on) {
        // A boolean is sent as 1 or 0, so true gives "param=1".
        String s = param + (on ? "=1" : "=0");
        writer.setParameters(s);
        SpatialLog.debug(s);
    }

    public void setString(String param, String value) {
        String s = param + "=" + value;
        writer.setParameters(s);
        SpatialLog.debug(s);
    }

    public void setInt(String param, int value) {
        String s = param + "=" + value;
        writer.setParameters(s);
        SpatialLog.debug(s);
    }
}
