/*
 * Sends reverb on/off, volume and preset as audio parameters or, when isSpatialAvEnabled() is
 * true, to OboeEngine, where setEnabled does nothing. A single lazily created instance is shared.
 */
package audio.monitor;

import android.content.Context;
import android.media.AudioManager;

import oboe.OboeEngine;
import app.pitch.SonyPlatform;
import app.pitch.SpatialLog;

public final class ReverbController extends AudioEffectController {
    //somc-monitoring-reverb-enable
    //somc-monitoring-reverb-volume -9000-0
    //somc-monitoring-reverb-preset
    //0:off 1:everb_s 2:reverb_m 3:everb_l 4:reverb_dark_s 5:reverb_dark_m 6:reverb_dark_l
    public final static String[] PRESET_NAMES = {"off", "everb_s", "reverb_m", "everb_l", "reverb_dark_s", "reverb_dark_m", "reverb_dark_l"};

    public static ReverbController instance;

    public ReverbController(AudioManager audioManager, Context context) {
        super(audioManager, context);
    }

    public static ReverbController getInstance(AudioManager audioManager, Context context) {
        if (instance == null) {
            instance = new ReverbController(audioManager, context);
        }
        return instance;
    }

    public void setEnabled(boolean on) {
        if (!SonyPlatform.isSpatialAvEnabled()) {
            super.setBoolean("somc-monitoring-reverb-enable", on);
        }
    }

    //0-1.0
    public void setVolume(double volume) {
        // The negated range test also rejects NaN, which fails both comparisons.
        if (!(volume >= 0 && volume <= 1)) {
            SpatialLog.error("Out of range value." + volume);
            return;
        }

        if (!SonyPlatform.isSpatialAvEnabled()) {
            double attenuation = -9000;
            // Volume 1.0 maps to 0, 0.5 to -4500 and 0 to -9000, truncated toward zero.
            int v = (int) ((1 - volume) * attenuation);
            super.setInt("somc-monitoring-reverb-volume", v);
        } else {
            // Volume is scaled to a 0..31 level and the table gain is divided by ten. Volume 1.0
            // gives 5.0118725, while 0 gives level 0, table gain 1.0 and so 0.1, not silence.
            float gain = GainTable.toGain((int) (volume * 31));
            OboeEngine.getInstance().setReverbGain(gain * 0.1f);
        }
    }

    public void setPreset(int preset) {
        if (!SonyPlatform.isSpatialAvEnabled()) {
            if (preset < PRESET_NAMES.length) {
                super.setString("somc-monitoring-reverb-preset", PRESET_NAMES[preset]);
            }
        } else {
            // Engine presets are one lower than the shared numbering, so preset 1 becomes engine
            // preset 0, and preset 0 becomes -1 and is not sent.
            preset--;
            if (preset >= 0) {
                OboeEngine.getInstance().setReverbPreset(preset);
            }
        }
    }
}
