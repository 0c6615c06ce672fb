/*
 * Holds the shared state of one MIDI device (its id and type strings, the opened device, an
 * optional receiver and an optional data listener), leaving opening and the handling of incoming
 * bytes to subclasses, and gives a helper that turns a device's info into an identifying string.
 */
package com.ixnotra.fluttermidicommand

import android.bluetooth.BluetoothDevice
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiReceiver
import listeners.MidiDataListener

abstract class MidiDeviceHandler(id: String, type: String) {
    val deviceId: String = id
    val deviceType: String = type
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var midiDevice: MidiDevice
    var receiver: MidiReceiver? = null
    var listener: MidiDataListener? = null

    abstract fun open()
    abstract fun onData(data: ByteArray, timestamp: Long?)

    companion object {
        // Bluetooth devices are identified by their address, all others by their numeric id
        fun deviceAddress(info: MidiDeviceInfo): String {
            return if (info.type == MidiDeviceInfo.TYPE_BLUETOOTH) {
                val bluetoothDevice = info.properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE) as BluetoothDevice
                bluetoothDevice.address
            } else {
                info.id.toString()
            }
        }
    }
}
