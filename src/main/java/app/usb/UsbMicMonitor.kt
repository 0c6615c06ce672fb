/*
 * Turns USB attach and detach broadcasts into a cold Flow of MicSource values. observeDevices
 * returns an empty flow when the device lacks USB host support or has no UsbManager. Otherwise
 * each collection first emits every already connected device accepted by the predicate as
 * ExternalUsbMic. It then registers a UsbAttachReceiver, which emits ExternalUsbMic on attach and
 * UmUsbMic on detach, each wrapping a UsbMic built by createDevice. The receiver stays registered
 * until the collector stops, and each new collection takes its own snapshot and registers its own
 * receiver.
 */
package app.usb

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow

class UsbMicMonitor(
    private val context: Context,
    private val permissionRequester: UsbPermissionRequester,
    private val usbAudioRecorderPool: UsbAudioRecorderPool
) {
    /**
     * The given scope is handed to every UsbMic this flow creates, including those built only to
     * report a detach.
     */
    fun observeDevices(coroutineScope: CoroutineScope): Flow<MicSource> {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            SpatialLog.warn(TAG, "This Android device doesn't have USB_HOST feature")
            return emptyFlow()
        }

        val usbManager = ContextCompat.getSystemService(context, UsbManager::class.java)
        if (usbManager == null) {
            SpatialLog.error(TAG, "USB feature is unavailable")
            return emptyFlow()
        }

        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val micPredicate: (UsbDevice) -> Boolean = { device -> assumeMicrophone(device) }
        val usbMicFactory: (UsbDevice) -> UsbMic = { device -> createDevice(device, coroutineScope) }

        return callbackFlow {
            val receiver = UsbAttachReceiver(this, micPredicate, usbMicFactory)

            val microphones =
                usbManager.deviceList.filterValues(micPredicate)
                    .values.map { device -> usbMicFactory(device) }
            // These sends happen before the receiver is registered, so the snapshot of connected
            // devices always reaches the collector ahead of any live attach or detach event.
            for (usbMic in microphones) {
                trySendBlocking(MicSource.ExternalUsbMic(usbMic))
            }

            context.registerReceiver(receiver, filter)
            SpatialLog.debug(TAG, "USB attachment/detachment receiver has been registered")
            // awaitClose keeps the producer suspended until the collector cancels or the channel
            // closes, and only then unregisters the receiver; a callbackFlow block that returns
            // without it fails with an IllegalStateException.
            awaitClose { unregisterMicReceiver(receiver) }
        }
    }

    // Every USB device is treated as a microphone.
    private fun assumeMicrophone(device: UsbDevice): Boolean {
        // Because this always returns true, micPredicate never rejects a device, and the
        // receiver's "isn't a microphone" branch is not reached.
        SpatialLog.info(TAG, "Assume the USB device is a mic: ${device.deviceName}")
        return true
    }

    private fun createDevice(device: UsbDevice, scope: CoroutineScope): UsbMic {
        return UsbMic(device, permissionRequester, usbAudioRecorderPool, scope)
    }

    private fun unregisterMicReceiver(receiver: UsbAttachReceiver) {
        context.unregisterReceiver(receiver)
        SpatialLog.debug(TAG, "USB attachment/detachment receiver has been unregistered")
    }

    /**
     * Holds the same ProducerScope as the snapshot step, so live events go into the channel the
     * collector is already reading.
     */
    private class UsbAttachReceiver(
        private val producerScope: ProducerScope<MicSource>,
        private val micPredicate: (UsbDevice) -> Boolean,
        private val usbMicFactory: (UsbDevice) -> UsbMic
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val device: UsbDevice? =
                IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            // A broadcast without a device extra is logged and dropped, with no value emitted.
            if (device == null) {
                SpatialLog.error(TAG, "No device extras in action \"${intent.action}\"")
                return
            } else if (!micPredicate(device)) {
                SpatialLog.debug(
                    TAG, "Ignore the device, which isn't a microphone: \"${device.deviceName}\""
                )
                return
            }

            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    SpatialLog.debug(TAG, "A USB mic attached: \"${device.deviceName}\"")
                    // Registered without a Handler, onReceive runs on the main thread, so
                    // trySendBlocking stalls that thread whenever the channel buffer is full.
                    producerScope.trySendBlocking(MicSource.ExternalUsbMic(usbMicFactory(device)))
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    SpatialLog.debug(TAG, "A USB mic detached: \"${device.deviceName}\"")
                    // A fresh UsbMic is built for the detached device, so this value is a
                    // different instance from the one emitted on attach and shares only the
                    // UsbDevice.
                    producerScope.trySendBlocking(MicSource.UmUsbMic(usbMicFactory(device)))
                }
                else -> {
                    SpatialLog.warn(TAG, "Unknown broadcast was received: \"${intent.action}\"")
                }
            }
        }
    }

    private companion object {
        val TAG: String = UsbMicMonitor::class.java.simpleName
    }
}
