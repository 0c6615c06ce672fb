// Stand-in for Flutter's FlutterEngine: owns the DartExecutor, plugin registry and platform views (no Dart VM).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Unlike Flutter's, its constructor registers no plugins and starts no Dart; destroy acts only
 * once, destroying the registry before disposing platform views.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterEngineConnectionRegistry registry;
    private boolean destroyed;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        registry = new FlutterEngineConnectionRegistry(
                applicationContext != null ? applicationContext : context, this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return registry;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        registry.destroy();
        platformViewsController.disposeAll();
    }
}
