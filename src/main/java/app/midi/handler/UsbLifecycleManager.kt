package app.midi.handler

import app.usb.MicController

/**
 * Switches the USB microphone hardware on and off for the MIDI handler, through the app's
 * MicController: activate starts it, so that it opens the attached USB microphone (taking the USB
 * recorder through its pool), and answers whether the microphone got it in time; deactivate
 * stops it, closing the microphone; awaitOwnership waits until the current microphone holds the
 * USB recorder.
 */
class UsbLifecycleManager(private val micController: MicController) {

    companion object {
        private const val ACTIVATE_TIMEOUT_MS = 3000L
    }

    suspend fun activate(): Boolean {
        micController.startObserving()
        return awaitOwnership(ACTIVATE_TIMEOUT_MS)
    }

    fun deactivate() {
        micController.stopObserving()
    }

    suspend fun awaitOwnership(timeoutMs: Long): Boolean {
        return micController.waitForMicReady(timeoutMs) != null
    }
}
