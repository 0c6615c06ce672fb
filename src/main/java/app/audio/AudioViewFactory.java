/*
 * Supplies a Flutter platform view from a single VideoPlatformView made in the constructor. Every
 * create call runs setUp on that same instance and returns it, and getView hands the instance to
 * other code.
 */
package app.audio;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import app.pitch.SpatialLog;

public class AudioViewFactory extends PlatformViewFactory {

    public static final String LOG_TAG = "k";

    public VideoPlatformView view;

    public AudioViewFactory(Context context,
                            MessageCodec<Object> params) {
        super(params);
        view = new VideoPlatformView(context);
        SpatialLog.debug(LOG_TAG, " super");
    }

    @Override
    public PlatformView create(Context context,
                             int viewId,
                             Object args) {
        SpatialLog.debug(LOG_TAG, "LayoutPlatformFactory create viewId "+viewId);
        // context, viewId and args are not used, so each viewId gets the same view object, with
        // setUp run again.
        view.setUp();
        return view;
    }

    public VideoPlatformView getView() {
        return view;
    }
}
