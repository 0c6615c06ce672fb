package app.usb

import android.hardware.usb.UsbDevice
import app.pitch.UsbDeviceChecker
import app.usb.UsbAudioRecorderPool.RecorderLease
import audio.input.MicSource
import audio.input.VoiceRecorder
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext

/**
 * UsbMic - USB Audio 物理層
 *
 * 複数のコンポーネントが共有することができるようになる USB Audio 物理層
 * 権限チェックをサポート
 */
class UsbMic(
    private val device: UsbDevice,
    private val permissionRequester: UsbPermissionRequester,
    private val pool: UsbAudioRecorderPool,
    private val coroutineScope: CoroutineScope
) : MicSource {

    companion object {
        private val TAG: String = UsbMic::class.java.simpleName
    }

    /**
     * UsbMicの状態
     */
    private var lease: RecorderLease? = null
    private val listeners: MutableList<RecorderControl> = ArrayList()

    /**
     * Device に対する権限を確認
     * 権限が無い場合は Permission を要求する
     *
     * @return true 既に権限を保持 / 新規で権限を取得した 場合
     * @return false 権限再要求が拒否された場合
     */
    suspend fun requestPermission(): Boolean {
        // Only requests permission; no pool lease is taken here.
        return permissionRequester.requestPermission(device)
    }

    /**
     * UsbAudioRecorderPool のリースを開く
     *
     * @return true 開けた / false 開けなかった
     */
    suspend fun openLease(): Boolean {
        // Throws IllegalStateException while a lease is held; close() clears it.
        check(lease == null) { "Already opened" }

        // lease を取得
        lease = withContext(Dispatchers.IO) {
            // A null result (timeout, coordinator conflict or open failure) leaves lease null, so
            // this can be retried.
            pool.acquire(device)
        }

        return lease != null
    }

    /**
     * 権限の要求とリースの取得を同時に行う
     * @return true Device が使用できる / false => Device は使用できない状態
     */
    suspend fun isReady(): Boolean {
        // acquire permission
        if (requestPermission()) {
            // open lease
            return openLease()
        }

        return false
    }

    /**
     * 権限を取得しリースを開いて UsbAudioCapture を返す
     */
    override fun open(): CompletableFuture<VoiceRecorder?> {
        // Completes with null when permission is refused or no lease opens; an exception from
        // open() completes it exceptionally.
        return coroutineScope.future {
            // acquire permission
            var isLeased = requestPermission()
            if (!isLeased) {
                return@future null
            }

            // acquire lease
            if (lease == null || lease?.recorder == null) {
                isLeased = openLease()
                if (!isLeased) {
                    return@future null
                }
            }

            val currentLease = lease ?: return@future null
            // Ownership passes to the capture. close() here no longer releases it, and hasLease()
            // turns false.
            lease = null
            val capture = UsbAudioCapture(this@UsbMic, currentLease)

            // return capture mic
            return@future capture
        }
    }

    /**
     * Device の STOP / Recorder のクローズ
     */
    fun close() {
        // Releases only a lease still held here, not one handed to a capture.
        if (lease != null) {
            val l = lease
            lease = null
            // clean up lease
            l?.release()
        }

        // A listener must not call removeListener from close() during this loop, or iteration
        // fails.
        for (l in listeners) {
            l.close()
        }
        listeners.clear()
    }

    /**
     * @return true 既に使用中 / false 使用されていない
     */
    fun hasLease(): Boolean {
        return lease != null
    }

    fun addListener(control: RecorderControl) {
        // Duplicates are ignored, so each listener is closed once.
        if (listeners.contains(control)) return

        listeners.add(control)
    }

    fun removeListener(control: RecorderControl) {
        listeners.remove(control)
    }

    /**
     * True when the device is one UsbDeviceChecker supports (by vendor and product id); no
     * permission is checked.
     */
    fun isSupportedDevice(): Boolean {
        return UsbDeviceChecker.isSupportedDevice(device)
    }

    fun getDevice(): UsbDevice {
        return device
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }

    /**
     * Equality follows the device, matching hashCode, regardless of lease state.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UsbMic) return false

        // Check for same device
        return other.getDevice() == device
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("UsbMic{")
            .append("name=").append(device.deviceName).append(", ")
            .append("pid=").append(device.productId).append(", ")
            .append("vid=").append(device.vendorId).append(", ")
            .append("class=").append(device.deviceClass).append(", ")
            .append("subclass=").append(device.deviceSubclass).append(", ")
            .append("protocol=").append(device.deviceProtocol)
        sb.append("}")
        return sb.toString()
    }
}
