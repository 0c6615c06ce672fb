/*
 * Each job runs on its own single-thread executor, so exports queue one behind another while muxes
 * queue separately and never wait on an export. An export reads the clip's video track format and
 * decides whether to swap width and height. It then either stops early or hands the extractor to a
 * VideoTransformReencoder, which writes the deferred file. The running re-encoder sits in a
 * volatile field only for the span of that work, and that field is how cancelExport, called from
 * another thread, reaches it. Callbacks are invoked on the worker threads, not on the caller's.
 */
package app.export;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Size;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import app.audio.wav.ProgressListener;
import app.pitch.SpatialLog;
import app.video.VideoTransformReencoder;
import jp.co.draratro.hes.spatial.av.tool.plugin.local.gpac.Gpac;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoExport;

/**
 * Runs the video jobs of the export handler off the main thread: exportVideo re-encodes a clip in
 * place (through VideoTransformReencoder into a deferred file that replaces the clip once complete;
 * a clip that already has the asked codec, size, orientation and frame rate is left as it is), and
 * muxAudioVideo muxes an IAMF file with an MP4 through the GPAC engine. Each callback gets true on
 * success, false on failure or cancel.
 */
public class VideoExporter {
    private static final String TAG = "VideoExporter";

    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService muxExecutor = Executors.newSingleThreadExecutor();
    private final ProgressListener exportProgress;
    private final ProgressListener muxProgress;
    /**
     * Non-null only while exportVideo is re-encoding: it is set just before the re-encode starts
     * and cleared in the finally block. It is volatile because cancelExport reads it from another
     * thread.
     */
    private volatile VideoTransformReencoder reencoder;

    public VideoExporter(ProgressListener exportProgress, ProgressListener muxProgress) {
        this.exportProgress = exportProgress;
        this.muxProgress = muxProgress;
    }

    /**
     * isPortrait null takes the clip's own orientation: portrait when it shows taller than wide.
     */
    public void exportVideoAsync(String path, Boolean isPortrait, VideoTransformReencoder.EncodeParams params,
                                 String mime, Consumer<Boolean> callback) {
        // The callback runs on the export worker thread once exportVideo returns.
        exportExecutor.execute(() -> callback.accept(exportVideo(path, isPortrait, params, mime)));
    }

    public void cancelExport() {
        // Read once into a local so the worker clearing the field cannot turn it null between the
        // check and the call. When no export is re-encoding, including while exports are still
        // queued, this does nothing.
        VideoTransformReencoder running = reencoder;
        if (running != null) {
            running.cancel();
        }
    }

    public void muxIamfAsync(String audioPath, String videoPath, String outPath, Consumer<Boolean> callback) {
        muxExecutor.execute(() -> {
            // Set before each mux so the engine's progress goes to this exporter's mux listener.
            Gpac.setProgressListener(muxProgress::onProgress);
            int status = Gpac.getInstance().muxIamfWithMp4(audioPath, videoPath, outPath, "");
            // Only status 0 counts as success; any other value is logged and reported as false.
            if (status != 0) {
                SpatialLog.error(TAG, "muxIamfWithMp4 failed with " + status);
            }
            callback.accept(status == 0);
        });
    }

    public void cancelMuxIamf() {
        Gpac.getInstance().cancelMuxIamfWithMp4();
    }

    private boolean exportVideo(String path, Boolean isPortrait, VideoTransformReencoder.EncodeParams params,
                                String mime) {
        // The suffix is appended to the clip's own name, e.g. /x/clip.mp4 becomes
        // /x/clip.mp4.reencode, so the temporary file sits in the clip's directory.
        String deferredPath = path + ".reencode";
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = VideoExport.selectVideoTrack(extractor);
            // A negative index means no video track; nothing has been written yet, so there is
            // nothing to delete.
            if (track < 0) {
                SpatialLog.error(TAG, "No video track in " + path);
                return false;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            boolean swapDimensions;
            if (isPortrait != null) {
                swapDimensions = isPortrait;
            } else {
                // With no rotation key the rotation is taken as 0. Only a strictly taller shown
                // size swaps, e.g. 1080 wide by 1920 high gives true, while a square clip keeps
                // its dimensions.
                Size shown = VideoTransformReencoder.getOrientedSize(format, format.getInteger(MediaFormat.KEY_ROTATION, 0));
                swapDimensions = shown.getHeight() > shown.getWidth();
            }
            // Returns before any track is selected or file written, leaving the clip untouched.
            if (VideoTransformReencoder.matchesOutputFormat(format, swapDimensions, params, mime)) {
                SpatialLog.debug(TAG, "Already in the asked format, nothing to re-encode: " + path);
                return true;
            }
            extractor.selectTrack(track);
            // Without a duration the end becomes Long.MAX_VALUE, so the re-encode runs from 0 to
            // the end of the track.
            long endUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE;
            VideoTransformReencoder running = new VideoTransformReencoder(extractor, deferredPath);
            // Published before the long-running call so cancelExport can stop it.
            reencoder = running;
            MediaFormat output = running.transformWithReencode(deferredPath, format, swapDimensions, 0, endUs,
                    params, mime, exportProgress);
            // A null format means the re-encode produced no usable file, so the partial deferred
            // file is removed and the clip is kept.
            if (output == null) {
                Files.deleteIfExists(Paths.get(deferredPath));
                return false;
            }
            // REPLACE_EXISTING is needed because the original clip still exists at path.
            Files.move(Paths.get(deferredPath), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            SpatialLog.error(TAG, "exportVideo failed for " + path, e);
            try {
                // A failed cleanup is only logged; the result stays false.
                Files.deleteIfExists(Paths.get(deferredPath));
            } catch (IOException e1) {
                SpatialLog.warn(TAG, "Failed to delete " + deferredPath);
            }
            return false;
        } finally {
            // Runs on every return, including the early ones, so the extractor is always released
            // and cancelExport never reaches a finished re-encoder.
            reencoder = null;
            extractor.release();
        }
    }
}
