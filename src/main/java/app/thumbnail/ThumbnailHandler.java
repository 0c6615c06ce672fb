/*
 * Serves thumbnail requests from the Flutter side. generateThumbnail and generateBatch are parsed
 * on the calling thread and handed to a two-thread pool, where getThumbnail tries the disk cache,
 * falls back to decodeFrame through a cached retriever per video, and stores new results. Every
 * worker reply is posted back to the main looper, because Flutter result callbacks must run on the
 * platform thread. latestGenerationId is written on the calling thread and read by workers to drop
 * superseded single requests, while releaseDecoder and releaseAll act on the retriever cache
 * directly and rely on its own locking.
 */
package app.thumbnail;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Handles thumbnail method calls on the "spatial_av_tool/thumbnail" channel and
 * decodes frames on a background thread pool, replying on the main thread.
 *
 * All heavy work (MediaMetadataRetriever.getFrameAtTime) runs OFF the main thread.
 *
 * Stale requests: a generateThumbnail request may carry a generationId. Before
 * decoding, a request whose non-negative generationId is below the highest one
 * seen so far is answered with null instead of a thumbnail.
 *
 * Disk cache wraps the decode path: read on cache-hit (returns immediately), write
 * after decode. See [ThumbnailDiskCache] for details.
 */
public final class ThumbnailHandler implements MethodChannel.MethodCallHandler {

    public static final Companion Companion = new Companion();

    public final MethodChannel channel;
    public final RetrieverCache retrieverCache;
    /**
     * Two workers, so at most two decodes run at once; later tasks wait in the pool's queue in
     * submission order.
     */
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final ThumbnailDiskCache diskCache;

    /** Highest generationId seen in generateThumbnail calls. */
    public volatile long latestGenerationId = -1;

    public ThumbnailHandler(Context context, BinaryMessenger messenger) {
        this.channel = new MethodChannel(messenger, "spatial_av_tool/thumbnail");
        this.retrieverCache = new RetrieverCache();
        this.executor = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.diskCache = new ThumbnailDiskCache(context);
        // Registered last so no call arrives before every field is set.
        this.channel.setMethodCallHandler(this);
    }

