/*
 * Asks the user for access to one USB device and suspends until the system answers. It returns
 * false without a USB host feature or a UsbManager, and returns true at once if access is already
 * held. Otherwise it registers a non-exported PermissionReceiver for a private action and then
 * calls UsbManager.requestPermission with a PendingIntent for that action. The receiver resumes
 * the suspended call with the granted flag, and a false answer is checked again with
 * hasPermission. The finally block unregisters the receiver and cancels the PendingIntent on every
 * exit path, including errors and cancellation.
 */
package app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import app.pitch.SpatialLog
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class UsbPermissionRequester(
    private val context: Context
) {
    suspend fun requestPermission(device: UsbDevice): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            SpatialLog.warn(TAG, "This Android device doesn't have USB_HOST feature")
            return false
        }

        val usbManager = ContextCompat.getSystemService(context, UsbManager::class.java)
        if (usbManager == null) {
            SpatialLog.error(TAG, "USB feature is unavailable")
            return false
        }

        if (usbManager.hasPermission(device)) {
            SpatialLog.debug(TAG, "Access to the mic has been already granted: \"${device.deviceName}\"")
            return true
        }

        val receiver = PermissionReceiver(device)
        // FLAG_MUTABLE lets the system add the device and granted extras to the broadcast, and
        // setPackage below limits delivery to this app.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flag
            )

        return try {
            val granted = suspendCancellableCoroutine<Boolean> { continuation ->
                receiver.continuation = continuation

                ContextCompat.registerReceiver(
                    context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED
                )
                usbManager.requestPermission(device, pendingIntent)
                SpatialLog.debug(TAG, "Request USB permission for ${device.deviceName}")
            }
            if (granted) {
                true
            } else {
                // A false answer is checked against UsbManager again, so the call returns true
                // whenever hasPermission reports access despite the broadcast.
                val hasPermission = usbManager.hasPermission(device)
                SpatialLog.warn(
                    TAG,
                    "The USB permission was not granted. As a workaround, the determination was performed again: $hasPermission"
                )
                hasPermission
            }
        } catch (e: CancellationException) {
            SpatialLog.info(TAG, "Requesting USB permission has been canceled")
            throw e
        } finally {
            context.unregisterReceiver(receiver)
            pendingIntent.cancel()
            SpatialLog.debug(TAG, "Requesting USB permission has finished")
        }
    }

    private class PermissionReceiver(private val targetDevice: UsbDevice) : BroadcastReceiver() {
        lateinit var continuation: Continuation<Boolean>

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_USB_PERMISSION) {
                SpatialLog.warn(TAG, "Unknown broadcast was received: \"${intent.action}\"")
                return
            }

            val device: UsbDevice? =
                IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            // Matching uses UsbDevice equality, and a missing extra (null) is also rejected
            // because targetDevice is non-null.
            if (device != targetDevice) {
                SpatialLog.warn(
                    TAG, "A permission broadcast for unknown device was received: ${device?.deviceName}"
                )
                return
            }

            // If the extra is missing, the answer is treated as denied.
            val result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            SpatialLog.debug(TAG, "USB permission request was responded: $result (${device?.deviceName})")

            // Resuming returns control to requestPermission, whose finally block unregisters this
            // receiver.
            continuation.resume(result)
        }
    }

    private companion object {
        const val ACTION_USB_PERMISSION =
            "com.example.audiotool.plugin.USB_PERMISSION"
        val TAG: String = UsbPermissionRequester::class.java.simpleName
    }
}
