package app.export;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import app.pitch.SpatialLog;

/**
 * Strategy-based video codec selection.
 *
 * Each CodecSpec defines which MIME type to use for a given frame size,
 * along with codec-specific MediaFormat settings.
 *
 * The policy list is evaluated in order — the first match is used.
 * To add a new codec, add a new CodecRule with a frame-size
 * threshold and optional fallback.
 *
 * AVC = "video/avc"
 * HEVC = "video/hevc"
 */
public abstract class VideoCodecPolicy {

    /** Configures MediaFormat keys specific to a codec type. */
    @FunctionalInterface
    private interface FormatConfigurator {
        void configure(MediaFormat format, int bitrate, int frameRate, int iFrameInterval);
    }

    /**
     * Defines a codec: its MIME type and the MediaFormat keys it needs.
     */
    public interface CodecSpec {
        /** MIME type returned by this codec | e.g. "video/avc" */
        String getMime();
        /** Configure codec-specific MediaFormat keys (bitrate, frame rate, GOP) */
        void applyFormat(MediaFormat format, int bitrate, int frameRate, int iFrameInterval);
    }

    private static final class NamedCodecSpec implements CodecSpec {
        private final String mime;
        private final FormatConfigurator configurator;

        NamedCodecSpec(String mime, FormatConfigurator configurator) {
            this.mime = mime;
            this.configurator = configurator;
        }

        @Override
        public String getMime() { return mime; }

        @Override
        public void applyFormat(MediaFormat format, int bitrate, int frameRate, int iFrameInterval) {
            configurator.configure(format, bitrate, frameRate, iFrameInterval);
        }
    }

    private static final class CodecRule {
        final long minPixels;
        final String fallbackMime;
        final Supplier<Boolean> supported;
        final CodecSpec spec;

        CodecRule(long minPixels, String fallbackMime, Supplier<Boolean> supported, CodecSpec spec) {
            this.minPixels = minPixels;
            this.fallbackMime = fallbackMime;
            this.supported = supported;
            this.spec = spec;
        }
    }

    private static final String LOG_TAG = "h";

    /**
     * Static policy list — evaluated top-to-bottom.
     *
     * HEVC minPixels: 3840×2160 = 8294400 pixels
     *   - Frames >= 3840×2160 use HEVC if an encoder exists, else fall back to AVC
     *   - Smaller frames use AVC directly
     *   - null fallbackMime means "no alternative codec"
     */
    private static final List<CodecRule> rules = Arrays.asList(
        new CodecRule(                     // HEVC candidate <- fallback AVC candidate
            3840L * 2160L,                 // minPixels
            "video/avc",                   // fallbackMime
            VideoCodecPolicy::isHevcSupported,   // supported
            new NamedCodecSpec(                    // spec
                "video/hevc",
                (f, b, fr, gop) -> {
                    f.setInteger(MediaFormat.KEY_BIT_RATE, b);
                    f.setInteger(MediaFormat.KEY_FRAME_RATE, fr);
                    f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
                }
            )
        ),
        new CodecRule(                     // AVC candidate <- final fallback
            0,                             // minPixels
            null,                          // fallbackMime none
            () -> true,                    // supported
            new NamedCodecSpec(            // spec
                "video/avc",
                (f, b, fr, gop) -> {
                    // These are the same keys as the HEVC spec; the two specs differ only in MIME
                    // type.
                    f.setInteger(MediaFormat.KEY_BIT_RATE, b);
                    f.setInteger(MediaFormat.KEY_FRAME_RATE, fr);
                    f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
                }
            )
        )
    );

    /**
     * Configures MediaFormat for HEVC or AVC based on frame dimensions.
     */
    public static void configureFormat(MediaFormat format, int width, int height, int bitrate, int frameRate,
            int iFrameInterval) {
        // The rule is resolved with the same HEVC check as getCodecName, so keys match the chosen
        // codec. The format's MIME is not set here.
        resolveRule(width, height).spec.applyFormat(format, bitrate, frameRate, iFrameInterval);
    }

    /**
     * Resolves the optimal MIME type for video encoding based on frame size and device hardware capability.
     * Handles fallback logic if HEVC is unsupported for the resolution.
     * @param requestedMime The initial MIME type preference (e.g., MediaFormat.MIMETYPE_VIDEO_HEVC or AVC).
     * @param width Width of the video stream being processed.
     * @param height Height of the video stream being processed.
     * @return The validated/fallback MIME type string.
     */
    public static String resolveMimeType(String requestedMime, int width, int height) {
        // Any other value, including null, yields AVC. Only an HEVC request goes through the size
        // check, which can still return AVC.
        if (!MediaFormat.MIMETYPE_VIDEO_HEVC.equals(requestedMime)) {
            // User requested ordinary H.264
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        // Smart default selects between HEVC or AVC
        return getCodecName(width, height);
    }

    /**
     * Checks if any video/hevc encoder (software or hardware) is available on this device.
     */
    private static boolean isHevcSupported() {
        // The codec list is queried on every call, once per resolveRule at or above 3840x2160. Any
        // HEVC encoder counts, whatever frame sizes it supports.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String t : info.getSupportedTypes()) {
                if (t.equalsIgnoreCase("video/hevc")) {
                    SpatialLog.debug(LOG_TAG, "isHevcSupported: true (encoder=" + info.getName() + ")");
                    return true;
                }
            }
        }
        SpatialLog.debug(LOG_TAG, "isHevcSupported: false (no HEVC encoder found)");
        return false;
    }

    /**
     * Returns the MIME type string for the codec that will be used at the given resolution.
     */
    public static String getCodecName(int width, int height) {
        return resolveRule(width, height).spec.getMime();
    }

    private static CodecRule resolveRule(int width, int height) {
        // The long product avoids int overflow. For example, 3840x2160 = 8294400 meets the HEVC
        // threshold, while 1920x1080 = 2073600 goes straight to AVC.
        long pixels = (long) width * height;

        // The first rule whose threshold is met and whose encoder is supported wins. An
        // unsupported rule with a fallback returns the rule carrying the fallback MIME, found by
        // scanning the list.
        for (CodecRule rule : rules) {
            if (pixels >= rule.minPixels) {
                String mime = rule.spec.getMime();
                if (rule.supported.get()) {
                    SpatialLog.debug(LOG_TAG, "resolvePolicy: " + width + "x" + height
                            + " -> using " + mime + " (supported)");
                    return rule;
                }
                if (rule.fallbackMime != null) {
                    SpatialLog.debug(LOG_TAG, "resolvePolicy: " + width + "x" + height
                            + " -> " + mime + " NOT supported, falling back to " + rule.fallbackMime);
                    for (CodecRule fallback : rules) {
                        if (fallback.spec.getMime().equals(rule.fallbackMime)) {
                            return fallback;
                        }
                    }
                } else {
                    SpatialLog.debug(LOG_TAG, "resolvePolicy: " + width + "x" + height
                            + " -> " + mime + " NOT supported, no fallback; trying next policy");
                }
            }
        }

        // Reached only when no rule returned, for example when a negative dimension makes pixels
        // less than 0.
        return rules.get(rules.size() - 1); // last = AVC (no threshold, always matches)
    }
}
