package usbmidi;

import java.io.IOException;

/**
 * Where MIDI bytes go (the shape of android.media.midi.MidiReceiver): a sender calls send, the
 * receiver takes them in onSend. The one receiver base of the USB-MIDI driver: the TX port
 * (MidiInputPort), the RX fan-out (midi.AudioEffects) and the session's receiver extend it.
 */
public abstract class MidiReceiver {
    public abstract void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException;

    public void send(byte[] msg, int offset, int count, long timestamp) throws IOException {
        onSend(msg, offset, count, timestamp);
    }
}
