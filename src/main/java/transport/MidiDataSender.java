package transport;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

/** The USB driver's MIDI output: writes bytes to one TX port. */
public interface MidiDataSender {
    UsbAudioRecorder.KeyPath sendData(int port, byte[] data, int offset, int count, long timeoutMs);
}
