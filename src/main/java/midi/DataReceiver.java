package midi;

import java.io.IOException;

/** The USB driver's MIDI input: reads the bytes that arrived on one RX port. */
public interface DataReceiver {
    /**
     * Waits up to timeoutMs for bytes on the port and copies them into buffer.
     *
     * @return the number of bytes read, 0 when none came in time
     * @throws IOException when the port cannot be read (the device is closed or has no such port)
     */
    int read(int port, byte[] buffer, int timeoutMs) throws IOException;
}
