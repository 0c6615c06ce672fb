/*
 * Registers four plugins, in a fixed order, on the engine it is given. Each call creates fresh
 * plugin instances, so every engine gets its own objects.
 */
package io.flutter.plugins;

import app.actionlog.CsxActionLogPlugin;
import app.screen.WakelockPlusPlugin;
import diskspace.plugin.DiskSpacePlugin;
import io.flutter.embedding.engine.FlutterEngine;

import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

/**
 * Adds every Flutter plugin of the app to the engine; FlutterActivity.configureFlutterEngine
 * calls it.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Static use only; the private constructor prevents instances.
     */
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new DiskSpacePlugin());
        flutterEngine.getPlugins().add(new WakelockPlusPlugin());
        flutterEngine.getPlugins().add(new SpatialAvToolPlugin());
        flutterEngine.getPlugins().add(new CsxActionLogPlugin());
    }
}
