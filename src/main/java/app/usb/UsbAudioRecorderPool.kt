/*
 * Lends out one shared UsbAudioRecorder, obtained through UsbAudioRecorder.getInstance, to one
 * holder at a time. A single-permit semaphore guards it. acquire() waits for the permit, takes
 * UsbCoordinator ownership of the device only for the duration of open(), and returns a
 * PooledLease on success. On every failure path it gives the permit back. The lease keeps the
 * permit until release(), which tears down the native side on a daemon thread and only then
 * returns the permit, so the next acquire() may wait for that teardown to finish.
 */
package app.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import app.midi.handler.UsbCoordinator
import app.pitch.SpatialLog
import com.draratro.spatialsound.usbdriver.UsbAudioRecorder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

/**
 * USB Audio Recorder Pool
 * UsbAudioRecorder の共有インスタンスを1つに制限して管理
 *
 * セマフォを使用して同時に1つの UsbAudioRecorder インスタンスのみが
 * USB AudioRecorderのオーナーになれるように制御
 */
class UsbAudioRecorderPool(context: Context) {

    companion object {
        private val TAG: String = UsbAudioRecorderPool::class.java.simpleName

        // Static counter to track instance creation
        private val instanceCounter = AtomicInteger(0)
    }

    /**
     * プールの UsbAudioRecorder に対するリース
     * release() でプールへ返却する
     */
    interface RecorderLease {
        /**
         * Throws IllegalStateException after release() in PooledLease, so callers must not use it
         * past release.
         */
        val recorder: UsbAudioRecorder
        fun release()
    }

    private val recorder: UsbAudioRecorder
    /**
     * Holds one permit. It is taken on a successful acquire and returned either on a failed
     * acquire or after lease teardown. Each pool instance has its own semaphore, so the
     * one-at-a-time rule holds only within one instance.
     */
    private val semaphore = Semaphore(1)
    private val instanceId: Int

    init {
        recorder = UsbAudioRecorder.getInstance(context)
        // The counter is shared by all instances, so this ID is 1 for the first pool created in
        // the process, 2 for the second, and so on.
        instanceId = instanceCounter.incrementAndGet()
        val count = instanceCounter.get()
        SpatialLog.debug(TAG, "[POOL-INIT] UsbAudioRecorderPool instance created | Instance ID: $instanceId | Total instances created: $count")
        if (count > 1) {
            SpatialLog.warn(TAG, "[POOL-WARNING] Multiple UsbAudioRecorderPool instances detected! | Current count: $count | This will cause semaphore deadlock as each instance has separate semaphore")
        }
    }

    /**
     * USB AudioRecorderのオーナーシップを取得
     * 現在利用可能な場合は直ちに返却、他の component が使用中の場合はタイムアウト付きで待機
     *
     * @param device USB device to give ownership to the audio recorder
     * @return RecorderLease if successful, null if timeout or error
     */
    suspend fun acquire(device: UsbDevice): RecorderLease? {
        // Enhanced diagnostics for acquire phase
        val threadInfo = Thread.currentThread()
        // Used only for the log line; a coroutine with no CoroutineName logs as "<unnamed>".
        val coroutineContext = currentCoroutineContext()
        SpatialLog.debug(
            TAG,
            "[PRE-ACQUIRE] Acquiring UsbAudioRecorder ownership: ${device.deviceName} | " +
            "Thread: ${threadInfo.name} (ID: ${threadInfo.id}) | " +
            "Coroutine: ${coroutineContext[CoroutineName]?.name ?: "<unnamed>"} | " +
            "Semaphore available permits: ${semaphore.availablePermits}"
        )

        // セマフォを取得（他の component が使用中の場合は待機、タイムアウトで例外）
        try {
            // On timeout this throws TimeoutCancellationException, which is a subclass of
            // CancellationException. For that reason the timeout catch must come before the
            // general cancellation catch.
            withTimeout(5000) {
                semaphore.acquire()
            }

            SpatialLog.debug(TAG, "[POST-ACQUIRE] Semaphore acquired successfully: ${device.deviceName} | " +
                "Available permits after acquire: ${semaphore.availablePermits}")
        } catch (e: TimeoutCancellationException) {
            // タイムアウト時は詳細なログと共にnullを返す
            SpatialLog.error(TAG,
                "[ACQUIRE-TIMEOUT] Semaphore acquisition timeout after 5000ms for device: ${device.deviceName} | " +
                "Thread: ${threadInfo.name} | " +
                "This may indicate Camera AudioHAL conflict or semaphore release leak"
            )
            return null
        } catch (e: CancellationException) {
            // Any other cancellation is rethrown so the caller's cancellation propagates instead
            // of turning into a null result.
            throw e
        } catch (e: Exception) {
            SpatialLog.error(TAG, "[ACQUIRE-ERROR] Unexpected error during semaphore acquisition", e)
            // An unexpected failure is reported as null, like a timeout; no permit is held at this
            // point.
            return null
        }

        // USB Coordinatorでデバイスロックを取得
        val usbToken = UsbCoordinator.acquireOwnership(device.deviceName, "UsbAudioRecorder", 5000L) ?: run {
            SpatialLog.warn(TAG, "[USB-COORDINATOR] Failed to acquire USB device ownership for ${device.deviceName} | Current owner: ${UsbCoordinator.currentOwner(device.deviceName)} | Releasing semaphore")
            // The permit is returned because no lease will be handed out.
            semaphore.release()
            SpatialLog.debug(TAG, "[SEMAPHORE-RELEASED] After coordinator conflict, available permits: ${semaphore.availablePermits}")
            return null
        }

        // UsbAudioRecorder.open() を呼び出し
        SpatialLog.debug(TAG, "[NATIVE-CALL-START] Calling UsbAudioRecorder.open(): ${device.deviceName}")
        val openStatus = try {
            // The caller moves acquire() onto Dispatchers.IO, so this blocking call runs off the
            // main thread there.
            recorder.open(device)
        } catch (e: Exception) {
            SpatialLog.error(TAG, "[NATIVE-CALL-EXCEPTION] UsbAudioRecorder.open() threw exception", e)
            // The permit is returned before rethrowing; the finally below still releases the
            // coordinator ownership.
            semaphore.release()
            SpatialLog.debug(TAG, "[SEMAPHORE-RELEASED] After open exception, available permits: ${semaphore.availablePermits}")
            throw e
        } finally {
            // Runs on success, failure and exception alike, so the coordinator lock covers only
            // open() and not the lifetime of the lease.
            UsbCoordinator.releaseOwnership(device.deviceName, usbToken)
        }
        SpatialLog.debug(TAG, "[NATIVE-CALL-END] UsbAudioRecorder.open() returned: $openStatus")

        // Any result other than SUCCESS gives up the permit and yields null, so the caller never
        // receives a lease on a device that did not open.
        if (openStatus != UsbAudioRecorder.OpenResult.SUCCESS) {
            SpatialLog.error(TAG, "USB Audio open error: $openStatus | Device: ${device.deviceName} | Releasing semaphore due to open failure")
            semaphore.release()
            SpatialLog.debug(TAG, "[SEMAPHORE-RELEASED] After open failure, available permits: ${semaphore.availablePermits}")
            return null
        }

        SpatialLog.debug(TAG, "UsbAudioRecorder ownership acquired: ${device.deviceName}")

        // RecorderLease にラップして返却
        return PooledLease(recorder, semaphore)
    }

