package com.draratro.spatialsound.renderer

import androidx.annotation.Keep
import java.lang.ref.Cleaner
import java.nio.FloatBuffer

@Suppress("ALL")
@Keep
class Renderer {
    /**
     * Stays 0 until nativeInit stores the handle.
     */
    private var nativeContext: Long = 0
    companion object {
        private val cleaner = Cleaner.create()
        @JvmStatic
        private external fun rendererCreate(): Long

        @JvmStatic
        private external fun rendererConfigure(nativeContext: Long, layout: Int, maxSample: Int): Int

        @JvmStatic
        private external fun rendererProcess(nativeContext: Long, info: Array<ObjectData>, output: FloatBuffer, process_index: Int): Int

        @JvmStatic
        private external fun rendererRelease(nativeContext: Long): Int

        @JvmStatic
        private external fun rendererGetVersion(): String?

        const val MAX_OBJECT_COUNT = 24;
        /**
         * ERROR_NUMBER_OF_SAMPLES is also returned when the output buffer is too small.
         */
        const val SUCCESS = 0;
        const val ERROR_NOT_CONFIGURED = 1;
        const val ERROR_NUMBER_OF_OBJECT = 2;
        const val ERROR_NUMBER_OF_SAMPLES = 3;
        const val ERROR_UNKNOWN = 99;
    }

    /**
     * speakerLayoutId is the value sent to the native side; channelCount sets the output size.
     */
    enum class SpeakerLayout(val speakerLayoutId: Int, val channelCount: Int) {
        STEREO(0, 2),
        FIVE_POINT_ONE(1, 6),
        SEVEN_POINT_ONE_POINT_FOUR(130, 12),
        THIRTEEN(133, 13);
    }

    data class Coordinate(
        val azimuth: Float,
        val elevation: Float,
        val radius: Float
    )
    data class ObjectMeta (
        val objectId: Int,
        val position: Coordinate
    )
    data class ObjectData (
        val metaData: ObjectMeta,
        val inputPcm: FloatBuffer,
    )

    /**
     * Captures only the handle, so the renderer itself can still become unreachable and be
     * cleaned.
     */
    private class CleanupAction(private val contextHandle: Long) : Runnable {
        override fun run() {
            rendererRelease(contextHandle)
        }
    }
    private fun nativeInit(): Unit {
        // Must run before rendererCreate. Loading the library again on later constructions has no
        // effect.
        System.loadLibrary("renderer_jni")
        nativeContext = rendererCreate()
        cleaner.register(this, CleanupAction(nativeContext))
    }
    init { nativeInit() }

    /**
     * Null until a configure call succeeds; a failed reconfigure keeps the previous layout.
     */
    private var speakerLayout: SpeakerLayout? = null
    /**
     * Configures the renderer.
     *
     * Requires a speaker layout (see [SpeakerLayout]) and a frame size.
     *
     * @param speakerLayout A [SpeakerLayout] enum value.
     * @param frameSize The number of samples per frame.
     * @return [SUCCESS] on success, otherwise an error code.
     */
    fun configure(speakerLayout: SpeakerLayout, frameSize: Int): Int {
        val returnCode = rendererConfigure(nativeContext, speakerLayout.speakerLayoutId, frameSize)
        if (returnCode == SUCCESS) {
            this.speakerLayout = speakerLayout
        }
        return returnCode
    }

    /**
     * Retrieves the version of the native renderer library.
     *
     * @return The version string of the library.
     */
    fun getVersion() : String?{
        return rendererGetVersion()
    }

    /**
     * Renders the given audio objects into the output buffer.
     *
     * @param [objectData] an ObjectData array with 1 to [MAX_OBJECT_COUNT] entries; each input buffer must hold exactly [numOfSamples] remaining samples.
     * @param [output] must have at least [SpeakerLayout.channelCount] * [numOfSamples] remaining floats; on success it is flipped for reading.
     * @param [numOfSamples] specifies the number of audio samples to process per channel.
     * @return [SUCCESS] on success, otherwise an error code.
     */
    fun process(objectData: Array<ObjectData>, output: FloatBuffer, numOfSamples: Int): Int {
        // Checks run in order: object count, sample count, per-object input length, configuration,
        // output room.
        if (objectData.isEmpty() || objectData.size > MAX_OBJECT_COUNT) {
            return ERROR_NUMBER_OF_OBJECT
        }

        if (numOfSamples <= 0) {
            return ERROR_NUMBER_OF_SAMPLES
        }

        objectData.forEach {
            if (it.inputPcm.remaining() != numOfSamples) {
                return ERROR_NUMBER_OF_SAMPLES
            }
        }

        if (speakerLayout != null) {
            // For example, FIVE_POINT_ONE with 480 samples needs 6 * 480 = 2880 floats.
            val requiredOutputSize = speakerLayout!!.channelCount * numOfSamples
            if (output.remaining() >= requiredOutputSize) {
                val returnVal =  rendererProcess(nativeContext, objectData, output, numOfSamples)
                if (returnVal == SUCCESS) {
                    // After the flip, position is 0 and limit is requiredOutputSize, so readers
                    // see exactly the rendered floats. On failure the buffer is left untouched.
                    output.position(requiredOutputSize)
                    output.flip()
                }
                return returnVal
            } else {
                return ERROR_NUMBER_OF_SAMPLES
            }
        } else {
            return ERROR_NOT_CONFIGURED
        }

    }
}
