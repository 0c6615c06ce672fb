package talmenia

import app.pitch.ChannelUtilsKt
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * The sink of [BufferedWriter]: writes whole buffers to a file channel, at its position or at an
 * absolute one.
 */
class ChannelWriter(private val channel: FileChannel) {

    fun position(): Long = channel.position()

    fun write(buffer: ByteBuffer) = ChannelUtilsKt.writeFully(channel, buffer)

    fun write(position: Long, buffer: ByteBuffer) = ChannelUtilsKt.writeFullyAt(channel, buffer, position)
}
