package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Describes media to Robolectric's MediaPlayer from the real bytes: a data source given by path
 * or by file descriptor (an asset from openFd) plays for the duration its WAV header gives, or a
 * video file by path for the duration ffprobe gives (HostVideo).
 */
public final class HostMedia {
    private HostMedia() {
    }

    public static void install() {
        DataSource.setFileDescriptorTransform(HostMedia::describeDescriptor);
        ShadowMediaPlayer.setMediaInfoProvider(HostMedia::mediaInfo);
    }

    private static String describeDescriptor(FileDescriptor descriptor, long offset) {
        // Positional reads leave the descriptor's own position alone; the stream is not closed,
        // as that would close the descriptor the player was given.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        String key = "fd " + System.identityHashCode(descriptor) + "@" + offset;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info(wavDurationMs(channel, offset)));
        return key;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        long duration = -1;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File((String) field.get(source));
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                duration = wavDurationMs(in.getChannel(), 0);
            }
            HostVideo video = duration < 0 ? HostVideo.probe(file.getPath()) : null;
            duration = video == null ? duration : video.durationUs / 1000;
        } catch (ReflectiveOperationException | IOException e) {
            duration = -1;
        }
        return info(duration);
    }

    private static ShadowMediaPlayer.MediaInfo info(long durationMs) {
        return new ShadowMediaPlayer.MediaInfo((int) Math.max(durationMs, 0), 0);
    }

    /**
     * Describes the frames a thumbnail call asks of a real video file (videoPath with timeMs or
     * timesMs) to Robolectric's MediaMetadataRetriever, decoding each with ffmpeg where it is
     * installed; without ffmpeg no frame is described and the thumbnail comes back null.
     */
    public static void describeVideoFrames(Object arguments) {
        if (!(arguments instanceof Map) || !(((Map<?, ?>) arguments).get("videoPath") instanceof String)) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) arguments;
        String path = (String) map.get("videoPath");
        List<Object> times = new ArrayList<>();
        if (map.get("timeMs") != null) {
            times.add(map.get("timeMs"));
        }
        if (map.get("timesMs") instanceof List) {
            times.addAll((List<?>) map.get("timesMs"));
        }
        for (Object time : times) {
            long timeMs = ((Number) time).longValue();
            try {
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.format(Locale.ROOT, "%.3f", timeMs / 1000.0),
                        "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                byte[] png = ffmpeg.getInputStream().readAllBytes();
                Bitmap frame = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
                if (ffmpeg.waitFor() == 0 && frame != null) {
                    ShadowMediaMetadataRetriever.addFrame(path, timeMs * 1000, frame);
                }
            } catch (IOException e) {
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The duration a RIFF/WAVE header gives (data size over byte rate), or -1 when there is none. */
    public static long wavDurationMs(FileChannel channel, long offset) {
        try {
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(header, offset);
            if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
                return -1;
            }
            long position = offset + 12;
            long byteRate = 0;
            ByteBuffer chunk = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            while (true) {
                chunk.clear();
                if (channel.read(chunk, position) < 8) {
                    return -1;
                }
                int id = chunk.getInt(0);
                long size = chunk.getInt(4) & 0xFFFFFFFFL;
                if (id == 0x20746d66) {
                    byteRate = chunk.getInt(8 + 8) & 0xFFFFFFFFL;
                } else if (id == 0x61746164) {
                    return byteRate == 0 ? -1 : size * 1000 / byteRate;
                }
                position += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Describes the duration of the MP4 file a call names by "path" to Robolectric's
     * MediaMetadataRetriever, from the file's movie header (moov/mvhd), as a device's retriever
     * reads it. Other files are left undescribed.
     */
    public static void describeVideoDuration(Object arguments) {
        if (!(arguments instanceof Map) || !(((Map<?, ?>) arguments).get("path") instanceof String)) {
            return;
        }
        String path = (String) ((Map<?, ?>) arguments).get("path");
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long durationMs = mp4DurationMs(file, 0, file.length(), false);
            if (durationMs >= 0) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
            }
        } catch (IOException e) {
            // no such file: nothing to describe
        }
    }

    private static long mp4DurationMs(RandomAccessFile file, long start, long end, boolean inMovie) throws IOException {
        for (long at = start; at + 8 <= end; ) {
            file.seek(at);
            long size = file.readInt() & 0xFFFFFFFFL;
            int type = file.readInt();
            long header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            if (size < header) {
                return -1;
            }
            if (!inMovie && type == 0x6d6f6f76) { // "moov"
                return mp4DurationMs(file, at + header, at + size, true);
            }
            if (inMovie && type == 0x6d766864) { // "mvhd": version, flags, times, timescale, duration
                int version = file.readUnsignedByte();
                file.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = file.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? file.readLong() : file.readInt() & 0xFFFFFFFFL;
                return timescale == 0 ? -1 : duration * 1000 / timescale;
            }
            at += size;
        }
        return -1;
    }
}
