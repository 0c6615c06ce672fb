package talmenia

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.math.min

/**
 * Allows you to write ints, longs, shorts, FourCCs and raw bytes through a buffer.
 */
@Suppress("Duplicates")
internal class BufferedWriter(private val sink: ChannelWriter, bufferSize: Int) {

    /**
     * The buffer that data is collected in before it is written to the sink.
     */
    private val byteBuffer: ByteBuffer =
        ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Used to encode FourCCs.
     */
    private val encoder = Charsets.US_ASCII.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)

    /**
     * Used to encode FourCCs.
     */
    private val charBuffer = CharBuffer.allocate(4)

    /**
     * Returns the current position in the channel we're writing to, including
     * the bytes still held in the buffer.
     */
    fun position(): Long = sink.position() + byteBuffer.position()

    /**
     * Makes sure the buffer has room for the given number of bytes, writing
     * its content to the sink if needed.
     */
    suspend fun require(size: Int) {
        // A value larger than the whole buffer could never fit, even after draining it.
        if (byteBuffer.capacity() < size) {
            throw IllegalStateException("The bufferSize is too small ($size bytes required)")
        }
        if (byteBuffer.remaining() >= size) {
            return
        }
        byteBuffer.flip()
        sink.write(byteBuffer)
        byteBuffer.clear()
    }

    suspend fun flush() {
        byteBuffer.flip()
        // Empty buffer: clear() undoes the flip without a sink write.
        if (!byteBuffer.hasRemaining()) {
            // Nothing to write
            byteBuffer.clear()
            return
        }
        sink.write(byteBuffer)
        byteBuffer.clear()
    }

    /**
     * Flushes the buffer, then writes an int directly to the output at the
     * given position.
     */
    suspend fun writeIntAt(position: Long, int: Int) {
        // The buffer must be empty so the int occupies bytes 0 to 3 and only those bytes go to the
        // absolute position. This also sends earlier buffered bytes to the sink first.
        flush()
        byteBuffer.putInt(int)
        byteBuffer.flip()
        sink.write(position, byteBuffer)
        byteBuffer.clear()
    }

    suspend fun write(bytes: ByteArray, off: Int, length: Int) {
        if (off < 0) {
            throw IllegalArgumentException("The offset must be >= 0 but: $off")
        }
        if (length < 0) {
            throw IllegalArgumentException("The length must be >= 0 but: $length")
        }
        if (off > bytes.size) {
            throw ArrayIndexOutOfBoundsException("The offset ($off) must be less than the array size (${bytes.size})")
        }
        // A zero length returns before the end check, so an offset equal to the size is accepted.
        if (length == 0) {
            return
        }
        if (off + length > bytes.size) {
            throw ArrayIndexOutOfBoundsException("The offset ($off) + length ($length) must be less than the array size (${bytes.size})")
        }
        // This fills whatever room is left, then drains and refills. For example, with 3 bytes
        // free, capacity 8 and length 10, it puts 3 bytes, writes, then puts 7.
        var totalBytesWritten = min(length, byteBuffer.remaining())
        byteBuffer.put(bytes, off, totalBytesWritten)
        while (totalBytesWritten < length) {
            byteBuffer.flip()
            sink.write(byteBuffer)
            byteBuffer.clear()
            val bytesWritten = min(length - totalBytesWritten, byteBuffer.remaining())
            byteBuffer.put(bytes, off + totalBytesWritten, bytesWritten)
            totalBytesWritten += bytesWritten
        }
    }

    /**
     * Writes a known chunk of the specified size into the buffer that can be set
     * in the given lambda function.
     */
    suspend fun writeChunk(size: Int, block: (ByteBuffer) -> Unit) {
        require(size)
        // Limit the buffer to the desired size
        val position = byteBuffer.position() + size
        val limit = byteBuffer.limit()
        byteBuffer.limit(position)
        try {
            block(byteBuffer)
        } finally {
            // Restore the limit
            byteBuffer.limit(limit)
        }
    }

    suspend fun writeFourCc(fourCc: String) {
        if (fourCc.length != 4) {
            throw IllegalArgumentException("A FourCC must be 4 characters long")
        }
        require(4)
        charBuffer.clear()
        charBuffer.put(fourCc)
        charBuffer.flip()
        // Limit the buffer to the four FourCC bytes
        val position = byteBuffer.position() + 4
        val limit = byteBuffer.limit()
        byteBuffer.limit(position)
        try {
            // The encoder is reused across calls, so its state must be reset each time.
            encoder.reset()
            val encodeResult = encoder.encode(charBuffer, byteBuffer, true)
            if (encodeResult.isError ||
                encodeResult.isOverflow ||
                encoder.flush(byteBuffer).isOverflow
            ) {
                throw IllegalArgumentException(
                    "The FourCC contains non-ASCII characters"
                )
            }
        } finally {
            // Restore the limit
            byteBuffer.limit(limit)
        }
    }

    suspend fun writeInt(int: Int) {
        require(4)
        byteBuffer.putInt(int)
    }

    suspend fun writeLong(long: Long) {
        require(8)
        byteBuffer.putLong(long)
    }

    suspend fun writeShort(short: Short) {
        require(2)
        byteBuffer.putShort(short)
    }

}
