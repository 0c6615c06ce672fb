package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds every Flutter plugin of the app to the engine; FlutterActivity.configureFlutterEngine
 * calls it.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
