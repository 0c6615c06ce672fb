package diskspace.plugin;

import E3.j_2;

/** DiskSpacePlugin */
public final class DiskSpacePlugin implements y3.a_2 {
  private static final String CHANNEL = "disk_space_plus";
  public DiskSpaceHandler handler = new DiskSpaceHandler();

  /// The MethodChannel that serves the DiskSpacePlugin
  public j_2 channel;

  public DiskSpacePlugin() {
  }

  @Override public void onAttachedToEngine(final y3.a_2.b_2 flutterPluginBinding) {
    // Registers handler on the channel named CHANNEL for this engine binding.
    channel = new j_2(flutterPluginBinding.b(), CHANNEL);
    channel.e(handler);
  }

  @Override public void onDetachedFromEngine(final y3.a_2.b_2 binding) {
    // Requires a prior onAttachedToEngine, which assigns channel.
    channel.e(null);
  }
}
