package usbmidi;

import com.draratro.spatialsound.usbdriver.midi.MidiDeviceInfo;

/** What a device-status callback is told: the device one of whose ports was opened or closed. */
public final class MidiDeviceStatus {
    public final MidiDeviceInfo deviceInfo;

    public MidiDeviceStatus(MidiDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
