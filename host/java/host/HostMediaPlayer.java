package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's MediaPlayer with what a device's player reports of a video file (HostVideo): once
 * prepared, its displayed size (getVideoWidth/Height, then onVideoSizeChanged), and after the first
 * start following a prepare, MEDIA_INFO_VIDEO_RENDERING_START. Durations come from HostMedia. A
 * file path that is neither a WAV nor a video file fails prepare() with an IOException, as a
 * device's player does.
 * Installed with {@code @Config(shadows = HostMediaPlayer.class)} (HostSession and the tests).
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    private HostVideo video;
    private boolean renderingStarted;

    @Implementation
    @Override
    protected void prepare() {
        String path = describe();
        if (video == null && path != null && path.startsWith("/") && !isWav(path)) {
            HostMediaPlayer.<RuntimeException>rethrow(new java.io.IOException("Prepare failed.: status=0x1"));
        }
        super.prepare();
    }

    private static boolean isWav(String path) {
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(path, "r")) {
            return HostMedia.wavDurationMs(file.getChannel(), 0) >= 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        describe();
        super.prepareAsync();
    }

    private String describe() {
        DataSource source = getDataSource();
        String path = source == null ? null : ReflectionHelpers.getField(source, "dataSource");
        video = path == null || !path.startsWith("/") ? null : HostVideo.probe(path);
        renderingStarted = false;
        ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoWidth", video == null ? 0 : video.width);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoHeight", video == null ? 0 : video.height);
        return path;
    }

    @Override
    public void invokePreparedListener() {
        super.invokePreparedListener();
        MediaPlayer player = ReflectionHelpers.getField(this, "player");
        MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        if (video != null && sizeListener != null) {
            sizeListener.onVideoSizeChanged(player, video.width, video.height);
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (video != null && !renderingStarted && getState() == State.STARTED) {
            renderingStarted = true;
            getHandler().post(() -> invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0));
        }
    }
}
