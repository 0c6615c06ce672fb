package midi;

import java.io.IOException;

import usbmidi.MidiReceiver;

/**
 * A source of MIDI bytes (the shape of android.media.midi.MidiSender): connect hands it the
 * receiver its bytes go to.
 */
public abstract class AudioProcessor {
    public void connect(MidiReceiver receiver) throws IOException {
        onConnect(receiver);
    }

    public abstract void onConnect(MidiReceiver receiver) throws IOException;
}
