// Stand-in for Flutter's ActivityControlSurface: how the host attaches an Activity to an engine's plugins (simplified signatures).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();
}
