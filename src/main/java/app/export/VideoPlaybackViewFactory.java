/*
 * Creates a new VideoPlaybackView for each platform view request, and all of them share the one
 * VideoPlaybackManager given to the constructor; the view id is only logged and the creation
 * arguments are ignored.
 */
package app.export;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import app.pitch.SpatialLog;

/**
 * PlatformView factory for video timeline playback.
 * Creates VideoPlaybackView instances.
 */
public class VideoPlaybackViewFactory extends PlatformViewFactory {
    private static final String LOG_TAG = "P";

    private final VideoPlaybackManager controller;

    public VideoPlaybackViewFactory(MessageCodec<Object> messenger, VideoPlaybackManager controller) {
        // The codec decodes creation arguments, which create does not read.
        super(messenger);
        this.controller = controller;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        SpatialLog.debug(LOG_TAG, "VideoPlaybackViewFactory create viewId " + id);
        return new VideoPlaybackView(context, controller);
    }
}
