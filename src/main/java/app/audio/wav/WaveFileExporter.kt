@file:JvmName("WaveFileExporter")

package app.audio.wav

import app.audio.bext.BextChunk
import app.audio.bext.BextChunk2
import talmenia.AudioStatusSource
import kotlinx.coroutines.runBlocking

/**
 * Write a WAV file with BWF (Broadcast Wave Format) metadata.
 *
 * @param bwfMetadata BWF metadata to include in the file
 * @param dataWriter Writes the audio data; returns false if writing failed
 */
fun AudioStatusSource.writeWavFile(
    bwfMetadata: BextChunk2,
    dataWriter: EventFilter
): Boolean = runBlocking {
    begin()

    // The bext chunk records where the audio data will start in the layout.
    val chunk = BextChunk(bwfMetadata, layout().dataOffset())
    writeChunk(chunk)

    // On failure this returns false before end(), so the file is never finished.
    if (!writeData(dataWriter::test)) {
        return@runBlocking false
    }

    end()

    true
}
