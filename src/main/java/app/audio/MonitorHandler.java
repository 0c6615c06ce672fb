/*
 * Bridges five monitoring settings between channel calls and an AudioRouteManager: enabled flag,
 * volume, EQ preset, reverb preset and reverb volume. Each setter reads one named argument and
 * passes it on, and each getter replies with the manager's current value.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import audio.monitor.AudioRouteManager;

/**
 * Set methods fall through to result.success(null) after the switch. Getters and unknown names answer
 * inside the switch and return, so each call is answered once.
 */
public class MonitorHandler extends BaseHandler {
    public final AudioRouteManager monitor;

    public MonitorHandler(AudioRouteManager monitor) {
        // Ten names, one setter and one getter per setting, each with a matching case in
        // onMethodCall.
        supportedMethods = new String[] {"setMonitoringEnabled", "getMonitoringEnabled", "setMonitoringVolume", "getMonitoringVolume", "setMonitoringEQPreset", "getMonitoringEQPreset", "setMonitoringReverbPreset", "getMonitoringReverbPreset", "setMonitoringReverbVolume", "getMonitoringReverbVolume"};
        this.monitor = monitor;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "setMonitoringEnabled": {
                Object argumentValue = methodCall.argument("enabled");
                // Boolean.TRUE.equals turns a missing, null or non-Boolean argument into false, so
                // setMonitoringEnabled with no "enabled" key disables monitoring rather than
                // failing.
                boolean enabled = Boolean.TRUE.equals(argumentValue);
                monitor.setEnabled(enabled);
                break;
            }
            case "getMonitoringEnabled":
                Boolean enabled = monitor.isEnabled();
                result.success(enabled);
                return;
            case "setMonitoringEQPreset": {
                Integer preset = methodCall.argument("preset");
                // A null preset is skipped, but the call still reaches result.success(null) below as if
                // it had succeeded.
                if (preset != null) {
                    monitor.setMonitoringPreset(preset);
                }
                break;
            }
            case "getMonitoringEQPreset":
                result.success(monitor.getMonitoringPreset());
                return;
            case "setMonitoringVolume": {
                // The monitoring volume is read as an Integer, while the reverb volume below is
                // read as a Double. A value of the other type throws ClassCastException at this
                // assignment.
                Integer volume = methodCall.argument("volume");
                if (volume != null) {
                    monitor.setMonitoringVolume(volume);
                }
                break;
            }
            case "getMonitoringVolume":
                result.success(monitor.getMonitoringVolume());
                return;
            case "setMonitoringReverbPreset": {
                Integer preset = methodCall.argument("preset");
                if (preset != null) {
                    monitor.setReverbPreset(preset);
                }
                break;
            }
            case "getMonitoringReverbPreset":
                result.success(monitor.getReverbPreset());
                return;
            case "setMonitoringReverbVolume": {
                // The Dart caller must send a floating value such as 0.5, since an integer such as
                // 1 arrives as an Integer.
                Double volume = methodCall.argument("volume");
                if (volume != null) {
                    monitor.setReverbVolume(volume);
                }
                break;
            }
            case "getMonitoringReverbVolume":
                result.success(monitor.getReverbVolume());
                return;
            default: {
                result.error("METHOD_NOT_IMPLEMENTED", "MonitorHandler didn't handle the " + methodCall.method + " method.", null);
                return;
            }
        }
        result.success(null);
    }
}
