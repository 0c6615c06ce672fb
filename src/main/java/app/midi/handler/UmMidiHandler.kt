package app.midi.handler

import android.content.Context
import app.pitch.SpatialLog
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handler for UM USB MIDI operations.
 * Wraps UmMidiSession with MethodChannel interface for Flutter.
 *
 * Tracks per-device port configs captured at connect time so that the internal
 * `performLevel2Recovery` can reconnect using the same indices after a hardware
 * deactivate/activate cycle without needing the caller to replay them.
 */
class UmMidiHandler(
    private val context: Context,
    private val methodChannel: MethodChannel,
    private val binaryMessenger: BinaryMessenger,
    private val lifecycleManager: UsbLifecycleManager?
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "UmMidiHandler"
        private const val STABILIZATION_DELAY_MS = 500L
        private const val OWNERSHIP_TIMEOUT_MS = 5000L
    }

    private val session = UmMidiSession(context, methodChannel, binaryMessenger)
    /**
     * Replies to the channel are sent from coroutines in this scope. Its Main default lets them
     * run on the platform thread, and blocking USB work is moved onto IO explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Per-device port indices (input, output) captured at connectToDevice time; used by Level 2 recovery. */
    private val portConfigs = ConcurrentHashMap<String, Pair<Int, Int>>()

    /** Set to false by activate() and forceReconnect(); set to true by deactivate() or cancelPendingRecovery()
     *  to suppress reactivation when a Level 2 routine is in its post-deactivate delay window. */
    private val recoveryCancelled = AtomicBoolean(false)

    init {
        // Constructing the handler registers it on the channel, replacing any handler that was
        // already set there.
        methodChannel.setMethodCallHandler(this)
    }

    /**
     * This catch only covers synchronous failures. Launched coroutines catch their own errors and
     * answer the result themselves.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getDevices" -> getDevices(result)
                "connectToDevice" -> connectToDevice(call, result)
                "disconnectDevice" -> disconnectDevice(call, result)
                "sendData" -> sendData(call, result)
                "forceReconnect" -> forceReconnect(call, result)
                "checkRxHealth" -> checkRxHealth(result)
                "activate" -> activate(result)
                "deactivate" -> deactivate(result)
                "dispose" -> disposeSession(result)
                "cancelPendingRecovery" -> cancelPendingRecovery(result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error in onMethodCall: ${call.method}", e)
            result.error("ERROR", e.message ?: "Unknown error", null)
        }
    }

    private fun getDevices(result: MethodChannel.Result) {
        try {
            val devices = session.listDevices()
            result.success(devices)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error getting devices", e)
            result.error("ERROR", "Failed to get MIDI devices: ${e.message}", null)
        }
    }

    private fun connectToDevice(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("id")
        if (deviceId == null) {
            result.error("INVALID_ARGS", "id is required", null)
            return
        }

        // Extract port indices from the request and persist them for recovery
        val ports = call.argument<List<Map<String, Any?>>>("ports")
        // The `as? Number` cast accepts the id whether the channel decodes it as Int or Long. A
        // missing ports list, a missing entry of that type or a non-numeric id all fall back to
        // port 0.
        val inId = (ports?.find { it["type"] == "input" }?.get("id") as? Number)?.toInt() ?: 0
        val outId = (ports?.find { it["type"] == "output" }?.get("id") as? Number)?.toInt() ?: 0
        // Stored before the connect is launched so that Level 2 recovery, started from that same
        // coroutine, finds it. A later connect for the same id overwrites it.
        portConfigs[deviceId] = Pair(inId, outId)
        SpatialLog.debug(TAG, "[CONNECT] Port config for $deviceId: input=$inId output=$outId")

        scope.launch(Dispatchers.IO) {
            try {
                session.connectWithRetry(deviceId, inId, outId)
                // Flutter requires result callbacks on the platform thread, so every reply from IO
                // work is switched back to Main.
                withContext(Dispatchers.Main) {
                    result.success(null)
                }
            } catch (e: DeviceClosedException) {
                // Escalate to USB hardware reset
                SpatialLog.warn(TAG, "[CONNECT] DeviceClosedException caught, escalating to Level 2 for $deviceId", e)
                // Level 2 recovery answers the result on every path, so nothing is sent here. This
                // keeps the result answered exactly once.
                performLevel2Recovery(deviceId, result)
            } catch (e: Exception) {
                SpatialLog.error(TAG, "Error connecting to device: $deviceId", e)
                withContext(Dispatchers.Main) {
                    result.error("ERROR", "Failed to connect to device: ${e.message}", null)
                }
            }
        }
    }

    private fun disconnectDevice(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("id")
        if (deviceId == null) {
            result.error("INVALID_ARGS", "id is required", null)
            return
        }
        try {
            session.disconnect(deviceId)
            result.success(null)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error disconnecting device: $deviceId", e)
            result.error("ERROR", "Failed to disconnect: ${e.message}", null)
        }
    }

    private fun sendData(call: MethodCall, result: MethodChannel.Result) {
        val data = call.argument<ByteArray>("data")
        val deviceId = call.argument<String>("deviceId")
        // A small timestamp arrives as Int, a large one as Long.
        val timestamp = (call.argument<Any>("timestamp") as? Number)?.toLong()

        // Only data is checked. A null deviceId or timestamp is passed through to the session as
        // is.
        if (data == null || data.isEmpty()) {
            result.error("INVALID_ARGS", "data is required and non-empty", null)
            return
        }

        try {
            session.sendMidiData(data, deviceId, timestamp)
            result.success(null)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error sending MIDI data", e)
            result.error("ERROR", "Failed to send MIDI data: ${e.message}", null)
        }
    }

    private fun forceReconnect(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId == null) {
            result.error("INVALID_ARGS", "deviceId is required", null)
            return
        }
        // Captured before the launch so that a generation change seen after a failure means
        // another operation reopened the connection meanwhile.
        val generationBefore = session.getGeneration()
        // Cleared synchronously on the platform thread, before the coroutine exists, so a Level 2
        // run started by this call is not stopped by an older cancellation.
        recoveryCancelled.set(false) // Clears an earlier cancellation so Level 2 recovery may reactivate
        scope.launch(Dispatchers.IO) {
            try {
                // Reconnects on the ports connectToDevice stored, or 0/0 when it never ran for this id.
                val (input, output) = portConfigs[deviceId] ?: Pair(0, 0)
                session.forceReconnect(deviceId, input, output)
                withContext(Dispatchers.Main) {
                    result.success(null)
                }
            } catch (e: DeviceClosedException) {
                // Escalate to USB hardware reset
                SpatialLog.warn(TAG, "[FORCE-RECONNECT] Level 2: Escalating to USB hardware reset for $deviceId", e)
                performLevel2Recovery(deviceId, result)
            } catch (e: Exception) {
                SpatialLog.error(TAG, "Error forcing reconnection for device: $deviceId", e)
                // Check if another operation re-opened the connection while we were closing/reopening
                val generationAfter = session.getGeneration()
                // When another operation has reopened the connection, disconnecting here would
                // tear down that connection. In that case the port is only verified and reopened
                // if it is closed.
                if (generationAfter != generationBefore) {
                    SpatialLog.warn(TAG, "[FORCE-RECONNECT] Connection re-established by another operation during reconnect (generation $generationBefore → ${session.getGeneration()}). Verifying port.")
                    if (!session.isConnected(deviceId)) {
                        SpatialLog.error(TAG, "[FORCE-RECONNECT] Port not open despite generation change — attempting recovery")
                        try {
                            // Falls back to ports 0/0 when this device was never connected through
                            // connectToDevice.
                            val (input, output) = portConfigs[deviceId] ?: Pair(0, 0)
                            session.connectWithRetry(deviceId, input, output)
                        } catch (retryEx: Exception) {
                            SpatialLog.error(TAG, "[FORCE-RECONNECT] Recovery connect also failed", retryEx)
                        }
                    }
                } else {
                    // Attempt cleanup after the failed reconnection
                    try {
                        SpatialLog.debug(TAG, "[FORCE-RECONNECT] Attempting cleanup after failed reconnection")
                        // Cleanup runs only when no other operation touched the connection, so it
                        // closes only what this reconnect left half-open.
                        session.disconnect(deviceId)
                    } catch (cleanupError: Exception) {
                        SpatialLog.error(TAG, "[FORCE-RECONNECT] Cleanup also failed", cleanupError)
                    }
                }
                // The error is reported even if the recovery connect above succeeded, because the
                // forced reconnect itself failed.
                withContext(Dispatchers.Main) {
                    result.error(
                        "RECONNECT_FAILED",
                        "Failed to force reconnect: ${e.message}",
                        mapOf("deviceId" to deviceId, "errorType" to e.javaClass.simpleName)
                    )
                }
            }
        }
    }

    /**
     * Check RX endpoint health and return the session's result.
     */
    private fun checkRxHealth(result: MethodChannel.Result) {
        try {
            val isHealthy = session.isHealthy()
            result.success(isHealthy)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error checking RX health", e)
            result.error("ERROR", "Failed to check RX health: ${e.message}", null)
        }
    }

    private fun disposeSession(result: MethodChannel.Result) {
        try {
            session.dispose()
            result.success(null)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "Error disposing MIDI session", e)
            result.error("ERROR", "Error disposing: ${e.message}", null)
        }
    }

    // ===== LIFECYCLE OPERATIONS =====

    /**
     * Activation flow: clear the recovery-cancelled flag, disconnect stale MIDI connections,
     * then activate the USB hardware and report the result.
     */
    private fun activate(result: MethodChannel.Result) {
        // Fails fast without launching anything when no lifecycle manager was supplied.
        val lifecycleManager = lifecycleManager ?: run {
            SpatialLog.warn(TAG, "activate called but lifecycleManager is null")
            result.error("NO_LIFECYCLE_MANAGER", "Lifecycle manager not available", null)
            return
        }

        scope.launch {
            try {
                // Clearing the flag before any suspension point lets Level 2 recovery started
                // after this activation reactivate hardware again.
                recoveryCancelled.set(false)
                SpatialLog.debug(TAG, "[ACTIVATE] Starting activation")

                withContext(Dispatchers.IO) {
                    session.disconnectAll()
                }
                SpatialLog.debug(TAG, "[ACTIVATE] Disconnected all previous MIDI connections")

                // Runs on Main because only the disconnect is moved to IO.
                val hardwareActivated = lifecycleManager.activate()
                SpatialLog.debug(TAG, "[ACTIVATE] Activation result: $hardwareActivated")

                withContext(Dispatchers.Main) {
                    result.success(hardwareActivated)
                }
            } catch (e: Exception) {
                SpatialLog.error(TAG, "[ACTIVATE] Error during activation", e)
                withContext(Dispatchers.Main) {
                    result.error("ACTIVATE_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Deactivate USB hardware with complete MIDI cleanup.
     */
    private fun deactivate(result: MethodChannel.Result) {
        val lifecycleManager = lifecycleManager ?: run {
            SpatialLog.warn(TAG, "deactivate called but lifecycleManager is null")
            result.error("NO_LIFECYCLE_MANAGER", "Lifecycle manager not available", null)
            return
        }

        // Synchronously suppress any in-flight Level 2 recovery reactivation (see cancelPendingRecovery).
        recoveryCancelled.set(true)

        // The flag was already set synchronously above, so a recovery sleeping in its settle delay
        // aborts even if this coroutine runs later.
        scope.launch {
            try {
                SpatialLog.debug(TAG, "[DEACTIVATE] Starting deactivation")

                // 1. Disconnect all MIDI before cleanup
                withContext(Dispatchers.IO) {
                    // MIDI ports are closed before the hardware is deactivated, so no open port
                    // refers to deactivated hardware.
                    session.disconnectAll()
                }
                SpatialLog.debug(TAG, "[DEACTIVATE] All MIDI devices disconnected")

                // 2. Invoke deactivate AFTER cleanup is complete
                lifecycleManager.deactivate()
                SpatialLog.debug(TAG, "[DEACTIVATE] UsbAudioRecorder deactivated")

                withContext(Dispatchers.Main) {
                    result.success(true)
                }
            } catch (e: Exception) {
                SpatialLog.error(TAG, "[DEACTIVATE] Error during deactivation", e)
                withContext(Dispatchers.Main) {
                    result.error("DEACTIVATE_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Perform Level 2 recovery: USB hardware deactivate/activate cycle.
     *
     * Retrieves the stored port config for [deviceId] so the caller never needs to
     * supply port indices — the config was captured by the preceding connectToDevice
     * call and is replayed here after the hardware cycle.
     */
    private suspend fun performLevel2Recovery(deviceId: String, result: MethodChannel.Result) {
        val lifecycleManager = lifecycleManager ?: run {
            SpatialLog.error(TAG, "[LEVEL2] Failed: lifecycleManager not available")
            withContext(Dispatchers.Main) {
                result.error("USB_RESET_UNAVAILABLE", "Cannot reset USB: lifecycleManager is null", null)
            }
            return
        }
        // This is called from coroutines already on Dispatchers.IO, so disconnectAll and the
        // blocking Thread.sleep below do not stall the platform thread.
        try {
            // 1. Disconnect all MIDI connections before deactivating
            session.disconnectAll()
            SpatialLog.debug(TAG, "[LEVEL2] Disconnected all devices")

            // 2. Deactivate USB hardware
            lifecycleManager.deactivate()
            SpatialLog.debug(TAG, "[LEVEL2] USB hardware deactivated")

            // 3. Settle delay for USB state machine
            Thread.sleep(STABILIZATION_DELAY_MS)

            // 4. Guard: if deactivate() was called during the delay window (e.g. user left the
            //    recording screen), abort here rather than reactivating the hardware.
            if (recoveryCancelled.get()) {
                // The hardware stays deactivated here. The caller is told with RECOVERY_CANCELLED
                // rather than success.
                SpatialLog.warn(TAG, "[LEVEL2] Recovery cancelled — skipping reactivation (recording screen was left)")
                withContext(Dispatchers.Main) {
                    result.error("RECOVERY_CANCELLED", "Level 2 recovery aborted: deactivation was requested", null)
                }
                return
            }

            // 5. Reactivate USB hardware
            lifecycleManager.activate()
            SpatialLog.debug(TAG, "[LEVEL2] USB hardware reactivated")

            // 6. Wait for USB ownership
            val acquired = lifecycleManager.awaitOwnership(OWNERSHIP_TIMEOUT_MS)
            // On timeout the hardware is deactivated again, so a failed recovery leaves it off
            // rather than active without ownership.
            if (!acquired) {
                SpatialLog.error(TAG, "[LEVEL2] USB ownership timeout")
                try {
                    lifecycleManager.deactivate()
                    SpatialLog.debug(TAG, "[LEVEL2] USB deactivated after timeout")
                } catch (e: Exception) {
                    SpatialLog.error(TAG, "[LEVEL2] Failed to deactivate after timeout", e)
                }
                withContext(Dispatchers.Main) {
                    result.error(
                        "USB_OWNERSHIP_TIMEOUT",
                        "Failed to acquire USB ownership after reset",
                        null
                    )
                }
                return
            }

            SpatialLog.debug(TAG, "[LEVEL2] USB ownership ready")

            // 7. Reconnect device using stored port config
            val (input, output) = portConfigs[deviceId] ?: Pair(0, 0)
            // Replays the ports captured by connectToDevice, or 0/0 if none were stored for this
            // id.
            session.connectWithRetry(deviceId, input, output)
            SpatialLog.info(TAG, "[LEVEL2] USB reset successful, device reconnected: $deviceId")

            withContext(Dispatchers.Main) {
                result.success(null)
            }

        } catch (e: Exception) {
            // Any failure after the deactivate step lands here, which can leave the hardware
            // deactivated.
            SpatialLog.error(TAG, "[LEVEL2] Failed: ${e.message}", e)
            withContext(Dispatchers.Main) {
                result.error(
                    "USB_RESET_FAILED",
                    "Level 2 USB reset failed: ${e.message}",
                    null
                )
            }
        }
    }

    /**
     * Synchronously release the MIDI session.
     */
    fun releaseSession() {
        // Unlike the "dispose" method call, this sends no reply, so it can be used where no
        // channel result exists.
        recoveryCancelled.set(true)
        methodChannel.setMethodCallHandler(null)
        scope.cancel()
        session.dispose()
    }

    /**
     * Cancel any in-flight Level 2 recovery before its post-deactivate delay ends and
     * reactivation fires.  Call this synchronously — before queuing any async work — to
     * guarantee the cancellation is visible to the coroutine even if it was just launched.
     *
     * The guard in [performLevel2Recovery] checks this flag after its [STABILIZATION_DELAY_MS]
     * sleep and aborts the reactivation step if it is true.
     */
    fun cancelPendingRecovery(result: MethodChannel.Result) {
        // Set before replying, so the flag is already visible once the Dart side gets the success.
        // A recovery past its settle check is not affected.
        recoveryCancelled.set(true)
        SpatialLog.debug(TAG, "[CANCEL-RECOVERY] Pending recovery cancelled")
        result.success(null)
    }
}
