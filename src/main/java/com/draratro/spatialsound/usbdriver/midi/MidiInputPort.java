/*
 * A MIDI receiver that checks each outgoing byte range and forwards it through a MidiDataSender to
 * one port index, counting the bytes that were accepted. onSend accepts either one framed SysEx
 * message or a run of 3-byte Control Change messages limited to the NRPN controllers. It throws
 * IOException for anything else or for a non-SUCCESS send status. close sets a shared
 * AtomicBoolean once, after which every onSend fails, and reports the closure to the listener on
 * the supplied executor.
 */
package com.draratro.spatialsound.usbdriver.midi;

import kotlin.text.StringsKt;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

import transport.MidiDataSender;

import usbmidi.MidiReceiver;

import java.util.Locale;

public final class MidiInputPort extends MidiReceiver implements java.io.Closeable {

    public static final MidiInputPortCompanion companion = new MidiInputPortCompanion();

    public static final class MidiInputPortCompanion {
        public MidiInputPortCompanion() {
        }
    }

    public final java.util.concurrent.atomic.AtomicBoolean closed;
    public final MidiDataSender dataSender;
    public final java.util.concurrent.ExecutorService executor;
    public final PortStateListener listener;
    public final int portIndex;
    /**
     * Incremented only after sendData returns SUCCESS, so rejected or failed sends never add to
     * the count.
     */
    public final java.util.concurrent.atomic.AtomicInteger bytesSent = new java.util.concurrent.atomic.AtomicInteger();

    public MidiInputPort(int portIndex, PortStateListener listener, java.util.concurrent.ExecutorService executor, MidiDataSender dataSender) {
        super();
        this.portIndex = portIndex;
        this.listener = listener;
        this.executor = executor;
        this.dataSender = dataSender;
        this.closed = new java.util.concurrent.atomic.AtomicBoolean(false);
    }

    /**
     * Static helper that runs on the executor thread. A null listener means nobody is told, and
     * the state passed is always 0 with active false.
     */
    public static final void notifyPortClosed(MidiInputPort midiInputPort, MidiDeviceInfo.PortInfo portInfo) {
        PortStateListener listener = midiInputPort.listener;
        if (listener != null) {
            listener.onPortStateChanged(portInfo, 0, false);
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        // compareAndSet makes close idempotent: only the first caller schedules the notification,
        // and later calls do nothing.
        if (this.closed.compareAndSet(false, true)) {
            final MidiDeviceInfo.PortInfo portInfo = new MidiDeviceInfo.PortInfo(1, this.portIndex, "");
            final MidiInputPort midiInputPort = this;
            try {
                this.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        MidiInputPort.notifyPortClosed(midiInputPort, portInfo);
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException unused) {
                // An executor that is shutting down refuses the task, so the closure is logged
                // instead of reported, but the port still counts as closed.
                android.util.Log.w("MidiInputPort", "Could not notify port state change for closing input port " + this.portIndex + ", executor is shutting down");
            }
        }
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws java.io.IOException {
        if (this.closed.get()) {
            throw new java.io.IOException("Failed to send MIDI data: MIDI Input Port is closed");
        }
        if (data == null) {
            throw new java.io.IOException("Failed to send MIDI data: MIDI message data is null");
        }
        // Checked before any byte is read, so the SysEx and NRPN checks below can index
        // data[offset] through data[offset + count - 1] without going out of bounds.
        if (offset < 0 || count < 0 || offset + count > data.length) {
            throw new java.io.IOException("offset or count out of range");
        }
        // A message starting with 0xF0 is SysEx; everything else must be NRPN
        if (count > 0 && data[offset] == -16) {
            if (count < 2 || data[(offset + count) - 1] != -9) {
                throw new java.io.IOException("Invalid SysEx format: must start with 0xF0 and end with 0xF7");
            }
        } else {
            validateNrpn(data, offset, count);
        }
        UsbAudioRecorder.KeyPath status = this.dataSender.sendData(this.portIndex, data, offset, count, 300L);
        if (status != UsbAudioRecorder.KeyPath.SUCCESS) {
            throw new java.io.IOException("Failed to send MIDI data: status = " + status);
        }
        this.bytesSent.addAndGet(count);
    }

    public final boolean isClosed() {
        return this.closed.get();
    }

    // Each message is a 3-byte Control Change: status, controller, value
    public final void validateNrpn(byte[] data, int offset, int count) throws java.io.IOException {
        if (count % 3 != 0) {
            throw new java.io.IOException("Invalid NRPN data length: " + count
                    + " bytes. Control Change messages must be in multiples of 3 bytes");
        }
        int end = offset + count;
        int position = offset;
        // Example: the bytes B3 63 05 pass, since 0xB3 & 0xF0 is 0xB0 (176), controller 0x63 is 99
        // and 5 is below 0x80. A first byte of 0x93 would fail with position 0 and hex 93.
        while (position < end) {
            int status = data[position] & 255;
            int controller = data[position + 1] & 255;
            int value = data[position + 2] & 255;
            if ((status & 240) != 176) {
                // Error positions are relative to offset and point at the bad byte: the status at
                // +0, the controller at +1 and the value at +2. Hex is padded to two upper-case
                // digits, so 10 prints as 0A.
                String hex = StringsKt.padStart(Integer.toString(status, 16), 2, '0').toUpperCase(Locale.ROOT);
                throw new java.io.IOException("Invalid NRPN message at position " + (position - offset)
                        + ": Expected Control Change status (0xB0-0xBF) but found 0x" + hex
                        + ". Only NRPN messages (Control Change) are supported");
            }
            if (controller != 6 && controller != 38) {
                switch (controller) {
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                        break;
                    default:
                        String hex = StringsKt.padStart(Integer.toString(controller, 16), 2, '0').toUpperCase(Locale.ROOT);
                        throw new java.io.IOException("Invalid NRPN controller at position " + (position - offset + 1)
                                + ": Found CC#" + controller + " (0x" + hex
                                + "). Only NRPN controllers are supported: CC#99/98 (NRPN MSB/LSB), CC#6/38 (Data Entry), CC#96/97 (Inc/Dec)");
                } // switch
            }
            if ((value & 128) != 0) {
                String hex = StringsKt.padStart(Integer.toString(value, 16), 2, '0').toUpperCase(Locale.ROOT);
                throw new java.io.IOException("Invalid controller value at position " + (position - offset + 2)
                        + ": Must be < 0x80 but found 0x" + hex);
            }
            position += 3;
        }
    }
}