    /**
     * プールから貸し出された RecorderLease
     * release() でネイティブ側を解放しセマフォを返却する
     */
    class PooledLease(
        instance: UsbAudioRecorder,
        private val semaphore: Semaphore
    ) : RecorderLease {
        /**
         * Volatile so that a thread reading recorder sees the null written by release() on another
         * thread.
         */
        @Volatile
        private var activeRecorder: UsbAudioRecorder? = instance

        override val recorder: UsbAudioRecorder
            get() = activeRecorder ?: throw IllegalStateException("Already released")

        override fun release() {
            // A second call to release() only logs and returns, so the permit is not returned
            // twice through this path.
            val r = activeRecorder ?: run {
                SpatialLog.debug(TAG, "[RELEASE-SKIP] Already released")
                return
            }
            // Cleared before the background teardown starts, so recorder throws immediately even
            // while the native close is still running.
            activeRecorder = null

            // Move native close to background daemon thread.
            val thread = Thread({
                val startTime = System.currentTimeMillis()
                try {
                    SpatialLog.debug(TAG, "[RELEASE-START] Starting UsbAudioRecorder release")

                    // Teardown runs in this order: stop transfer, close device, power off, release
                    // EMS. An exception at any step skips the remaining steps and goes to the
                    // catch.
                    r.stopTransfer()
                    r.closeDevice()
                    r.powerOff()
                    r.releaseEms()
                    SpatialLog.debug(TAG, "[RELEASE-NATIVE-DONE] UsbAudioRecorder native release completed")

                    val elapsed = System.currentTimeMillis() - startTime
                    // A slow teardown is only logged; for example, a teardown that takes 3500 ms
                    // logs a warning and still releases the permit normally.
                    if (elapsed > 3000) {
                        SpatialLog.warn(TAG, "[RELEASE-SLOW] UsbAudioRecorder release took ${elapsed}ms (threshold: 3000ms); the native driver may be unresponsive")
                    }
                } catch (e: Exception) {
                    SpatialLog.error(TAG, "[RELEASE-ERROR] UsbAudioRecorder ownership release error", e)
                } finally {
                    val before = semaphore.availablePermits
                    SpatialLog.debug(TAG, "[RELEASE-SEMAPHORE-BEFORE] permits: $before | About to release semaphore")
                    // Runs in finally, so the permit comes back even when the teardown throws.
                    semaphore.release()
                    val after = semaphore.availablePermits
                    SpatialLog.debug(TAG, "[RELEASE-SEMAPHORE-AFTER] permits: $after | Semaphore released successfully | Changed: $before -> $after")
                    // Once the holder releases, the pool should be back to its single permit; any
                    // other count is only logged.
                    if (after != 1) {
                        SpatialLog.warn(TAG, "[RELEASE-WARNING] Unexpected permits count after release: $after (expected: 1) | This may indicate multiple Pool instances or double release")
                    }
                }
            }, "UsbAudioRecorderPool-release")
            // A daemon thread, so a pending teardown does not keep the process alive.
            thread.isDaemon = true
            // release() returns at once; the permit returns only when this thread finishes.
            thread.start()
        }
    }
}
