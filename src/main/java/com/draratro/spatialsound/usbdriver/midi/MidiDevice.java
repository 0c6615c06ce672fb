package com.draratro.spatialsound.usbdriver.midi;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import usbmidi.MidiManager;

/**
 * One open handle of a USB-MIDI device (the shape of android.media.midi.MidiDevice over the
 * product's USB driver). It opens the device's TX ports (MidiInputPort, writing through the
 * driver) and RX ports (MidiOutputPort, reading from it), hears when a port closes, and tells the
 * manager whenever a port opens or closes. close() closes its ports and lets go of the device.
 */
public final class MidiDevice implements PortStateListener {
    private final MidiDeviceInfo info;
    private final MidiManager manager;
    private final UsbAudioRecorder driver;
    /** Runs the ports' closed notices. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<MidiInputPort> inputPorts = new ArrayList<>();
    private final List<MidiOutputPort> outputPorts = new ArrayList<>();
    private boolean closed;

    public MidiDevice(MidiDeviceInfo info, MidiManager manager, UsbAudioRecorder driver) {
        this.info = info;
        this.manager = manager;
        this.driver = driver;
    }

    public MidiDeviceInfo getInfo() {
        return info;
    }

    /** The TX port of that number; null when there is none or the device is closed. */
    public MidiInputPort openInputPort(int portNumber) {
        MidiInputPort port;
        synchronized (this) {
            if (closed || portNumber < 0 || portNumber >= info.getInputPortCount()) {
                return null;
            }
            port = new MidiInputPort(portNumber, this, executor, driver);
            inputPorts.add(port);
        }
        manager.onDeviceStatusChanged(info);
        return port;
    }

    /** The RX port of that number, already reading; null when there is none or the device is closed. */
    public MidiOutputPort openOutputPort(int portNumber) {
        MidiOutputPort port;
        synchronized (this) {
            if (closed || portNumber < 0 || portNumber >= info.getOutputPortCount()) {
                return null;
            }
            port = new MidiOutputPort(portNumber, info.getId(), this, executor, driver);
            outputPorts.add(port);
        }
        manager.onDeviceStatusChanged(info);
        return port;
    }

    @Override
    public void onPortStateChanged(MidiDeviceInfo.PortInfo portInfo, int state, boolean active) {
        synchronized (this) {
            inputPorts.removeIf(MidiInputPort::isClosed);
            outputPorts.removeIf(MidiOutputPort::isClosed);
        }
        manager.onDeviceStatusChanged(info);
    }

    public void close() {
        List<MidiInputPort> inputs;
        List<MidiOutputPort> outputs;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            inputs = new ArrayList<>(inputPorts);
            outputs = new ArrayList<>(outputPorts);
        }
        inputs.forEach(MidiInputPort::close);
        outputs.forEach(MidiOutputPort::close);
        executor.shutdown();
        manager.onDeviceClosed(this);
    }
}
