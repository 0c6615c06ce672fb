// Stand-in for Flutter's ActivityPluginBinding: gives an ActivityAware plugin its Activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
