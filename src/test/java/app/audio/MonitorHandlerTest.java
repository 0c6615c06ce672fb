/*
 * Sets and reads input-monitoring settings over spatial_av_tool_plugin, once on the engine path
 * and once on a device whose AudioManager shadow reports the vendor monitoring HAL, where each
 * setting must arrive as a key=value parameter. The monitoring and reverb controllers are
 * process-wide singletons, so they are cleared before each test, and the static spatialAvExclusive
 * flag is cleared after each. start builds MainActivity only after that reset.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import app.pitch.SonyPlatform;

import audio.monitor.MonitoringController;
import audio.monitor.ReverbController;

import host.DartSide;
import host.HostMic;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Input monitoring as Dart sets it, through MainActivity, on the engine path and on the vendor HAL path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMic.class)
public class MonitorHandlerTest {
    private ShadowAudioManager audio;

    @Before
    public void resetTheProcessWideControllers() {
        // They keep the first AudioManager they are given, and each test has its own application.
        MonitoringController.instance = null;
        ReverbController.instance = null;
        // The shadow is of this test's own AudioManager, the one the HAL path writes its
        // parameters to.
        HostMic.install(RuntimeEnvironment.getApplication());
        audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void leaveTheHalPath() {
        SonyPlatform.spatialAvExclusive = false;
    }

    private DartSide start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new DartSide(activity.getFlutterEngine(), line -> { });
    }

    private static String call(DartSide dart, String method, Object... keyValues) {
        return dart.call(SpatialAvToolPlugin.CHANNEL, method, DartSide.args(keyValues)).toString();
    }

    @Test
    public void settingsReadBackWhatWasSet() {
        DartSide dart = start();
        // Monitoring starts disabled.
        assertEquals("success false", call(dart, "getMonitoringEnabled"));
        call(dart, "setMonitoringEnabled", "enabled", true);
        call(dart, "setMonitoringVolume", "volume", 13);
        call(dart, "setMonitoringEQPreset", "preset", 3);
        call(dart, "setMonitoringReverbPreset", "preset", 2);
        call(dart, "setMonitoringReverbVolume", "volume", 0.5);
        assertEquals("success true", call(dart, "getMonitoringEnabled"));
        assertEquals("success 13", call(dart, "getMonitoringVolume"));
        assertEquals("success 3", call(dart, "getMonitoringEQPreset"));
        assertEquals("success 2", call(dart, "getMonitoringReverbPreset"));
        assertEquals("success 0.5", call(dart, "getMonitoringReverbVolume"));
        // A set call without its value keeps the setting.
        assertEquals("success null", call(dart, "setMonitoringVolume"));
        assertEquals("success 13", call(dart, "getMonitoringVolume"));
    }

    /** A device with the vendor's monitoring HAL: it says so, and takes one key=value pair at a time. */
    @Implements(AudioManager.class)
    public static class VendorHal extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            // Each pair is passed on with a trailing ';' to the base shadow, from which
            // getParameter later reads it back.
            super.setParameters(keyValuePairs + ";");
        }

        @Implementation
        @Override
        protected String getParameters(String keys) {
            // Answers in the keys=value form: the support key answers 1, so monitoring takes the
            // HAL path, and any other key answers what was last set.
            return keys + "=" + ("somc-monitoring-supported".equals(keys) ? "1" : getParameter(keys));
        }
    }

    @Test
    @Config(shadows = {HostMic.class, VendorHal.class})
    public void theVendorHalGetsTheSettingsAsParameters() {
        DartSide dart = start();
        call(dart, "setMonitoringEnabled", "enabled", true);
        call(dart, "setMonitoringVolume", "volume", 25);
        call(dart, "setMonitoringEQPreset", "preset", 2);
        call(dart, "setMonitoringReverbPreset", "preset", 3);
        call(dart, "setMonitoringReverbVolume", "volume", 0.5);
        // Values are translated before they reach the HAL: volume 25 is sent as 5, EQ preset 2 as
        // eq_hp2, reverb preset 3 as everb_l and reverb volume 0.5 as -4500.
        assertEquals("1", audio.getParameter("somc-monitoring-enable"));
        assertEquals("5", audio.getParameter("somc-monitoring-volume"));
        assertEquals("eq_hp2", audio.getParameter("somc-monitoring-eq-preset"));
        call(dart, "setMonitoringEQPreset", "preset", 6);
        assertEquals("eq_vocal_smooth2", audio.getParameter("somc-monitoring-eq-preset"));
        assertEquals("1", audio.getParameter("somc-monitoring-reverb-enable"));
        assertEquals("everb_l", audio.getParameter("somc-monitoring-reverb-preset"));
        assertEquals("-4500", audio.getParameter("somc-monitoring-reverb-volume"));
        // Out of the HAL's range: not sent, though the setting is kept.
        call(dart, "setMonitoringVolume", "volume", 32);
        assertEquals("5", audio.getParameter("somc-monitoring-volume"));
        assertEquals("success 32", call(dart, "getMonitoringVolume"));
        // Reverb preset 0 turns the reverb off.
        call(dart, "setMonitoringReverbPreset", "preset", 0);
        assertEquals("0", audio.getParameter("somc-monitoring-reverb-enable"));
        call(dart, "setMonitoringEnabled", "enabled", false);
        assertEquals("0", audio.getParameter("somc-monitoring-enable"));
    }
}
