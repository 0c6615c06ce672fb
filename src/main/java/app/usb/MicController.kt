/*
 * Tracks attached USB microphones from an attachment flow and keeps one current mic: it opens a
 * newly attached supported device and falls back to another supported device when the current one
 * is detached. startObserving collects the flow on the given dispatcher and sends each event to
 * the attach or detach handler. Those handlers update the shared device set and current mic, while
 * the mutex orders changes to the current mic and the pending open job. Callers read the mic
 * through selectMic, getActiveMic or waitForMicReady, and end a session with stopObserving, clear
 * or release.
 */
package app.usb

import app.pitch.SpatialLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class MicController @JvmOverloads constructor(
    private val attachmentObserver: UsbMicMonitor,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {

    /**
     * CoroutineScope adds a plain Job here, so any child that fails, such as a rethrown
     * observation error, cancels the whole scope.
     */
    private val scope = CoroutineScope(mainDispatcher)

    /**
     * Insertion-ordered set, so each firstOrNull fallback picks the earliest attached matching
     * device; the attach and detach handlers change it outside the mutex.
     */
    private val devices = mutableSetOf<UsbMic>()
    private var currentMic: UsbMic? = null
    private var observeJob: Job? = null
    private var pendingJob: Job? = null

    private val mutex = Mutex()

    /**
     * Blocks the calling thread while it waits for the mutex. Example: if the current mic is
     * unsupported A and preferred B is attached, B is chosen and becomes current; if preferred is
     * null or not attached, the first unsupported attached device is chosen.
     */
    fun selectMic(preferred: UsbMic?): UsbMic? {
        // The current mic is returned only when it is not a supported device and either is the
        // preferred mic or the preferred mic is not attached; it stays current when no mic is
        // selected.
        return currentMic?.takeUnless {
            it.isSupportedDevice() || it != preferred && preferred in devices
        } ?: runBlocking {
            mutex.withLock(this) {
                val selected = preferred?.takeIf {
                    it in devices
                } ?: devices.firstOrNull {
                    !it.isSupportedDevice()
                }
                if (selected != null) currentMic = selected
                selected
            }
        }
    }

    /**
     * Reads without the mutex, and the fallback only reports an attached supported device without
     * making it current.
     */
    fun getActiveMic(): UsbMic? {
        return currentMic?.takeIf {
            it.isSupportedDevice()
        } ?: devices.firstOrNull {
            it.isSupportedDevice()
        }
    }

    private suspend fun onDeviceAttached(mic: UsbMic) {
        // launch inside coroutineScope makes openMic a child, so this handler, and with it the
        // next flow event, waits until the open finishes or is cancelled.
        coroutineScope {
            devices += mic
            SpatialLog.v(TAG, "A new device attached. Total: ${devices.size}")
            if (mic.isSupportedDevice()) {
                mutex.withLock(this) {
                    // Cancelling and joining the previous open before the swap stops it from
                    // clearing the new mic afterwards.
                    pendingJob?.cancelAndJoin()
                    val old = currentMic
                    currentMic = mic
                    old?.close()
                    pendingJob = launch { openMic(mic) }
                }
            }
        }
    }

    private suspend fun onDeviceDetached(mic: UsbMic) {
        coroutineScope {
            devices -= mic
            SpatialLog.v(TAG, "A device detached. Total: ${devices.size}")
            mutex.withLock(this) {
                // Detaching a device that is not current only shrinks the set.
                val detached = currentMic?.takeIf { it == mic } ?: return@withLock
                SpatialLog.d(TAG, "The current mic is detached: $detached")

                currentMic = null
                pendingJob?.cancelAndJoin()
                detached.close()
                // Falls back to the first attached supported mic, or leaves no current mic.
                val next = devices.firstOrNull {
                    it.isSupportedDevice()
                } ?: return@withLock
                SpatialLog.d(TAG, "The next mic is: $next")
                currentMic = next
                pendingJob = launch { openMic(next) }
            }
        }
    }

    /**
     * On failure this clears whichever mic is current at that moment, which is why callers cancel
     * the previous job before replacing the mic.
     */
    private suspend fun openMic(mic: UsbMic) {
        if (mic.isReady()) return
        SpatialLog.i(TAG, "Opening the microphone failed")
        mutex.withLock(this) {
            currentMic = null
        }
    }

    fun startObserving() {
        // Only stopObserving, release or clear reset observeJob, so after the flow completes or
        // fails this guard keeps skipping until one of them runs.
        if (observeJob != null) {
            SpatialLog.d(TAG, "USB device observation already running, skipping")
            return
        }
        observeJob = scope.launch {
            try {
                attachmentObserver.observeDevices(scope).collect { x ->
                    when (x) {
                        is MicSource.ExternalUsbMic -> onDeviceAttached(x.usbMic)
                        is MicSource.UmUsbMic -> onDeviceDetached(x.usbMic)
                    }
                }
            } catch (e: CancellationException) {
                // Re-throw cancellation to stop the coroutine properly
                throw e
            } catch (e: Exception) {
                // Rethrowing fails the scope's Job, which cancels the scope and any pending open.
                SpatialLog.e(TAG, "USB mic observation error", e)
                throw e
            }
        }
    }

    fun stopObserving() {
        // The pending open is cancelled without a join, and the device set is kept for a later
        // startObserving.
        pendingJob?.cancel()
        pendingJob = null

        val m = currentMic
        currentMic = null

        // Close the mic under NonCancellable so the close is not cancelled;
        // blocks until the mic is closed
        m?.let { micToClose ->
            runBlocking(NonCancellable) {
                SpatialLog.d(TAG, "[STOP-OBSERVATION] Closing mic with NonCancellable protection")
                micToClose.close()
                SpatialLog.d(TAG, "[STOP-OBSERVATION] Mic closed successfully")
            }
        }

        observeJob?.cancel()
        observeJob = null
    }

    fun release() {
        pendingJob?.cancel()
        pendingJob = null

        currentMic?.close()
        currentMic = null

        observeJob?.cancel()
        observeJob = null

        // Once the scope is cancelled, coroutines it launches later do not run, so release is the
        // final call.
        scope.cancel()
        devices.clear()
    }

    fun clear() {
        pendingJob?.cancel()
        pendingJob = null
        // Drops the current mic without closing it and keeps the device set.
        currentMic = null

        observeJob?.cancel()
        observeJob = null
    }

    suspend fun waitForMicReady(timeoutMs: Long? = null): UsbMic? {
        val timeoutDesc = timeoutMs?.let { "${it}ms" } ?: "infinite"
        SpatialLog.d(TAG, "Waiting for current mic to be ready (timeout: $timeoutDesc)")
        val startTime = System.currentTimeMillis()

        val waitLoop: suspend () -> UsbMic = waitLoop@{
            var mic: UsbMic? = null
            // Polls every 100 ms until a current mic holds a lease. If the last seen mic gains its
            // lease during the delay, that mic is returned even if it is no longer current.
            while (mic == null || !mic.hasLease()) {
                // Wait for any pending openMic job before checking the current mic
                pendingJob?.join()

                val current = currentMic
                if (current != null && current.hasLease()) {
                    return@waitLoop current
                }
                mic = current
                // Wait a bit before checking again
                delay(100)
            }
            mic
        }

        return try {
            val mic = if (timeoutMs != null) {
                // withTimeout ends the loop by throwing TimeoutCancellationException, which is
                // caught below as null; for example, 500 ms allows about five polls.
                withTimeout(timeoutMs) { waitLoop() }
            } else {
                waitLoop()
            }
            val duration = System.currentTimeMillis() - startTime
            SpatialLog.d(TAG, "Current mic ready: ${mic.getDevice().deviceName} (waited ${duration}ms)")
            mic
        } catch (e: TimeoutCancellationException) {
            SpatialLog.w(TAG, "Timeout waiting for mic to be ready")
            null
        }
    }

    companion object {
        private val TAG: String = MicController::class.java.simpleName
    }
}
