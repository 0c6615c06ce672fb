/*
 * Routes two Flutter channel calls: one changes the length of a WAV file's audio, the other
 * converts a file to WAV. For adjustAudioLength, the handler reads the path and a millisecond
 * difference, launches a coroutine on the injected scope and awaits the adjuster, answering
 * success(null) or an error code. For convertToWav, it gives both paths and the shared progress
 * listener to a new AudioConverter and answers with its success flag. Missing arguments give
 * INVALID_ARGUMENT, and unknown names give METHOD_NOT_IMPLEMENTED.
 */
package app.audio

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.audio.wav.AudioConverter
import app.audio.wav.ProgressListener
import app.audio.wav.WavFileAdjuster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

class AudioLengthHandler(
    private val coroutineScope: CoroutineScope,
    private val audioLengthAdjuster: WavFileAdjuster,
    private val progressCallback: ProgressListener,
) : BaseHandler() {

    init {
        supportedMethods = arrayOf(
            "adjustAudioLength",
            "convertToWav",
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        when (method) {
            "adjustAudioLength" -> {
                // hasArgument only checks that the key exists, so a key mapped to null still
                // passes; the !! below then throws, and the generic catch reports it as
                // LOGIC_ERROR.
                if (call.hasArgument("path") && call.hasArgument("timeInMs")) {
                    coroutineScope.launch {
                        try {
                            val path: String = call.argument("path")!!
                            val pathFile = File(path)
                            // Reading the value as Number accepts whichever integer type the
                            // channel delivers, and toInt cuts a wider value down to 32 bits.
                            val timeInMs: Int = call.argument<Number>("timeInMs")!!.toInt()
                            audioLengthAdjuster.adjustAudioLengthAsync(pathFile, timeInMs)
                            // The reply is sent only after the suspending adjustment returns, so
                            // the Dart caller waits for the whole rewrite.
                            result.success(null)
                        } catch (e: IOException) {
                            result.error("IO_ERROR", e.message, null)
                        } catch (e: Exception) {
                            result.error("LOGIC_ERROR", "Unknown exception has been caught", e)
                        }
                    }
                } else {
                    result.error(
                        "INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument(method), null
                    )
                }
            }

            "convertToWav" -> {
                if (call.hasArgument("inputFilePath") && call.hasArgument("outputFilePath")) {
                    // Both values stay nullable here and are passed to the converter unchecked.
                    val inputFilePath: String? = call.argument("inputFilePath")
                    val outputFilePath: String? = call.argument("outputFilePath")
                    val converter = AudioConverter()
                    // The reply comes from the converter's completion callback, not from this call
                    // returning.
                    converter.startConversion(inputFilePath, outputFilePath, progressCallback) { success ->
                        result.success(success)
                    }
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        ErrorMessages.formatInvalidArgument(method),
                        null
                    )
                }
            }

            else -> {
                result.error(
                    "METHOD_NOT_IMPLEMENTED",
                    "AudioHandler didn't handle the $method method",
                    null
                )
            }
        }
    }
}
