/*
 * Runs ffprobe once per file, turns its JSON into one MediaFormat per stream plus an index of
 * packets, and later rereads each packet's bytes from the file on demand. probe creates the object
 * and calls format for each stream in listed order, so read and HostMediaExtractor can look up a
 * packet's format by its stream index. format also fills the shared width, height and durationUs
 * from the first video stream it meets. hex and avcParameterSets only decode the extradata that
 * format hands them.
 */
package host;

import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A video file (MP4 and the like) as a device's demuxer sees it, read with ffprobe: each stream's
 * MediaFormat (MIME, size, display rotation, frame rate, duration, csd-0/csd-1 from the AVC
 * configuration record; rate and channels for audio) and its packets in file order (track, time,
 * key-frame flag, bytes read from the file, AVC length prefixes turned into start codes as
 * Android's extractor gives them). Null when ffprobe is missing or cannot read the file.
 */
final class HostVideo {
    /**
     * Appended in the order ffprobe lists the streams, so a packet's track number indexes it.
     */
    final List<MediaFormat> formats = new ArrayList<>();
    /**
     * Only packets that have both a time and a file position, kept in the order ffprobe printed
     * them.
     */
    final List<Packet> packets = new ArrayList<>();
    final String path;
    /**
     * These three are set once, from the first video stream; they stay 0 when the file has no
     * video stream.
     */
    long durationUs;
    int width;
    int height;

    static final class Packet {
        int track;
        long timeUs;
        boolean key;
        /**
         * Byte offset of the packet in the file; size is its byte count, both used by read.
         */
        long position;
        int size;
    }

    private HostVideo(String path) {
        this.path = path;
    }

    static HostVideo probe(String path) {
        try {
            // -show_data makes ffprobe print extradata as a hex dump; stderr is discarded, so a
            // failure shows up only as a nonzero exit.
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-of", "json", "-show_data", "-show_entries",
                    "stream=index,codec_type,codec_name,width,height,r_frame_rate,duration,sample_rate,channels,extradata"
                            + ":stream_side_data=rotation:packet=stream_index,pts_time,size,pos,flags", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All output is read before waitFor, so a full pipe cannot keep ffprobe from exiting.
            String json = new String(ffprobe.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (ffprobe.waitFor() != 0) {
                return null;
            }
            Map<?, ?> probe = (Map<?, ?>) Json.read(json);
            List<?> streams = (List<?>) probe.get("streams");
            // A file ffprobe accepts but that has no streams is treated like an unreadable one.
            if (streams == null || streams.isEmpty()) {
                return null;
            }
            HostVideo video = new HostVideo(path);
            for (Object item : streams) {
                video.formats.add(video.format((Map<?, ?>) item));
            }
            // Without a "packets" list the loop throws, and the catch below turns that into null.
            for (Object item : (List<?>) probe.get("packets")) {
                Map<?, ?> p = (Map<?, ?>) item;
                if (p.get("pts_time") == null || p.get("pos") == null) {
                    continue;
                }
                Packet packet = new Packet();
                packet.track = ((Number) p.get("stream_index")).intValue();
                // Seconds to microseconds, e.g. "1.033367" becomes 1033367.
                packet.timeUs = Math.round(Double.parseDouble((String) p.get("pts_time")) * 1_000_000);
                // A flags string beginning with "K" marks a key frame.
                packet.key = String.valueOf(p.get("flags")).startsWith("K");
                packet.position = Long.parseLong((String) p.get("pos"));
                packet.size = Integer.parseInt((String) p.get("size"));
                video.packets.add(packet);
            }
            return video;
        } catch (IOException | org.json.JSONException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private MediaFormat format(Map<?, ?> stream) {
        String codec = String.valueOf(stream.get("codec_name"));
        String type = String.valueOf(stream.get("codec_type"));
        byte[] extradata = hex((String) stream.get("extradata"));
        // Seconds to microseconds; a stream without a duration gets 0.
        long streamUs = stream.get("duration") == null ? 0 : Math.round(Double.parseDouble((String) stream.get("duration")) * 1_000_000);
        MediaFormat format;
        if (type.equals("video")) {
            int w = ((Number) stream.get("width")).intValue();
            int h = ((Number) stream.get("height")).intValue();
            format = MediaFormat.createVideoFormat(codec.equals("h264") ? "video/avc" : codec.equals("hevc") ? "video/hevc" : "video/" + codec, w, h);
            String[] rate = String.valueOf(stream.get("r_frame_rate")).split("/");
            // "30000/1001" gives 29.97, rounded to 30; a zero denominator such as "0/0" sets no
            // frame rate.
            if (rate.length == 2 && Double.parseDouble(rate[1]) > 0) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(Double.parseDouble(rate[0]) / Double.parseDouble(rate[1])));
            }
            int rotation = 0;
            if (stream.get("side_data_list") instanceof List) {
                for (Object side : (List<?>) stream.get("side_data_list")) {
                    if (((Map<?, ?>) side).get("rotation") instanceof Number) {
                        // ffprobe gives the display matrix's counter-clockwise turn; Android the clockwise one.
                        rotation = ((360 - ((Number) ((Map<?, ?>) side).get("rotation")).intValue()) % 360 + 360) % 360;
                    }
                }
            }
            format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            // Displayed size: for a 90 or 270 turn, width and height swap.
            if (width == 0) {
                width = rotation % 180 == 0 ? w : h;
                height = rotation % 180 == 0 ? h : w;
                durationUs = streamUs;
            }
            // An AVC configuration record starts with version 1; any other extradata is passed on
            // unchanged as csd-0.
            if (codec.equals("h264") && extradata.length > 8 && extradata[0] == 1) {
                avcParameterSets(format, extradata);
            } else if (extradata.length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(extradata));
            }
        } else {
            // ffprobe gives sample_rate as a string, hence the parse; aac maps to Android's AAC
            // MIME.
            format = MediaFormat.createAudioFormat(codec.equals("aac") ? "audio/mp4a-latm" : type + "/" + codec,
                    Integer.parseInt(String.valueOf(stream.get("sample_rate"))), ((Number) stream.get("channels")).intValue());
            if (extradata.length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(extradata));
            }
        }
        format.setLong(MediaFormat.KEY_DURATION, streamUs);
        return format;
    }

    /** csd-0 = the SPS, csd-1 = the PPS, each after a start code, from an AVCDecoderConfigurationRecord. */
    private static void avcParameterSets(MediaFormat format, byte[] record) {
        // Byte 5 of the record holds the SPS count in its low five bits; the byte after the SPS
        // entries holds the PPS count.
        int at = 5;
        String[] keys = {"csd-0", "csd-1"};
        for (String key : keys) {
            int count = record[at++] & (key.equals("csd-0") ? 0x1F : 0xFF);
            java.io.ByteArrayOutputStream sets = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < count && at + 2 <= record.length; i++) {
                // Each parameter set has a 16-bit big-endian length before it.
                int length = ((record[at] & 0xFF) << 8) | (record[at + 1] & 0xFF);
                sets.write(new byte[]{0, 0, 0, 1}, 0, 4);
                sets.write(record, at + 2, length);
                at += 2 + length;
            }
            format.setByteBuffer(key, ByteBuffer.wrap(sets.toByteArray()));
        }
    }

    /** A packet's bytes; AVC's 4-byte length prefixes become start codes. */
    byte[] read(Packet packet) throws IOException {
        byte[] bytes = new byte[packet.size];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(packet.position);
            file.readFully(bytes);
        }
        // Only AVC packets are rewritten; every other track's bytes are returned as stored.
        if ("video/avc".equals(formats.get(packet.track).getString(MediaFormat.KEY_MIME))) {
            // Each 4-byte big-endian length is overwritten in place with 00 00 00 01 and the
            // length is skipped, e.g. a prefix of 26 moves the cursor by 30.
            for (int at = 0; at + 4 <= bytes.length; ) {
                int length = ((bytes[at] & 0xFF) << 24) | ((bytes[at + 1] & 0xFF) << 16) | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
                bytes[at] = 0;
                bytes[at + 1] = 0;
                bytes[at + 2] = 0;
                bytes[at + 3] = 1;
                at += 4 + length;
            }
        }
        return bytes;
    }

    /** ffprobe's hex dump ("00000000: 0164 000c ...  text") to bytes. */
    private static byte[] hex(String dump) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (dump != null) {
            for (String line : dump.split("\n")) {
                // Lines without an offset column are skipped.
                int colon = line.indexOf(": ");
                if (colon < 0) {
                    continue;
                }
                // At most 40 characters after the offset cover the eight hex groups and leave out
                // the text column, e.g. "0164 000c" gives 01 64 00 0c.
                String digits = line.substring(colon + 2, Math.min(line.length(), colon + 2 + 40)).replace(" ", "");
                for (int i = 0; i + 2 <= digits.length(); i += 2) {
                    out.write(Integer.parseInt(digits.substring(i, i + 2), 16));
                }
            }
        }
        return out.toByteArray();
    }
}
