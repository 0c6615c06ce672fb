package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Describes a file to Robolectric's MediaExtractor from its real bytes when the app opens it by
 * path, as a device's extractor would: a RIFF/WAVE file gives one "audio/raw" track with its rate,
 * channel count, duration and PCM (8- and 16-bit integer and float as they are; 24- and 32-bit
 * integer as float), which Robolectric's pass-through codec "decodes" as it is. A video file
 * that ffprobe reads (HostVideo) gives its streams and real packets, read in file order, with
 * times, key-frame flags and seeking to sync samples. Anything else fails as an unreadable file
 * does on a device. Installed with
 * {@code @Config(shadows = HostMediaExtractor.class)} (HostSession and the tests).
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    /** Codec buffers hold whole frames for every frame size up to 12 channels of 32 bits. */
    private static final int BUFFER_SIZE = 3 * 4096;

    private HostVideo video;
    private final java.util.Set<Integer> selected = new java.util.HashSet<>();
    private int next;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            describe(path);
        } catch (IOException e) {
            video = HostVideo.probe(path);
            if (video == null) {
                HostMediaExtractor.<RuntimeException>rethrow(e); // as MediaExtractor.setDataSource declares it
            }
            return;
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return video == null ? super.getTrackCount() : video.formats.size();
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        return video == null ? super.getTrackFormat(index) : video.formats.get(index);
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (video == null) {
            super.selectTrack(index);
        } else {
            selected.add(index);
            skipUnselected();
        }
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        if (video == null) {
            super.unselectTrack(index);
        } else {
            selected.remove(index);
        }
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (video == null) {
            return super.readSampleData(buffer, offset);
        }
        if (next >= video.packets.size()) {
            return -1;
        }
        byte[] bytes;
        try {
            bytes = video.read(video.packets.get(next));
        } catch (IOException e) {
            return -1;
        }
        if (offset + bytes.length > buffer.capacity()) {
            throw new IllegalArgumentException("sample of " + bytes.length + " bytes does not fit the buffer");
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.limit(offset + bytes.length);
        buffer.position(offset);
        return bytes.length;
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (video == null) {
            return super.advance();
        }
        next++;
        skipUnselected();
        return next < video.packets.size();
    }

    @Implementation
    @Override
    protected int getSampleTrackIndex() {
        return video == null ? super.getSampleTrackIndex() : next < video.packets.size() ? video.packets.get(next).track : -1;
    }

    @Implementation
    protected long getSampleTime() {
        if (video == null) {
            return 0; // as before, where Robolectric left the native method empty
        }
        return next >= video.packets.size() ? -1 : video.packets.get(next).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        return video == null || next >= video.packets.size() || !video.packets.get(next).key ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    /** Moves to the selected tracks' sync sample at or before (mode 0), after (1) or closest to (2) the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (video == null) {
            return;
        }
        int before = -1;
        int after = -1;
        for (int i = 0; i < video.packets.size(); i++) {
            HostVideo.Packet packet = video.packets.get(i);
            if (!packet.key || !selected.contains(packet.track)) {
                continue;
            }
            if (packet.timeUs <= timeUs) {
                before = i;
            } else if (after < 0) {
                after = i;
            }
        }
        long beforeGap = before < 0 ? Long.MAX_VALUE : timeUs - video.packets.get(before).timeUs;
        long afterGap = after < 0 ? Long.MAX_VALUE : video.packets.get(after).timeUs - timeUs;
        int target = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? after
                : mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && afterGap < beforeGap ? after : before;
        next = target < 0 ? (before < 0 ? 0 : video.packets.size()) : target;
        skipUnselected();
    }

    private void skipUnselected() {
        while (next < video.packets.size() && !selected.contains(video.packets.get(next).track)) {
            next++;
        }
    }

    private static void describe(String path) throws IOException {
        ByteBuffer wav;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("Failed to instantiate extractor.");
        }
        int format = 0, channels = 0, rate = 0, bits = 0;
        byte[] pcm = null;
        for (int at = 12; at + 8 <= wav.limit() && pcm == null; at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
            int id = wav.getInt(at);
            if (id == 0x20746d66) { // "fmt "
                format = wav.getShort(at + 8) & 0xFFFF;
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
                bits = wav.getShort(at + 22);
                if (format == 0xFFFE) { // WAVE_FORMAT_EXTENSIBLE: the sub-format's first two bytes
                    format = wav.getShort(at + 32) & 0xFFFF;
                }
            } else if (id == 0x61746164) { // "data"
                pcm = new byte[Math.min(wav.getInt(at + 4), wav.limit() - at - 8)];
                wav.get(at + 8, pcm);
            }
        }
        int encoding;
        if (pcm == null || channels <= 0 || rate <= 0) {
            throw new IOException("Failed to instantiate extractor.");
        } else if (format == 1 && bits == 8) {
            encoding = 3; // AudioFormat.ENCODING_PCM_8BIT
        } else if (format == 1 && bits == 16) {
            encoding = 2; // ENCODING_PCM_16BIT
        } else if (format == 3 && bits == 32) {
            encoding = 4; // ENCODING_PCM_FLOAT
        } else if (format == 1 && (bits == 24 || bits == 32)) {
            pcm = toFloat(pcm, bits / 8);
            encoding = 4;
        } else {
            throw new IOException("Unsupported WAV format " + format + " with " + bits + " bits");
        }
        int frameSize = channels * (encoding == 4 ? 4 : encoding == 3 ? 1 : 2);
        MediaFormat track = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        track.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
        track.setLong(MediaFormat.KEY_DURATION, pcm.length / frameSize * 1_000_000L / rate);
        // Described anew at each open, so a file written since is read as it is now.
        ShadowMediaExtractor.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, pcm);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** Little-endian signed integers of the given width to floats in -1..1. */
    private static byte[] toFloat(byte[] pcm, int width) {
        ByteBuffer out = ByteBuffer.allocate(pcm.length / width * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + width <= pcm.length; i += width) {
            int value = 0;
            for (int b = 0; b < width; b++) {
                value |= (pcm[i + b] & 0xFF) << (8 * (4 - width + b));
            }
            out.putFloat(value / 2147483648f);
        }
        return out.array();
    }
}
