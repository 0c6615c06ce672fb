package midi;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import usbmidi.MidiReceiver;

/**
 * Hands every message it receives on to each receiver connected through its sender (the shape of
 * android.media.midi's MidiDispatcher).
 */
public final class AudioEffects extends MidiReceiver {
    private final CopyOnWriteArrayList<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

    private final AudioProcessor sender = new AudioProcessor() {
        @Override
        public void onConnect(MidiReceiver receiver) {
            receivers.add(receiver);
        }
    };

    public AudioProcessor sender() {
        return sender;
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        for (MidiReceiver receiver : receivers) {
            receiver.send(msg, offset, count, timestamp);
        }
    }
}
