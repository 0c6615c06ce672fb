/*
 * Sends the monitoring volume, on/off state and EQ preset either as audio parameters through the
 * base class or, when isSpatialAvEnabled() is true, to OboeEngine. One shared instance is created
 * lazily by getInstance.
 */
package audio.monitor;

import android.content.Context;
import android.media.AudioManager;

import oboe.OboeEngine;
import app.pitch.SonyPlatform;
import app.pitch.SpatialLog;

public final class MonitoringController extends AudioEffectController {
    //somc-monitoring-eq-preset
    //0:off 1:eq_hp1 2:eq_hp2 3:eq_vocal_bright1 4:eq_vocal_bright2 5:eq_vocal_smooth1 6:eq_vocal_smooth2
    public final static String[] PRESET_NAMES = {"off", "eq_hp1", "eq_hp2", "eq_vocal_bright1", "eq_vocal_bright2", "eq_vocal_smooth1", "eq_vocal_smooth2"};

    public static MonitoringController instance;

    public MonitoringController(AudioManager audioManager, Context context) {
        super(audioManager, context);
    }

    /**
     * The first call's manager and context are kept, and later arguments are ignored.
     */
    public static MonitoringController getInstance(AudioManager audioManager, Context context) {
        if (instance == null) {
            instance = new MonitoringController(audioManager, context);
        }
        return instance;
    }

    //0-31
    public void setVolume(int volume) {
        if (!SonyPlatform.isSpatialAvEnabled()) {
            // Volume 0..31 is shifted to -20..11 before sending, so 25 becomes 5; anything outside
            // that range is logged and dropped.
            int v = volume - 20;
            if (v < -20 || v > 11) {
                SpatialLog.error("Out of range value." + v);
                return;
            }
            super.setInt("somc-monitoring-volume", v);
        } else {
            // There is no range check here, so a volume outside 1..31 gets gain 1.0 from
            // GainTable.
            float gain = GainTable.toGain(volume);
            OboeEngine.getInstance().setMonitoringGain(gain);
        }
    }

    public void setEnabled(boolean on) {
        if (!SonyPlatform.isSpatialAvEnabled()) {
            super.setBoolean("somc-monitoring-enable", on);
        }
    }

    public void setPreset(int preset) {
        if (!SonyPlatform.isSpatialAvEnabled()) {
            if (preset < PRESET_NAMES.length) {
                super.setString("somc-monitoring-eq-preset", PRESET_NAMES[preset]);
            }
        } else {
            // Preset 0 is not sent, because AudioRouteManager clears the engine EQ in that case.
            if (preset > 0) {
                OboeEngine.getInstance().setEqPreset(preset);
            }
        }
    }

}
