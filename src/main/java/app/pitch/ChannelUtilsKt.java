/*
 * Helpers for NIO channels that loop until the requested amount has been written or transferred,
 * since one write or transferTo call may move fewer bytes than asked. The writeFully variants
 * rethrow IOException through sneakyThrow, so callers need no throws clause but still receive the
 * original exception.
 */
package app.pitch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public abstract class ChannelUtilsKt {
    /**
     * Writes j zero bytes to the channel in chunks of at most i bytes. It reuses one heap buffer,
     * which ByteBuffer.allocate fills with zeros and which is never modified.
     */
    public static final void writeBufferedBytes(WritableByteChannel writableByteChannel, long j, int i) throws IOException {
        ByteBuffer allocate = ByteBuffer.allocate((int) Math.min(j, i));
        while (j > 0) {
            allocate.clear();
            // Shrinks the last chunk. With j=10000 and i=4096, and every write complete, the
            // writes are 4096, 4096 and then 1808 bytes.
            if (j < allocate.remaining()) {
                allocate.limit((int) j);
            }
            j -= writableByteChannel.write(allocate);
        }
    }

    public static /* synthetic */ void writeBufferedBytes$default(WritableByteChannel writableByteChannel, long j, int i, int i2, Object obj) throws IOException {
        // Bit 2 of i2 marks the chunk size as omitted, and 4096 is then used. obj is ignored.
        if ((i2 & 2) != 0) {
            i = 4096;
        }
        writeBufferedBytes(writableByteChannel, j, i);
    }

    public static final void transferRegion(FileChannel fileChannel, long position, long length, WritableByteChannel target) throws IOException {
        long pos = 0;
        // pos counts the bytes moved so far, relative to position. transferTo reads at an absolute
        // offset and leaves the source channel's own position unchanged.
        while (pos < length) {
            pos += fileChannel.transferTo(position + pos, length - pos, target);
        }
    }

    public static final void writeFully(WritableByteChannel writableByteChannel, ByteBuffer byteBuffer) {
        try {
            while (byteBuffer.hasRemaining()) {
                writableByteChannel.write(byteBuffer);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static final void writeFullyAt(FileChannel fileChannel, ByteBuffer byteBuffer, long j) {
        try {
            long j2 = 0;
            while (byteBuffer.hasRemaining()) {
                // The positional write leaves the channel position untouched, so j2 moves the file
                // offset past each partial write and the rest of the buffer lands right after it.
                j2 += fileChannel.write(byteBuffer, j + j2);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
