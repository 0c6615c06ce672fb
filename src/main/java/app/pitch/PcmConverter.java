/*
 * Converts raw PCM byte arrays between sample encodings through a normalized float, with helpers
 * for little-endian integer reads and clamped 16- and 24-bit values. convertPcm reads each source
 * sample in the caller's byte order, scales it to about -1..1 times amplitudeRatio, and passes it
 * to writeSample, which rounds, clamps and stores it in the target encoding low byte first.
 */
package app.pitch;

import app.audio.format.PcmEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class PcmConverter {

    /**
     * Assembles b[0..3] little-endian; the high bit of b[3] becomes the sign, and only the first
     * four bytes are read.
     */
    public static int  readInt32( byte[] b) {
        return (b[0] & 0xFF)
                | ((b[1] & 0xFF) << 8)
                | ((b[2] & 0xFF) << 16)
                | ((b[3] & 0xFF) << 24);
    }

    /**
     * Places the three bytes in the top 24 bits and lets the arithmetic shift copy the sign down:
     * {0xFF,0xFF,0xFF} gives 0xFFFFFF00 and then -1, and {0x00,0x00,0x80} gives -8388608.
     */
    public static int readInt24( byte[] b) {
        int val = ((b[0] & 0xFF) << 8)
                | ((b[1] & 0xFF) << 16)
                | ((b[2] & 0xFF) << 24);

        // now shift right by 8 to keep correct 24-bit range
        return val >> 8;
    }

    public static short readInt16( byte[] b) {
        return (short) ((b[0] & 0xFF)
                | ((b[1] & 0xFF) << 8));
    }

    public static String bytesToString( byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    public static byte[] convertPcm(
            byte[] input,
            PcmEncoding sourceBit,
            PcmEncoding targetBit,
            float amplitudeRatio,
            ByteOrder byteOrder) {

        //  Wrap source buffer
        ByteBuffer inBuf = ByteBuffer.wrap(input).order(byteOrder);

        // ---------- Allocate output ----------
        float ratio = 1.0f * targetBit.getBitDepth() / sourceBit.getBitDepth();
        // Drops a trailing partial sample, e.g. 7 input bytes with 2-byte samples leave 6.
        int wholeLength = input.length - input.length % (sourceBit.getBitDepth() / 8);
        ByteBuffer outBuf = ByteBuffer.allocate((int) (wholeLength * ratio)).order(byteOrder);

        int readStep  = sourceBit.getBitDepth() / 8;
        int samples   = input.length / readStep;

        // ---------- Prepare output array ----------
        byte[] output = allocateSamples(targetBit, samples);

        // ---------- Process all samples in one loop ----------
        switch (sourceBit) {
            case PCM_8:
                for (int i = 0; i < samples; i++) {
                    // 8-bit input is unsigned with 128 as silence: byte 0 maps to -1.0 and 255 to
                    // 127/128 before amplitudeRatio.
                    int s = (inBuf.get() & 0xFF) - 128;
                    writeSample(output, targetBit, (s * amplitudeRatio) / 128f, i);
                }
                break;

            case PCM_16:
                for (int i = 0; i < samples; i++) {
                    short s = inBuf.getShort();
                    writeSample(output, targetBit, (s * amplitudeRatio) / 32768f, i);
                }
                break;

            case PCM_24:
                for (int i = 0; i < samples; i++) {
                    byte[] tmp = new byte[3];
                    // The three bytes are decoded by readInt24, which always takes the low byte
                    // first whatever byteOrder is.
                    inBuf.get(tmp);
                    int s = readInt24(tmp);
                    writeSample(output, targetBit, (s * amplitudeRatio) / (float) (1 << 23), i);
                }
                break;

            case PCM_32:
                for (int i = 0; i < samples; i++) {
                    int s = inBuf.getInt();
                    writeSample(output, targetBit, (s * amplitudeRatio) / 2_147_483_648f, i);
                }
                break;

            case PCM_FLOAT:
                for (int i = 0; i < samples; i++) {
                    float s = inBuf.getFloat();
                    // Float input is taken as already normalized, so only amplitudeRatio scales
                    // it; values beyond ±1 are clamped only when the target is 16 or 24 bits.
                    writeSample(output, targetBit, s * amplitudeRatio, i);
                }
                break;

            default:
                throw new IllegalArgumentException("unsupported source bit :" + sourceBit);
        }

        // ---------- Write data into output buffer ----------
        outBuf.put(output);

        return outBuf.array();
    }

    public static int toPcm24(float v) {

        // Scales by 2^23, rounds, then clamps: 0.5 gives 4194304, while 1.0 gives 8388608 and is
        // clamped to 8388607.
        return clampInt24(Math.round(v * 8_388_608.0f)  );
    }
    public static short toPcm16(float v) {
        // Same scheme for 16 bits: 1.0 rounds to 32768 and clamps to 32767, while -1.0 stays
        // -32768.
        return clampInt16(Math.round(v * 32_768.0f));
    }


    public static int getInt24(ByteBuffer buffer, int index) {

        // Uses absolute gets, so the buffer's position is left unchanged; index must leave three
        // bytes before limit.
        if (index < 0 || index + 3 > buffer.limit()) {
            throw new IllegalArgumentException(
                    "getInt24: index out of bounds — index=" + index + " limit=" + buffer.limit()
            );
        }
        // 1. Grab 3 bytes
        byte[] b = new byte[3];
        for (int i = 0; i < 3; i++) {
            b[i] = buffer.get(index + i);
        }
        // 2. Convert to little-endian signed 24-bit int
        return  readInt24(b)  ;
    }

    /**
     * Low byte first, the inverse of readInt24 for values in the 24-bit range; bits above 24 are
     * dropped.
     */
    public static byte[] int24ToBytes(int value) {
        return new byte[] {
                (byte) (value),
                (byte) (value >> 8),
                (byte) (value >> 16)
        };
    }

    public static int clampInt24(int value) {
        final int MAX = 8_388_607;   // 2^23 - 1
        final int MIN = -8_388_608;  // -2^23

        if (value > MAX) return MAX;
        if (value < MIN) return MIN;
        return value;
    }

    public static short clampInt16(int value) {
        if (value > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (value < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) value;
    }

    /**
     * Sizes the array at 2, 3 or 4 bytes per sample; any other encoding gets an empty array, and
     * writeSample rejects that encoding.
     */
    public static byte[] allocateSamples(PcmEncoding targetBit, int samples) {
        switch (targetBit) {
            case PCM_16: return new byte[samples * 2];
            case PCM_24: return new byte[samples * 3];
            case PCM_FLOAT: return new byte[samples * 4];
            default: return new byte[0];
        }
    }

    public static void writeSample(byte[] out, PcmEncoding targetBit, float value, int index) {
        switch (targetBit) {
            case PCM_16:
                short s16 = toPcm16(value);
                out[index * 2]     = (byte) s16;
                out[index * 2 + 1] = (byte) (s16 >> 8);
                break;

            case PCM_24:
                int s24 = toPcm24(value);
                out[index * 3]     = (byte) s24;
                out[index * 3 + 1] = (byte) (s24 >> 8);
                out[index * 3 + 2] = (byte) (s24 >> 16);
                break;

            case PCM_FLOAT:
                // Stores the float's IEEE 754 bit pattern unchanged and unclamped, low byte first.
                int bits = Float.floatToRawIntBits(value);
                out[index * 4]     = (byte) bits;
                out[index * 4 + 1] = (byte) (bits >> 8);
                out[index * 4 + 2] = (byte) (bits >> 16);
                out[index * 4 + 3] = (byte) (bits >> 24);
                break;

            default:
                throw new IllegalArgumentException("unsupported target bit :" + targetBit);
        }
    }

}
