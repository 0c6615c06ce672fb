/*
 * Checks how MidiDeviceHandler.deviceAddress picks a key for a device. Both MidiDeviceInfo objects
 * share id 7 and the same properties bundle, which holds a Bluetooth device. Only the one typed
 * TYPE_BLUETOOTH returns that device's address. The one typed TYPE_USB returns its numeric id as
 * the string "7".
 */
package com.ixnotra.fluttermidicommand;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiDeviceHandlerTest {
    @Test
    public void bluetoothDevicesGoByAddressOthersByNumericId() {
        Bundle properties = new Bundle();
        properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC"));
        MidiDeviceInfo bluetooth = new MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, 7, 1, 1, new String[] {"in"}, new String[] {"out"}, properties, false, 0);
        MidiDeviceInfo usb = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 7, 1, 1, new String[] {"in"}, new String[] {"out"}, properties, false, 0);
        assertEquals("00:11:22:AA:BB:CC", MidiDeviceHandler.Companion.deviceAddress(bluetooth));
        assertEquals("7", MidiDeviceHandler.Companion.deviceAddress(usb));
    }
}