    public void dispose() {
        // Detached first so no new tasks are submitted after shutdown, which the pool would
        // reject.
        channel.setMethodCallHandler(null);
        executor.shutdown();
        // Waiting happens on a separate thread so the caller is not blocked. Queued tasks still
        // run and post their replies, and the retrievers are released once the pool has finished
        // or the wait is interrupted; a timeout of Long.MAX_VALUE nanoseconds amounts to waiting
        // without limit.
        new Thread(() -> {
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ignored) {
            }
            retrieverCache.releaseAll();
        }).start();
    }

    public byte[] decodeFrame(String videoPath, long timeMs, int maxWidth, int maxHeight, int quality) {
        try {
            // Reuses an open retriever for the same path; a path that cannot be opened throws here
            // and ends in the catch below.
            var retriever = this.retrieverCache.getRetriever(videoPath);
            // getFrameAtTime takes microseconds: 1500 ms becomes 1,500,000 µs. CLOSEST_SYNC gives
            // the nearest sync frame, which can differ from the requested time.
            // A release or an eviction by the other worker waits on the retriever's lock until
            // this decode is done.
            Bitmap bitmap;
            synchronized (retriever) {
                bitmap = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            // No frame could be retrieved, so there is nothing to scale or recycle.
            if (bitmap == null) return null;
            var scaled = scaleBitmap(bitmap, maxWidth, maxHeight);
            var bos = new ByteArrayOutputStream();
            // The JPEG is written before either bitmap is recycled, and the original is recycled
            // only once when scaling returned it unchanged.
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            if (scaled != bitmap) scaled.recycle();
            bitmap.recycle();
            return bos.toByteArray();
        } catch (Exception e) {
            // Only the file name and exception class are logged, and every failure becomes null,
            // which callers treat as no thumbnail and do not cache.
            Log.e("ThumbnailHandler", "decode_error path=" + fileName(videoPath) + " ms=" + timeMs + " error=" + e.getClass().getSimpleName());
            return null;
        }
    }

    public byte[] getThumbnail(String videoPath, long timeMs, int maxWidth, int maxHeight, int quality) {
        // A cached file is returned without touching the retriever.
        var disk = diskCache.readCachedThumbnail(videoPath, timeMs, maxWidth, maxHeight, quality);
        if (disk != null) {
            return disk;
        }

        var result = decodeFrame(videoPath, timeMs, maxWidth, maxHeight, quality);
        // Null results are not written, so a failed decode is tried again on the next request.
        if (result != null) {
            diskCache.writeCachedThumbnail(
                    videoPath,
                    timeMs,
                    maxWidth,
                    maxHeight,
                    quality,
                    result
            );
        }
        return result;
    }

    public Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        var w = src.getWidth();
        var h = src.getHeight();
        // Never enlarges: a frame already within both bounds is returned as it is.
        if (w <= maxWidth && h <= maxHeight) return src;
        // The smaller ratio keeps the aspect ratio and fits both bounds. Example: 1920×1080 into
        // 256×256 gives min(0.133, 0.237) = 0.133 and a 256×144 bitmap; the int casts round down.
        float scale =
            Math.min(
                (float) maxWidth / w,
                (float) maxHeight / h
            );
        return Bitmap.createScaledBitmap(src, (int) (w * scale), (int) (h * scale), true);
    }

    public static void replyNull(MethodChannel.Result result) {
        result.success(null);
    }

    public static void replyBytes(MethodChannel.Result result, byte[] data) {
        result.success(data);
    }

    public static void replyMap(MethodChannel.Result result, HashMap<Integer, byte[]> data) {
        result.success(data);
    }

    public String fileName(String path) {
        // Returns the part after the last slash, or the whole path when there is no slash or the
        // slash is last: "/a/b.mp4" gives "b.mp4", and "a/" gives "a/".
        int i = path.lastIndexOf('/');
        return (i >= 0 && i != path.length() - 1) ? path.substring(i + 1) : path;
    }

    public static final class Companion {

        private Companion() {}
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A call without a method name is answered as not implemented.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "releaseDecoder":
                // Closes and drops the retriever for that path; a later request opens a new one.
                this.retrieverCache.releaseRetriever((String) call.argument("videoPath"));
                result.success(null);
                break;

            case "releaseAll":
                this.retrieverCache.releaseAll();
                result.success(null);
                break;

            case "generateThumbnail":
                // A missing videoPath throws here on the calling thread, before any task is
                // queued.
                final var videoPath = (String) Objects.requireNonNull(call.argument("videoPath"));
                // timeMs may arrive as any Number and is truncated to int.
                final var timeMs = ((Number) call.argument("timeMs")).intValue();
                final Integer maxWidthArg = call.argument("maxWidth");
                // Absent bounds default to 256×256, and absent quality defaults to 85.
                final var maxWidth = maxWidthArg != null ? maxWidthArg : 256;
                final Integer maxHeightArg = call.argument("maxHeight");
                final var maxHeight = maxHeightArg != null ? maxHeightArg : 256;
                final Integer qualityArg = call.argument("quality");
                final var quality = qualityArg != null ? qualityArg : 85;
                final Integer generationIdArg = call.argument("generationId");
                // An absent generationId becomes -1, which the stale check below never skips; the
                // ternary widens the value to long.
                final var generationId = generationIdArg != null ? generationIdArg : -1L;
                // Updated before queuing, so older requests still waiting in the queue see the
                // newer id when they start. Example: ids 3 and 5 wait behind busy workers; when 3
                // starts, latest is 5, so 3 is answered with null.
                if (generationId > this.latestGenerationId) {
                    this.latestGenerationId = generationId;
                }
                var finalGenerationId = generationId;
                this.executor.execute(() -> {
                    // The check runs only when the task starts, so a decode already under way
                    // finishes and replies with its thumbnail.
                    if (finalGenerationId >= 0 && finalGenerationId < this.latestGenerationId) {
                        this.mainHandler.post(() -> replyNull(result));
                        return;
                    }

                    final var thumbnail = getThumbnail(
                        videoPath,
                        timeMs,
                        maxWidth,
                        maxHeight,
                        quality
                    );

                    // The thumbnail may be null, and it is sent as it is.
                    this.mainHandler.post(() -> replyBytes(result, thumbnail));
                });
                break;

            case "generateBatch":
                final var videoPath_ = (String) Objects.requireNonNull(call.argument("videoPath"));
                // Each element must be a Number; the times are decoded one after another on a
                // single worker.
                final var timesMs = (List<?>) Objects.requireNonNull(call.argument("timesMs"));
                final Integer maxWidthArg_ = call.argument("maxWidth");
                final var maxWidth_ = maxWidthArg_ != null ? maxWidthArg_ : 256;
                final Integer maxHeightArg_ = call.argument("maxHeight");
                final var maxHeight_ = maxHeightArg_ != null ? maxHeightArg_ : 256;
                final Integer qualityArg_ = call.argument("quality");
                final var quality_ = qualityArg_ != null ? qualityArg_ : 85;
                this.executor.execute(() -> {
                    var results = new HashMap<Integer, byte[]>();
                    for (var tNum : timesMs) {
                        var t = ((Number) tNum).intValue();
                        var thumbnail = getThumbnail(videoPath_, t, maxWidth_, maxHeight_, quality_);
                        // Keyed by the truncated time, so a repeated time keeps the later result,
                        // and failures are stored as null values rather than left out.
                        results.put(t, thumbnail);
                    }
                    // One reply carries the whole map after every time is done; batch requests
                    // skip the generation check.
                    this.mainHandler.post(() -> replyMap(result, results));
                });
                break;

            default:
                result.notImplemented();
                break;
        }
    }
}
