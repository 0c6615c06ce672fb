package app.audio3;

import java.nio.ByteBuffer;

/**
 * Utility to flip the sign of two of the four float channels of each frame.
 */
public final class AmbisonicFlip {
    public static final AmbisonicFlip INSTANCE = new AmbisonicFlip();

    /**
     * Negates the second and fourth channels. Input is a 4-channel float buffer (16 bytes per frame).
     */
    public static void negateChannels(ByteBuffer buffer) {
        // A trailing partial frame is left untouched. The absolute get and put leave the buffer
        // position unchanged.
        int frameCount = buffer.remaining() / 16;
        int offset = buffer.position();
        for (int i = 0; i < frameCount; i++) {
            int base = offset + i * 16;
            // Byte offset 12 is the fourth float of the frame, and offset 4 is the second.
            int wOffset = base + 12;
            int yOffset = base + 4;
            float value = buffer.getFloat(wOffset);
            buffer.putFloat(wOffset, -value);
            value = -buffer.getFloat(yOffset);
            buffer.putFloat(yOffset, value);
        }
    }
}
