package com.draratro.spatialsound.virtualizer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import res.RawResources

/**
 * Provides virtualizer functionality.
 */
class Virtualizer(private val context: Context) {
    /**
     * Passed to native code inside EQBandParam.
     */
    enum class EqualizerType {
        THRU,       /** Through */
        LPF,        /** Low Pass Filter */
        BPF,        /** Band Pass Filter */
        HPF,        /** High Pass Filter */
        DIP,        /** Coefficients Equivalent to Dip */
        PEAK,       /** Coefficients Equivalent to Peak */
        LOWBOOST,   /** Coefficients Equivalent to Low Shelf */
        HIGHBOOST   /** Coefficients Equivalent to High Shelf */
    }

    data class EQBandParam (
        val eqType: EqualizerType,
        val centerFreq: Float,
        val qValue: Float,
        val gain: Float
    )

    /**
     * 0 means there is no native handle. open() sets it and close() clears it.
     */
    private var nativeContext = 0L
    private var initialized = false
    private var isFirstData = true
    private var isLastData = false
    private var streamStatus = 0
    private val stateLock = Object()

    private external fun nativeInit(
        rootDir: String,
        hrtfConfigFile: String,
        cpParamFile: String,
        alcParamFile: String
    ): Long
    private external fun nativeProcess(
        handle: Long,
        streamStatus: Int,
        frameNum: Int,
        inputBuffer: ByteArray,
        outputBuffer: ByteArray
    ): Int
    private external fun nativeReset(handle: Long): Boolean
    private external fun nativeRelease(handle: Long): Boolean
    private external fun nativeSetEQParams(handle: Long, eqBandParams: Array<EQBandParam>): Int
    private external fun nativeGetVersion(): String

    /**
     * Each construction rewrites the four resource files in filesDir under fixed names. nativeInit
     * later looks them up by those names.
     */
    init {
        initializeNativeLibrary()
        loadConfig()
    }

