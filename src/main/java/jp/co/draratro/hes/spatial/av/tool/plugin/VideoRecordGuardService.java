package jp.co.draratro.hes.spatial.av.tool.plugin;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.pitch.SpatialLog;

import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoEncoder;

/**
 * Service that finalizes the video recording when the app's task is removed.
 * It does not perform any work itself.
 */
public final class VideoRecordGuardService extends Service {

    public static final Companion Companion = new Companion(null);

    private static final String TAG = "VideoRecordGuardService";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only exists to receive onTaskRemoved.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: do not restart if killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SpatialLog.debug(TAG, "onTaskRemoved: attempting emergency video finalize");
        // Finalize runs before stopSelf() so the encoder is closed while the service still keeps
        // the process alive after the task is swiped away.
        VideoEncoder.forceFinalize();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }
}
