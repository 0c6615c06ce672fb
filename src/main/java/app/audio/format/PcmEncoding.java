/*
 * Maps PCM sample formats to an integer encoding value and a bit depth. fromValue turns a stored
 * value back into its constant.
 */
package app.audio.format;

public enum PcmEncoding {
    PCM_8(3, 8),
    PCM_16(2, 16),
    PCM_24(0x20000000, 24),
    PCM_32(0x30000000, 32),
    /**
     * Has the same 32-bit depth as PCM_32, so bitDepth cannot tell float samples from integer
     * ones.
     */
    PCM_FLOAT(4, 32);

    public static PcmEncoding[] getAll() {
        return new PcmEncoding[]{PCM_8, PCM_16, PCM_24, PCM_32, PCM_FLOAT};
    }

    /**
     * Also accepts -1 and returns PCM_16 for it, the same as for 2. Any value not listed, such as
     * 5, throws IllegalArgumentException.
     */
    public static PcmEncoding fromValue(int encodingValue) {
        switch (encodingValue) {
            case -1:
            case 2:
                return PCM_16;
            case 3:
                return PCM_8;
            case 4:
                return PCM_FLOAT;
            case 0x20000000:
                return PCM_24;
            case 0x30000000:
                return PCM_32;
            default:
                throw new IllegalArgumentException("Unsupported PcmEncoding:" + encodingValue);
        }
    }

    public final int encodingValue;
    public final int bitDepth;

    PcmEncoding(int encodingValue, int bitDepth) {
        this.encodingValue = encodingValue;
        this.bitDepth = bitDepth;
    }

    public int getBitDepth() {
        return bitDepth;
    }
}
