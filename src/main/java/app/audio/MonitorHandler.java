package app.audio;

import E3.i_2;
import audio.monitor.AudioRouteManager;

/**
 * Set methods fall through to result.b(null) after the switch. Getters and unknown names answer
 * inside the switch and return, so each call is answered once.
 */
public class MonitorHandler extends BaseHandler {
    public final AudioRouteManager monitor;

    public MonitorHandler(AudioRouteManager monitor) {
        supportedMethods = new String[] {"setMonitoringEnabled", "getMonitoringEnabled", "setMonitoringVolume", "getMonitoringVolume", "setMonitoringEQPreset", "getMonitoringEQPreset", "setMonitoringReverbPreset", "getMonitoringReverbPreset", "setMonitoringReverbVolume", "getMonitoringReverbVolume"};
        this.monitor = monitor;
    }

    @Override
    public void onMethodCall(i_2 methodCall, E3.j_2.d_2 result) {
        switch (methodCall.a) {
            case "setMonitoringEnabled": {
                Object argumentValue = methodCall.a("enabled");
                // A missing, null or non-Boolean "enabled" counts as false, so monitoring is
                // switched off instead of the call failing.
                boolean enabled = Boolean.TRUE.equals(argumentValue);
                monitor.setEnabled(enabled);
                break;
            }
            case "getMonitoringEnabled":
                Boolean enabled = monitor.isEnabled();
                result.b(enabled);
                return;
            case "setMonitoringEQPreset": {
                Integer preset = methodCall.a("preset");
                // A null preset is skipped, but the call still reaches result.b(null) below as if
                // it had succeeded.
                if (preset != null) {
                    monitor.setMonitoringPreset(preset);
                }
                break;
            }
            case "getMonitoringEQPreset":
                result.b(monitor.getMonitoringPreset());
                return;
            case "setMonitoringVolume": {
                Integer volume = methodCall.a("volume");
                if (volume != null) {
                    monitor.setMonitoringVolume(volume);
                }
                break;
            }
            case "getMonitoringVolume":
                result.b(monitor.getMonitoringVolume());
                return;
            case "setMonitoringReverbPreset": {
                Integer preset = methodCall.a("preset");
                if (preset != null) {
                    monitor.setReverbPreset(preset);
                }
                break;
            }
            case "getMonitoringReverbPreset":
                result.b(monitor.getReverbPreset());
                return;
            case "setMonitoringReverbVolume": {
                // Reverb volume is read as Double, unlike the Integer monitoring volume.
                Double volume = methodCall.a("volume");
                if (volume != null) {
                    monitor.setReverbVolume(volume);
                }
                break;
            }
            case "getMonitoringReverbVolume":
                result.b(monitor.getReverbVolume());
                return;
            default: {
                result.a("METHOD_NOT_IMPLEMENTED", "MonitorHandler didn't handle the " + methodCall.a + " method.", null);
                return;
            }
        }
        // Reached only by the set cases, which have not answered yet.
        result.b(null);
    }
}
