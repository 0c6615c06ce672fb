// Stand-in for the plugin class of the third-party keep-screen-on plugin (wakelock_plus, pub.dev, not on Maven):
// serves WakelockPlusApi through app.screen.ScreenAwake and hands it the activity.
package app.screen;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import unnamed.IsEnabledMessage;
import unnamed.ToggleMessage;

/**
 * Serves WakelockPlusApi while attached to an engine and routes toggle and isEnabled to one
 * ScreenAwake, whose activity follows attach, detach and config-change reattach.
 */
public final class WakelockPlusPlugin implements FlutterPlugin, ActivityAware, WakelockPlusApi {
    private final ScreenAwake screenAwake = new ScreenAwake();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        WakelockPlusApi.setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        WakelockPlusApi.setUp(binding.getBinaryMessenger(), null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        screenAwake.setActivity(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        screenAwake.setActivity(null);
    }

    @Override
    public void toggle(ToggleMessage msg) throws ActivityMissingException {
        screenAwake.applyRequest(msg);
    }

    @Override
    public IsEnabledMessage isEnabled() throws ActivityMissingException {
        return screenAwake.getState();
    }
}
