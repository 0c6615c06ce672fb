/*
 * Exposes DiskSpaceHandler to Flutter on the "disk_space_plus" method channel. Attaching to an
 * engine creates the channel and registers the handler, and detaching unregisters it.
 */
package diskspace.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/** DiskSpacePlugin */
public final class DiskSpacePlugin implements FlutterPlugin {
  private static final String CHANNEL = "disk_space_plus";
  /**
   * Created once with the plugin and reused for every attachment.
   */
  public DiskSpaceHandler handler = new DiskSpaceHandler();

  /// The MethodChannel that serves the DiskSpacePlugin
  public MethodChannel channel;

  public DiskSpacePlugin() {
  }

  @Override public void onAttachedToEngine(final FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
    channel.setMethodCallHandler(handler);
  }

  @Override public void onDetachedFromEngine(final FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
