/*
 * Checks a USB-MIDI port layer that runs over the microphone's driver under Robolectric. Setup
 * installs the host USB support, attaches the mic, takes the first byte-stream device from
 * MidiManager and opens it through a main-looper callback. Each test opens a TX (input) port and
 * listens on an RX (output) port, then asserts what comes back. Bytes arriving on RX are copied
 * into the shared received list under its lock, and tests poll its size through DartSide.waitFor.
 * Teardown closes the device, and the first test shows that this also closes a TX port still open
 * on it.
 */
package com.draratro.spatialsound.usbdriver.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

import host.DartSide;
import host.HostUsb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbmidi.MidiManager;
import usbmidi.MidiReceiver;

/** The USB-MIDI port library over the microphone's driver: open a device, send on TX, read back on RX. */
@RunWith(RobolectricTestRunner.class)
public class MidiPortsTest {
    /**
     * Three control-change messages with status 0xB0, to controllers 99, 98 and 6. These nine
     * bytes are the shape the TX port accepts and loops back as NRPN.
     */
    private static final byte[] NRPN = {(byte) 0xB0, 99, 1, (byte) 0xB0, 98, 2, (byte) 0xB0, 6, 100};

    private Application app;
    private MidiDevice device;
    /**
     * The receiver adds to this list from its callback, and receivedCount reads its size, both
     * under synchronized(received).
     */
    private final List<byte[]> received = new ArrayList<>();

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        HostUsb.install(app);
        HostUsb.attachUmMic(app);
        MidiManager manager = MidiManager.Companion.getInstance(app);
        MidiDeviceInfo info = manager.getDevices(MidiManager.TRANSPORT_MIDI_BYTE_STREAM).iterator().next();
        MidiDevice[] opened = new MidiDevice[1];
        // openDevice hands the device to the callback through the main-looper handler, so
        // opened[0] is set only when the looper is idled on the next line. The one-slot array lets
        // the lambda store a result that a local variable could not hold.
        manager.openDevice(info, midiDevice -> opened[0] = midiDevice, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        device = opened[0];
    }

    @After
    public void close() {
        device.close();
    }

    /**
     * Opens RX port portNumber and connects a receiver that keeps only the count bytes starting at
     * offset. A message framed inside a larger buffer is therefore stored on its own.
     */
    private MidiOutputPort listen(int portNumber) throws IOException {
        MidiOutputPort rx = device.openOutputPort(portNumber);
        rx.connect(new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                synchronized (received) {
                    received.add(Arrays.copyOfRange(msg, offset, offset + count));
                }
            }
        });
        return rx;
    }

    private int receivedCount() {
        synchronized (received) {
            return received.size();
        }
    }

    @Test
    public void bytesSentOnATxPortComeBackOnItsRxPort() throws Exception {
        // The device reports two TX ports, so index 1 here and index 0 in the other tests are both
        // in range.
        assertEquals(2, device.getInfo().getInputPortCount());
        MidiInputPort tx = device.openInputPort(1);
        listen(1);

        tx.send(NRPN, 0, NRPN.length, 0);
        // Delivery to RX is asynchronous, so the test polls until exactly one message has arrived,
        // or fails when waitFor's limit of 2000 passes.
        assertTrue(DartSide.waitFor(() -> receivedCount() == 1, 2000));
        assertArrayEquals(NRPN, received.get(0));
        // bytesSent counts the payload bytes written, here the nine NRPN bytes.
        assertEquals(NRPN.length, tx.bytesSent.get());

        // Closing the device must also close the TX port that was opened from it.
        device.close();
        assertTrue(tx.isClosed());
    }

    @Test
    public void txPortSendsOnlySysExOrNrpnControlChange() throws Exception {
        MidiInputPort tx = device.openInputPort(0);
        listen(0);
        // Each row pairs a message in hex with text that its IOException must contain: a SysEx
        // with no F7 end, a lone F0, a four-byte control-change run that is not a whole NRPN, a
        // note-on, CC 7, and a data byte of 0x80, which needs more than seven bits.
        String[][] refused = {
                {"F0 01 02", "Invalid SysEx format"},
                {"F0", "Invalid SysEx format"},
                {"B0 63 01 B0", "Invalid NRPN data length: 4 bytes"},
                {"90 3C 64", "found 0x90"},
                {"B3 07 64", "Found CC#7 (0x07)"},
                {"B0 06 80", "Must be < 0x80 but found 0x80"},
        };
        // Splits each row on spaces and parses every part as base-16. The byte cast turns values
        // above 0x7F, such as F0 or B3, into the negative bytes that MIDI status bytes become in
        // Java.
        for (String[] message : refused) {
            String[] hex = message[0].split(" ");
            byte[] data = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                data[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            try {
                tx.send(data, 0, data.length, 0);
                // Reached only if send accepts the message; the failure text then names the
                // message that got through.
                fail(message[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(message[1]));
            }
        }
        // The zero padding on both sides checks that send honours offset 1 and count 3. bytesSent
        // becomes 3, and RX receives only F0 7F F7.
        byte[] framed = {0x00, (byte) 0xF0, 0x7F, (byte) 0xF7, 0x00};
        tx.send(framed, 1, 3, 0);
        assertEquals(3, tx.bytesSent.get());
        assertTrue(DartSide.waitFor(() -> receivedCount() == 1, 2000));
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x7F, (byte) 0xF7}, received.get(0));

        // Once the port is closed, send fails with a fixed port-closed message instead of reaching
        // the driver.
        tx.close();
        try {
            tx.send(framed, 1, 3, 0);
            fail();
        } catch (IOException e) {
            assertEquals("Failed to send MIDI data: MIDI Input Port is closed", e.getMessage());
        }
    }

    @Test
    public void aClosedDriverFailsTheSendAndEndsTheRxPort() throws Exception {
        MidiOutputPort rx = listen(0);
        // The TX port is built directly over the recorder singleton, with no device behind it.
        // Closing the driver's MIDI side beneath it then makes send report the driver status
        // ERROR_NOT_OPEN.
        MidiInputPort tx = new MidiInputPort(0, null, Executors.newSingleThreadExecutor(), UsbAudioRecorder.getInstance(app));
        UsbAudioRecorder.getInstance(app).closeMidi();

        try {
            tx.send(NRPN, 0, NRPN.length, 0);
            fail();
        } catch (IOException e) {
            assertEquals("Failed to send MIDI data: status = ERROR_NOT_OPEN", e.getMessage());
        }
        // A failed send leaves the byte counter at 0.
        assertEquals(0, tx.bytesSent.get());
        // Closing the driver must also end the RX port opened before it, which the test waits for.
        assertTrue(DartSide.waitFor(rx::isClosed, 2000));
    }
}
