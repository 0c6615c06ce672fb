package talmenia

import app.audio.wav.WaveFileHeader
import java.nio.ByteBuffer

/**
 * Writes a RIFF/WAVE file in order: [begin] (RIFF and fmt chunk from the header), any [writeChunk]
 * (such as bext), [writeData] (the data chunk, its bytes handed in through [DecodeStatus]) and
 * [end], which fills in the RIFF and data sizes. An ambisonic file gets a WAVE_FORMAT_EXTENSIBLE fmt
 * chunk with no speaker positions (channel mask 0), as AmbiX files do.
 */
class AudioStatusSource(
    private val header: WaveFileHeader,
    private val isAmbisonic: Boolean,
    channelWriter: ChannelWriter,
) {
    /** Receives the data chunk's bytes as they are made. */
    fun interface DecodeStatus {
        fun onBytes(bytes: ByteArray)
    }

    /** A chunk of known size written between the fmt and data chunks. */
    internal interface ChunkWriter {
        val chunkId: String
        val chunkSize: Int
        suspend fun write(writer: BufferedWriter)
    }

    /** Where the parts written so far put the data. */
    inner class Layout {
        /** The offset of the first sample if the data chunk came next. */
        fun dataOffset(): Int = (writer.position() + 8).toInt()
    }

    private val sink = channelWriter
    private val writer = BufferedWriter(channelWriter, 4096)
    private var riffStart = 0L
    private var dataSizeAt = -1L
    private var dataSize = 0L

    fun layout() = Layout()

    suspend fun begin() {
        riffStart = writer.position()
        writer.writeFourCc(header.riffId)
        writer.writeInt(0)
        writer.writeFourCc(header.waveId)
        writer.writeFourCc(header.fmtId)
        writer.writeInt(if (isAmbisonic) 40 else 16)
        writer.writeShort(if (isAmbisonic) WAVE_FORMAT_EXTENSIBLE else header.audioFormat)
        writer.writeShort(header.channels)
        writer.writeInt(header.sampleRate)
        writer.writeInt(header.byteRate)
        writer.writeShort(header.blockAlign)
        writer.writeShort(header.bitsPerSample)
        if (isAmbisonic) {
            writer.writeShort(22)
            writer.writeShort(header.bitsPerSample)
            writer.writeInt(0)
            // The sub-format GUID: the format tag, then the fixed tail 0000-0010-8000-00AA00389B71.
            writer.writeInt(header.audioFormat.toInt())
            writer.writeShort(0)
            writer.writeShort(0x10)
            writer.write(GUID_TAIL, 0, GUID_TAIL.size)
        }
    }

    internal suspend fun writeChunk(chunk: ChunkWriter) {
        writer.writeFourCc(chunk.chunkId)
        writer.writeInt(chunk.chunkSize)
        chunk.write(writer)
        if (chunk.chunkSize % 2 != 0) writer.write(ByteArray(1), 0, 1)
    }

    /** Writes the data chunk from what [block] hands on; returns what [block] returns. */
    suspend fun writeData(block: (DecodeStatus) -> Boolean): Boolean {
        writer.writeFourCc(header.dataId)
        dataSizeAt = writer.position()
        writer.writeInt(0)
        writer.flush()
        return block(DecodeStatus { bytes ->
            sink.write(ByteBuffer.wrap(bytes))
            dataSize += bytes.size
        })
    }

    /** Pads the data to an even length and writes the RIFF and data sizes. */
    suspend fun end() {
        if (dataSize % 2 != 0L) writer.write(ByteArray(1), 0, 1)
        writer.flush()
        writer.writeIntAt(riffStart + 4, (writer.position() - riffStart - 8).toInt())
        if (dataSizeAt >= 0) writer.writeIntAt(dataSizeAt, dataSize.toInt())
    }

    private companion object {
        const val WAVE_FORMAT_EXTENSIBLE: Short = -2
        val GUID_TAIL = byteArrayOf(0x80.toByte(), 0, 0, 0xAA.toByte(), 0, 0x38, 0x9B.toByte(), 0x71)
    }
}
