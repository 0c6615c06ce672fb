package app.midi.handler;

/** A MIDI device that cannot be connected any more without a reset of the USB hardware. */
public class DeviceClosedException extends Exception {
    public DeviceClosedException(String message) {
        super(message);
    }
}
