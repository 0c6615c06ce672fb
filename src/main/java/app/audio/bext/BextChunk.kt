/*
 * Writes a broadcast-wave "bext" chunk by emitting its fields in a fixed positional order to a
 * BufferedWriter. The nested writer reuses one char buffer and one strict US-ASCII encoder to fill
 * each string field's fixed-width slot, padding it with zeros. Oversized or non-ASCII text raises
 * BwfDataException.
 */
package app.audio.bext

import talmenia.AudioStatusSource.ChunkWriter
import talmenia.BufferedWriter
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal class BextChunk(
    private val metadata: BextChunk2,
    private val offset: Int,
) : ChunkWriter {
    override val chunkId: String = "bext"
    override val chunkSize: Int
        get() = BextField.chunkSize()

    class AsciiFieldWriter(
        private val writer: BufferedWriter,
        capacity: Int,
    ) {
        // REPORT makes unencodable characters surface as an error result instead of being silently
        // replaced.
        private val encoder =
            StandardCharsets.US_ASCII
                .newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)

        // Reusable buffer to avoid per-call allocation
        private val buffer = CharBuffer.allocate(capacity)

        // Encodes the buffered string into the field's fixed-size slot
        private fun encodeInto(
            field: BextField,
            outBuffer: ByteBuffer,
        ) {
            encoder.reset()
            val result = encoder.encode(buffer, outBuffer, true)
            if (result.isError) throw BwfDataException("${field.name} contains non-ASCII characters")
            // Overflow can come from encode or from the final flush, so both are checked.
            if (result.isOverflow || encoder.flush(outBuffer).isOverflow) {
                throw BwfDataException("${field.name} must be ${field.maxLength()} bytes or less")
            }
            // Zero fill any unused space in the outBuffer
            while (outBuffer.hasRemaining()) outBuffer.put(0)
        }

        suspend fun writeField(
            s: String,
            field: BextField,
        ) {
            // This rejects overlong strings by character count before anything is put into the
            // shared buffer.
            if (s.length > field.maxLength()) {
                throw BwfDataException("${field.name} must be ${field.maxLength()} bytes or less (${s.length} characters)")
            }
            // Clear, put and flip leave the buffer readable from zero up to the string's length;
            // without the flip the encoder would see no input.
            buffer.clear()
            buffer.put(s)
            buffer.flip()
            // The slot handed to the lambda is sized to the field's maximum length.
            writer.writeChunk(field.maxLength()) { outBuffer ->
                encodeInto(field, outBuffer)
            }
        }
    }

    override suspend fun write(writer: BufferedWriter) {
        val asciiWriter =
            AsciiFieldWriter(
                writer,
                BextField.stringCapacity(),
            )
        // Fields are written back to back with no tags, so this order fixes the byte layout.
        asciiWriter.writeField(metadata.description, BextField.DESCRIPTION)
        asciiWriter.writeField(metadata.originator, BextField.ORIGINATOR)
        asciiWriter.writeField(metadata.originatorReference, BextField.ORIGINATOR_REFERENCE)
        val (originationDate, originationTime) = metadata.toTimeReference()
        asciiWriter.writeField(originationDate, BextField.ORIGINATION_DATE)
        asciiWriter.writeField(originationTime, BextField.ORIGINATION_TIME)
        writer.writeLong(metadata.samplesSinceMidnight(offset))
        writer.writeShort(0)
        // An empty string encodes nothing, so the zero-fill loop fills the whole reserved slot.
        asciiWriter.writeField("", BextField.RESERVED)
        asciiWriter.writeField(metadata.codingHistory, BextField.CODING_HISTORY)
    }
}
