// Stand-in for Flutter's PlatformViewRegistry: where plugins register PlatformViewFactories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
