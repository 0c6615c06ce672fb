package com.draratro.spatialsound.iamfencoder

import androidx.annotation.Keep
import java.lang.ref.Cleaner
import java.nio.ByteBuffer

/**
 * The Kotlin/JNI wrapper for the IAMF encoder library.
 */
@Suppress("ALL")
@Keep
class IamfEncoder {
    /**
     * Stays 0 until nativeInit stores the handle, which every native call then receives.
     */
    private var nativeContext: Long = 0L

    companion object {
        init {
            // Runs when the companion is first initialised, before any native function can be
            // called.
            System.loadLibrary("iamf_encoder_jni")
        }

        /**
         * One cleaner for all encoders; release actions run on its own thread.
         */
        private val cleaner = Cleaner.create()

        @JvmStatic
        private external fun iamfEncoderCreate(): Long

        @JvmStatic
        private external fun iamfEncoderConfigure(nativeContext: Long, userMetadata: String): EncoderResult

        @JvmStatic
        private external fun iamfEncoderEncode(nativeContext: Long, pcm: ByteArray): EncoderResult

        @JvmStatic
        private external fun iamfEncoderEncodeMulti(nativeContext: Long, audioElementIds: IntArray, pcmList: List<ByteArray>): EncoderResult

        @JvmStatic
        private external fun iamfEncoderEncodeRemaining(nativeContext: Long): EncoderResult

        @JvmStatic
        private external fun iamfEncoderGetDescriptorObus(nativeContext: Long): EncoderResult

        @JvmStatic
        private external fun iamfEncoderGetVersion(): String

        @JvmStatic
        private external fun iamfEncoderRelease(nativeContext: Long)
    }

    /**
     * Holds only the handle, never the encoder: a reference to the encoder would keep it
     * reachable, and the cleaner would never run.
     */
    private class CleanupAction(private val contextHandle: Long) : Runnable {
        override fun run() {
            iamfEncoderRelease(contextHandle)
        }
    }

    /**
     * Creates the native encoder context and registers its release with the cleaner.
     */

    private fun nativeInit(): Unit {
        nativeContext = iamfEncoderCreate()
        // This is the only path that releases the native context; it runs once, after this encoder
        // becomes unreachable.
        cleaner.register(this, CleanupAction(nativeContext))
    }

    init {
        nativeInit()
    }

    /**
     * Configures or reconfigures the IAMF encoder.
     *
     * @return The result of the native configure call.
     */
    fun configure(userMetadata: String): EncoderResult {
        return iamfEncoderConfigure(nativeContext, userMetadata)
    }


    /**
     * Encodes a chunk of PCM audio data.
     *
     * The remaining bytes of the buffer are passed to the encoder; the buffer position is left unchanged.
     *
     * @param[in] pcmData Encoder's current input samples.
     */
    fun encode(pcmData: ByteBuffer): EncoderResult {
        val buffer_size = pcmData.remaining()
        // An empty buffer is rejected before any native call.
        if (buffer_size <= 0) {
            return EncoderResult(
                EncoderError.INVALID_ARGUMENT,
                "Invalid buffer size (remaining data is 0 or negative)",
                null
            )
        }
        val pcm = ByteArray(buffer_size)
        // Reading advances the position, so it is restored afterwards. With position 10 and limit
        // 50, 40 bytes are copied and the position is still 10.
        val savedPos = pcmData.position()
        pcmData.get(pcm) // Read remaining bytes from the buffer
        pcmData.position(savedPos)

        return iamfEncoderEncode(nativeContext, pcm)
    }

    /**
     * Encodes multiple PCM buffers for multiple audio element IDs in a single call.
     *
     * The pcmDataList and audioElementIds must have the same size.
     *
     * @param audioElementIds List of audio element IDs.
     * @param pcmDataList List of PCM data ByteBuffers, one per audio element ID. The buffer can be at any position.
     *                     After calling this method, the position of each buffer remains unchanged.
     * @return EncoderResult containing the status of the encoding operation.
     */
    fun encodeMulti(audioElementIds: List<Int>, pcmDataList: List<ByteBuffer>): EncoderResult {
        // Checked before any buffer is copied; entry i of each list forms one pair.
        if (audioElementIds.size != pcmDataList.size) {
            return EncoderResult(
                EncoderError.INVALID_ARGUMENT,
                "audioElementIds and pcmDataList must have the same size",
                null
            )
        }

        val audioElementIdsArray = audioElementIds.toIntArray()
        val pcmDataArrayList = ArrayList<ByteArray>(pcmDataList.size)

        for (pcmData in pcmDataList) {
            val buffer_size = pcmData.remaining()
            // One empty buffer fails the whole call and nothing reaches the native side. Buffers
            // already copied have had their positions restored.
            if (buffer_size <= 0) {
                return EncoderResult(
                    EncoderError.INVALID_ARGUMENT,
                    "Invalid buffer size (remaining data is 0 or negative)",
                    null
                )
            }
            val pcm = ByteArray(buffer_size)
            val savedPos = pcmData.position()
            pcmData.get(pcm) // Read remaining bytes from the buffer
            pcmData.position(savedPos)
            pcmDataArrayList.add(pcm)
        }

        return iamfEncoderEncodeMulti(nativeContext, audioElementIdsArray, pcmDataArrayList)
    }

    /**
     * Flushes remaining PCM data when the input stream ends.
     */
    fun encodeRemaining(): EncoderResult {
        // Call once the input has ended, so the PCM still held by the encoder is flushed.
        return iamfEncoderEncodeRemaining(nativeContext)
    }

    /**
     * Gets the descriptor OBUs of the encoded stream.
     */
    fun getDescriptorObus(): EncoderResult {
        return iamfEncoderGetDescriptorObus(nativeContext)
    }


    /**
     * Retrieves the version of the native IAMF encoder library.
     *
     * @return The version string of the library.
     */
    fun getVersion(): String {
        return iamfEncoderGetVersion()
    }

    /**
     * Kotlin data class to hold the result of native encoder operations.
     *
     * @property code Status Result code from IamfEncoder.
     * @property message This string provides more details corresponding to the status Result code
     * @property obuData Encoded Open Bitstream Unit (OBU) data. Can be null.
     */
    @Keep
    data class EncoderResult(
        val code: EncoderError,
        val message: String,
        val obuData: ByteBuffer?,
    ) {
        /**
         * Constructs a EncoderResult from integer result code.
         */
        constructor(code: Int, message: String, obuData: ByteBuffer?) : this(
            EncoderError.fromCode(code),
            message,
            obuData
        )

        /**
         * Checks if the result is successful.
         *
         * @return True if the code is [EncoderError.OK], false otherwise.
         */
        fun isOk(): Boolean {
            return code == EncoderError.OK
        }

    }

    /**
     * Kotlin enum for IAMF encoder errors.
     */
    @Keep
    @Suppress("ALL")
    enum class EncoderError(val code: Int) {
        /**
         * These values must match the integers returned by the native library; fromCode matches on
         * code, not on ordinal.
         */
        OK(0),
        INVALID_ARGUMENT(1),
        INTERNAL_ERROR(2),
        FAILED_PRECONDITION(3),
        ;

        companion object {
            // Unknown codes map to INTERNAL_ERROR
            fun fromCode(code: Int): EncoderError = EncoderError.values().find { it.code == code } ?: INTERNAL_ERROR
        }
    }
}
