/*
 * Lengthens or shortens the audio data of a WAV file by a signed number of milliseconds and
 * rewrites the file in place. adjustAudioLengthAsync ignores a zero difference and runs the
 * blocking work on the IO dispatcher. adjustAudioLength reads the header and turns the difference
 * into a frame-aligned byte count. It caps the new size at the maximum duration, then writes the
 * header and data to a temporary file in the supplied directory and moves that file over the
 * original. A positive difference writes extra bytes before the old audio, and a negative one
 * drops bytes from its start.
 */
package app.audio.wav

import app.pitch.SpatialLog
import app.pitch.TimeConstants
import app.pitch.ChannelUtilsKt.transferRegion
import app.pitch.ChannelUtilsKt.writeBufferedBytes
import app.pitch.ChannelUtilsKt.writeFully
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit

class WavFileAdjuster @JvmOverloads constructor(
    private val temporaryDirectoryProvider: () -> Path,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    suspend fun adjustAudioLengthAsync(file: File, diffMs: Int) {
        if (diffMs == 0) {
            return
        }

        withContext(ioDispatcher) {
            adjustAudioLength(file, diffMs)
        }
    }

    private fun adjustAudioLength(file: File, diffMs: Int) {
        try {
            val wavFile = WaveFileHeader.readFromFile(file)
            val byteRate = wavFile.getByteRate().toLong()
            // Masking treats the 32-bit header field as unsigned, so sizes above Int.MAX_VALUE do
            // not turn negative.
            var dataSize = wavFile.getDataSize().toLong() and 0xffffffffL
            // Bytes equal diffMs times byteRate divided by 1000, truncated toward zero to whole
            // frames, so 500 ms at 88200 B/s gives 44100 and 7 ms gives 616. A negative diffMs
            // gives a negative count.
            val diffBytes = TimeUnit.MILLISECONDS.toSeconds(diffMs * byteRate)
                .let { it - it % wavFile.getBlockAlign() }
            SpatialLog.debug(TAG, "diffMs=$diffMs ($diffBytes bytes)")
            dataSize = dataSize + diffBytes
            // With offset 0, only the data's own duration counts against the limit.
            dataSize = clampDataSize(dataSize, offset = 0L, byteRate)
            // toInt narrows the size back to the 32-bit header field.
            wavFile.setDataSizeWithPadding(dataSize.toInt())

            // Write the adjusted audio to a temporary file first, then replace the original file.
            val tempOutFile = Files.createTempFile(
                temporaryDirectoryProvider(),
                "adjustAudioLength",
                ".wav"
            )

            // The finally block deletes the temporary file when the move is skipped or fails.
            // After a successful move, that path no longer exists and the delete does nothing.
            try {
                // WRITE alone is enough because createTempFile has already created the file.
                FileChannel.open(tempOutFile, StandardOpenOption.WRITE).use { outChannel ->
                    val headerBytes = wavFile.toBytes()
                    val headerBuf = ByteBuffer.wrap(headerBytes)
                    writeFully(outChannel, headerBuf)
                    if (diffBytes >= 0) {
                        // Increase data size
                        val silentDataSize = diffBytes
                        SpatialLog.debug(TAG, "newDataSize=$dataSize, silentDataSize=$silentDataSize")
                        // If clamping trimmed the new size, this old portion shrinks while the
                        // silence stays whole. For example, old 100000 plus 44100 gives 144100; if
                        // the clamp cuts that to 130000, only 85900 old bytes are copied, so the
                        // end of the old audio is lost.
                        val oldDataSize = dataSize - silentDataSize
                        // Write the silent data
                        writeBufferedBytes(outChannel, silentDataSize, 4096)
                        // Copy the old audio
                        FileChannel.open(file.toPath(), StandardOpenOption.READ).use { inChannel ->
                            transferRegion(
                                inChannel,
                                wavFile.getDataOffset(),
                                oldDataSize,
                                outChannel
                            )
                        }
                        SpatialLog.debug(TAG, "Write $silentDataSize bytes silent data to file: $file")
                    } else if (dataSize >= 0) {
                        // Decrease data size: skip the start of the old audio
                        val oldDataStart2 = wavFile.getDataOffset() - diffBytes
                        // dataSize already equals the old size plus the negative diffBytes, so
                        // copying this many bytes reaches the old end unless clamping cut it
                        // shorter.
                        val newDataSize2 = dataSize
                        SpatialLog.debug(TAG, "newDataSize=$newDataSize2, dataStart=$oldDataStart2")
                        // Copy the old audio
                        FileChannel.open(file.toPath(), StandardOpenOption.READ).use { inChannel ->
                            transferRegion(
                                inChannel,
                                oldDataStart2,
                                newDataSize2,
                                outChannel
                            )
                        }
                    } else {
                        SpatialLog.warn(TAG, "The data size is too short ($dataSize). Skipped.")
                        // Because use is inline, this returns from adjustAudioLength itself. The
                        // move is skipped, the finally block deletes the temporary file, and the
                        // original file stays untouched.
                        return
                    }
                }

                // Replace original file with updated content
                Files.move(
                    tempOutFile,
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                Files.deleteIfExists(tempOutFile)
            }
        } catch (e: IOException) {
            // Failures are only logged, so adjustAudioLengthAsync completes normally even when the
            // file was not changed.
            SpatialLog.error(TAG, "Data adjustment failed", e)
        }
    }

    // Trims the data size so that offset plus its duration stays within the maximum duration.
    private fun clampDataSize(dataSize: Long, offset: Long, byteRate: Long): Long {
        // For example, 882000 bytes at 88200 B/s gives 10000 ms.
        val oldMillis = (dataSize * TimeUnit.SECONDS.toMillis(1)) / byteRate
        val diffMillis = offset + oldMillis - TimeConstants.MAX_DURATION_MILLIS
        return if (diffMillis > 0) {
            // Converts the excess milliseconds back to bytes, truncated. At 88200 B/s, 500 ms over
            // the limit removes 44100 bytes.
            val diffBytes = (diffMillis * byteRate) / TimeUnit.SECONDS.toMillis(1)
            dataSize - diffBytes
        } else {
            dataSize
        }
    }

    companion object {
        private val TAG = WavFileAdjuster::class.java.simpleName
    }
}