    /**
     * Copy raw resources to internal storage with fixed filenames.
     *
     * @param resourceId The resource ID (e.g. R.raw.foo)
     * @param filename The filename to use (including extension).
     */
    private fun copyRawToInternalStorage(resourceId: Int, filename: String) {
        context.resources.openRawResource(resourceId).use { input ->
            val outFile = File(context.filesDir, filename)
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun initializeNativeLibrary() {
        System.loadLibrary("virtualizer_jni")
    }

    private fun loadConfig() {
        val resourceConfig = listOf(
            Pair(RawResources.androidHki, ANDROID_HKI),
            Pair(RawResources.hrtfConfig, CONFIG_HRTF),
            Pair(RawResources.cpConfig, CONFIG_CP),
            Pair(RawResources.alcBin, ALC_BIN)
        )

        for (config in resourceConfig) {
            copyRawToInternalStorage(config.first, config.second)
        }
    }

    /**
     * Sets streamStatus to 1 (FRAME_START) for the first valid chunk after construction, reset,
     * close or an end chunk. It sets 2 (FRAME_END) for the chunk after setLastData(), and 0
     * otherwise. The end flag wins, so a lone chunk that is also last gets 2, never 1.
     */
    private fun prepareData() {
        streamStatus = 0
        if (isLastData) {
            streamStatus = 2
            isLastData = false
            isFirstData = true
        } else if (isFirstData) {
            streamStatus = 1
            isFirstData = false
        }
    }

    /**
     * Returns the frame count or null. A full chunk is 1024 frames: input 53248 bytes (1024 x 13
     * channels x 4) and output 8192 bytes. A shorter chunk is accepted only after setLastData().
     * For example, input 5200 bytes gives 5200 / 52 = 100 frames. The output must then be a
     * multiple of 8 and at least 800 bytes, and larger is allowed. Reads isLastData, so it must
     * run before prepareData() clears it.
     */
    private fun validateBuffers(inputSize: Int, outputSize: Int): Int? {
        return when {
            // Normal case: fixed frame processing (1024 frames)
            inputSize == INPUT_BUFFER_SIZE &&
                    outputSize == OUTPUT_BUFFER_SIZE -> FRAME_COUNT

            // Last frame case
            isLastData &&
                    inputSize > 0 && inputSize <= INPUT_BUFFER_SIZE &&
                    inputSize % (INPUT_CHANNEL_COUNT * 4) == 0 && outputSize % (OUTPUT_CHANNEL_COUNT * 4) == 0 -> {
                val calculatedFrames = inputSize / (INPUT_CHANNEL_COUNT * 4)
                if (outputSize < calculatedFrames * (OUTPUT_CHANNEL_COUNT * 4)) {
                    null  // outputSize is too small
                } else {
                    calculatedFrames
                }
            }

            // Invalid buffer sizes
            else -> null
        }
    }

    /**
     * Get name and version of the library.
     *
     * @return Version info.
     */
    fun getVersion(): String {
        return nativeGetVersion()
    }

    /**
     * Apply a virtualization effect to the input data.
     *
     * @param inputBuffer Input data (13 channels).
     * @param outputBuffer Processed output data (2 channels).
     * @return See Virtualizer.ERROR_XXX parameters.
     */
    @Synchronized
    fun process(inputBuffer: ByteArray, outputBuffer: ByteArray): Int {
        // process is @Synchronized, so open() and close() cannot change the handle during the
        // native call.
        if (!initialized) {
            Log.e(TAG, "Virtualizer is not initialized")
            return ERROR_UNINITIALIZED
        }

        val frameInfo: Pair<Int?, Int>
        // The flags are validated and advanced together under stateLock. An invalid buffer returns
        // before prepareData(), so it does not use up the start or end status.
        synchronized(stateLock) {
            val frameCount = validateBuffers(inputBuffer.size, outputBuffer.size)
            frameInfo = if (frameCount == null) {
                Pair(null, 0)
            } else {
                prepareData()
                Pair(frameCount, streamStatus)
            }
        }

        val frameCount = frameInfo.first
        val streamStatus = frameInfo.second

        if (frameCount == null) {
            Log.e(TAG, "Invalid buffer size: input=${inputBuffer.size}, output=${outputBuffer.size}")
            return ERROR_INVALID_DATA_SIZE
        }

        return nativeProcess(nativeContext, streamStatus, frameCount, inputBuffer, outputBuffer)
    }

    /**
     * Set equalizer parameters to the library.
     * @param eqBandParams Array of equalizer settings.
     * @return See Virtualizer.ERROR_XXX parameters.
     */
    fun setEQParams(eqBandParams: Array<EQBandParam>): Int {
        synchronized(this) {
            if (!initialized) {
                Log.e(TAG, "Virtualizer is not initialized")
                return ERROR_UNINITIALIZED
            }
            return nativeSetEQParams(nativeContext, eqBandParams)
        }
    }

    /**
     * Load HRTF and other tuning data
     *
     * @return Whether opening succeeded.
     */
    @Synchronized
    fun open(): Boolean {
        // Calling open() again while a handle exists does nothing and reports success.
        if (nativeContext != 0L) {
            return true
        }
        val rootDir = context.filesDir.absolutePath
        nativeContext = nativeInit(rootDir, CONFIG_HRTF, CONFIG_CP, ALC_BIN)
        initialized = nativeContext != 0L
        return initialized
    }

    /**
     * Remove HRTF and cleanup virtualizer.
     *
     * @return Whether to close succeeded.
     */
    @Synchronized
    fun close(): Boolean {
        if (!initialized) {
            Log.e(TAG, "Virtualizer is not initialized")
            return false
        }
        // Clearing the flags makes the first chunk after the next open() carry the start status.
        initialized = false
        synchronized(stateLock) {
            isFirstData = true
            isLastData = false
        }
        val result = nativeRelease(nativeContext)
        nativeContext = 0L
        return result
    }

    /**
     * Internal reset.
     *
     * @return Whether resetting succeeded.
     */
    @Synchronized
    fun reset(): Boolean {
        if (!initialized) {
            Log.e(TAG, "Virtualizer is not initialized")
            return false
        }
        // The next valid process() call is sent with the start status.
        synchronized(stateLock) {
            isFirstData = true
            isLastData = false
        }
        return nativeReset(nativeContext)
    }

    /**
     * Set the end flag.
     * This flag is used to indicate that the end of stream is reached.
     */
    @Synchronized
    fun setLastData() {
        // Marks the next valid process() call as the end chunk, which may be shorter than 1024
        // frames.
        if (!initialized) {
            Log.e(TAG, "Virtualizer is not initialized")
            return
        }
        synchronized(stateLock) {
            isLastData = true
        }
    }

    companion object {
        private const val TAG = "Virtualizer"

        private const val CONFIG_HRTF = "ap_param_hki_file"
        private const val CONFIG_CP = "ap_param_ba_file"
        private const val CONFIG_ALC = "ap_param_alc_file"
        private const val ANDROID_HKI = "hpmonitor.hki"
        private const val ALC_BIN = "alc_360ra.bin"

        private const val INPUT_CHANNEL_COUNT = 13
        private const val OUTPUT_CHANNEL_COUNT = 2
        private const val BUFFER_SIZE_PER_FRAME = 4096
        private const val INPUT_BUFFER_SIZE = 1024 * INPUT_CHANNEL_COUNT * 4
        private const val OUTPUT_BUFFER_SIZE = 1024 * OUTPUT_CHANNEL_COUNT * 4
        private const val FRAME_COUNT = 1024

        private const val FRAME_MIDDLE = 0
        private const val FRAME_START = 1
        private const val FRAME_END = 2

        /*
         * Native error codes
         */
        /** Processing succeeded.  */
        const val SUCCESS: Int = 0

        /** Library is not initialized yet.  */
        const val ERROR_UNINITIALIZED: Int = 1

        /** Invalid input/output buffer sizes or incorrect alignment.  */
        const val ERROR_INVALID_DATA_SIZE: Int = 2

        /** Invalid Equalizer parameters. */
        const val ERROR_UNSUPPORTED_EQ_PARAMS: Int = 3

        /** Invalid Frame count (not between 1 and 1024) */
        const val ERROR_UNSUPPORTED_FRAME_COUNT: Int = 4

        /** Failed to process */
        const val ERROR_PROCESS: Int = 5

        /** Unknown error.  */
        const val ERROR_UNKNOWN: Int = 99

        /** Helper function to get error description  */
        fun getErrorDescription(errorCode: Int): String {
            return when (errorCode) {
                SUCCESS -> "Success"
                ERROR_UNINITIALIZED -> "Virtualizer is not initialized"
                ERROR_INVALID_DATA_SIZE -> "Invalid input/output buffer sizes or incorrect alignment."
                ERROR_UNSUPPORTED_EQ_PARAMS -> "Invalid Equalizer parameters"
                ERROR_UNSUPPORTED_FRAME_COUNT -> "Invalid Frame count (not between 1 and 1024)"
                ERROR_PROCESS -> "Failed to process"
                ERROR_UNKNOWN -> "Unknown Error"
                else -> "Unknown error code: $errorCode"
            }
        }
    }
}
