package com.draratro.spatialsound.usbdriver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import app.audio.format.PcmEncoding;
import app.pitch.PcmConverter;
import app.pitch.UsbDeviceChecker;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import midi.DataReceiver;
import transport.MidiDataSender;

/**
 * Stand-in for the product's own USB audio driver (the vendor's UsbAudioRecorder, missing with its
 * native library; no registry serves it). It is one USB microphone device: open() takes a device
 * that is attached to the UsbManager with permission (the start and the tests attach one through
 * Robolectric's UsbManager shadow), p() lists the audio parameters the device offers (4 channels of
 * packed 24-bit PCM, 2 channels of 16-bit PCM), x() prepares one of them at a sample rate, J()
 * starts and L() stops the transfer. While transferring it hands the data listener (I) one buffer
 * of 10 ms every 10 ms of the app's clock (posted on the main looper): little-endian PCM in the
 * prepared format holding what its microphones hear, MicSignal (the file of the start's
 * "mic FILE", or a test tone). A device detached during a transfer ends it with
 * ERROR_DEVICE_DETACHED to the status listener (H). The one-letter names are the driver's own as
 * the app calls them; KeyPath is its status.
 * MIDI: the UM microphone has a USB-MIDI interface of MIDI_PORTS ports each way (getMidiPortCount;
 * other devices have none). openMidi/closeMidi open and close it (usbmidi.MidiManager does, apart
 * from the audio open); the interface is a loopback: the bytes written to TX port n (sendData)
 * are read back, message by message, from RX port n (read).
 */
public final class UsbAudioRecorder implements DataReceiver, MidiDataSender {
    /** The driver's status answer. */
    public enum KeyPath {
        SUCCESS, ERROR_NOT_OPEN, ERROR_NOT_PREPARED, ERROR_INVALID_PARAMETER, ERROR_DEVICE_DETACHED
    }

    public enum OpenResult {
        SUCCESS, ERROR_NO_DEVICE, ERROR_NO_PERMISSION
    }

    public enum AudioFormat {
        USB_AUDIO_FORMAT_PCM_16_BIT, USB_AUDIO_FORMAT_PCM_24_BIT_PACKED, USB_AUDIO_FORMAT_PCM_32_BIT, USB_AUDIO_FORMAT_PCM_FLOAT
    }

    /** One input format of the device: sample format and channel count. */
    public static final class AudioParameter {
        private final AudioFormat format;
        private final int channels;

        public AudioParameter(AudioFormat format, int channels) {
            this.format = format;
            this.channels = channels;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getChannels() {
            return channels;
        }

        @Override
        public String toString() {
            return format + "x" + channels;
        }
    }

    /** Receives each buffer of captured PCM. */
    public interface AudioDataListener {
        void onAudioData(byte[] data);
    }

    private static final long PERIOD_MS = 10;
    private static final AudioParameter[] PARAMETERS = {
            new AudioParameter(AudioFormat.USB_AUDIO_FORMAT_PCM_24_BIT_PACKED, 4),
            new AudioParameter(AudioFormat.USB_AUDIO_FORMAT_PCM_16_BIT, 2)};
    private static UsbAudioRecorder instance;

    private final Context context;
    private final UsbManager usbManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delivery = this::deliver;
    private UsbDevice device;
    private AudioParameter prepared;
    private int sampleRate;
    private AudioDataListener dataListener;
    private RecordingListener statusListener;
    private MicSignal signal;
    private boolean transferring;

    private UsbAudioRecorder(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The one driver of the application. */
    public static synchronized UsbAudioRecorder getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new UsbAudioRecorder(application);
        }
        return instance;
    }

    public synchronized OpenResult open(UsbDevice usbDevice) {
        if (!usbManager.getDeviceList().containsKey(usbDevice.getDeviceName())) {
            return OpenResult.ERROR_NO_DEVICE;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            return OpenResult.ERROR_NO_PERMISSION;
        }
        device = usbDevice;
        prepared = null;
        return OpenResult.SUCCESS;
    }

    /** The parameters the open device offers; none while closed. */
    public synchronized AudioParameter[] p() {
        return device == null ? new AudioParameter[0] : PARAMETERS.clone();
    }

    /** Prepares one of p()'s parameters at a sample rate. */
    public synchronized KeyPath x(AudioParameter parameter, int rate) {
        if (device == null) {
            return KeyPath.ERROR_NOT_OPEN;
        }
        if (!Arrays.asList(PARAMETERS).contains(parameter) || rate <= 0) {
            return KeyPath.ERROR_INVALID_PARAMETER;
        }
        prepared = parameter;
        sampleRate = rate;
        return KeyPath.SUCCESS;
    }

    public synchronized void I(AudioDataListener listener) {
        dataListener = listener;
    }

    public synchronized void H(RecordingListener listener) {
        statusListener = listener;
    }

    /** Starts the transfer. */
    public synchronized KeyPath J() {
        if (device == null) {
            return KeyPath.ERROR_NOT_OPEN;
        }
        if (prepared == null) {
            return KeyPath.ERROR_NOT_PREPARED;
        }
        if (!transferring) {
            transferring = true;
            signal = MicSignal.open(sampleRate);
            handler.postDelayed(delivery, PERIOD_MS);
        }
        return KeyPath.SUCCESS;
    }

    /** Stops the transfer. */
    public synchronized KeyPath L() {
        if (device == null) {
            return KeyPath.ERROR_NOT_OPEN;
        }
        stopTransfer();
        return KeyPath.SUCCESS;
    }

    public synchronized void stopTransfer() {
        transferring = false;
        handler.removeCallbacks(delivery);
    }

    public synchronized void closeDevice() {
        stopTransfer();
        device = null;
        prepared = null;
    }

    /** The stand-in device has no power state of its own. */
    public void powerOff() {
    }

    /** Lets go of the listeners. */
    public synchronized void releaseEms() {
        dataListener = null;
        statusListener = null;
    }

    private void deliver() {
        AudioDataListener listener;
        RecordingListener detached = null;
        byte[] data = null;
        synchronized (this) {
            if (!transferring) {
                return;
            }
            listener = dataListener;
            if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
                stopTransfer();
                detached = statusListener;
            } else {
                int frames = (int) (sampleRate * PERIOD_MS / 1000);
                int channels = prepared.getChannels();
                float[] samples = new float[frames * channels];
                signal.read(samples, 0, frames, channels);
                PcmEncoding encoding = prepared.getFormat() == AudioFormat.USB_AUDIO_FORMAT_PCM_16_BIT ? PcmEncoding.PCM_16 : PcmEncoding.PCM_24;
                data = PcmConverter.allocateSamples(encoding, samples.length);
                for (int i = 0; i < samples.length; i++) {
                    PcmConverter.writeSample(data, encoding, samples[i], i);
                }
                handler.postDelayed(delivery, PERIOD_MS);
            }
        }
        if (detached != null) {
            detached.onRecordingResult(KeyPath.ERROR_DEVICE_DETACHED);
        } else if (data != null && listener != null) {
            listener.onAudioData(data);
        }
    }

    // ---- MIDI ----

    private static final int MIDI_PORTS = 2;
    private UsbDevice midiDevice;
    private LinkedBlockingDeque<byte[]>[] loopback;

    /** The MIDI ports each way of that device's USB-MIDI interface. */
    public int getMidiPortCount(UsbDevice usbDevice) {
        return UsbDeviceChecker.isSupportedDevice(usbDevice) ? MIDI_PORTS : 0;
    }

    /** Opens the MIDI interface of an attached device with permission. */
    @SuppressWarnings("unchecked")
    public synchronized KeyPath openMidi(UsbDevice usbDevice) {
        if (getMidiPortCount(usbDevice) == 0) {
            return KeyPath.ERROR_INVALID_PARAMETER;
        }
        if (!usbManager.getDeviceList().containsKey(usbDevice.getDeviceName()) || !usbManager.hasPermission(usbDevice)) {
            return KeyPath.ERROR_DEVICE_DETACHED;
        }
        if (midiDevice == null) {
            loopback = new LinkedBlockingDeque[MIDI_PORTS];
            for (int i = 0; i < MIDI_PORTS; i++) {
                loopback[i] = new LinkedBlockingDeque<>();
            }
        }
        midiDevice = usbDevice;
        return KeyPath.SUCCESS;
    }

    /** Closes the MIDI interface; bytes not yet read are dropped. */
    public synchronized void closeMidi() {
        midiDevice = null;
    }

    @Override
    public synchronized KeyPath sendData(int port, byte[] data, int offset, int count, long timeoutMs) {
        if (midiDevice == null) {
            return KeyPath.ERROR_NOT_OPEN;
        }
        if (port < 0 || port >= MIDI_PORTS || offset < 0 || count <= 0 || offset + count > data.length) {
            return KeyPath.ERROR_INVALID_PARAMETER;
        }
        loopback[port].add(Arrays.copyOfRange(data, offset, offset + count));
        return KeyPath.SUCCESS;
    }

    @Override
    public int read(int port, byte[] buffer, int timeoutMs) throws IOException {
        LinkedBlockingDeque<byte[]> queue;
        synchronized (this) {
            if (midiDevice == null) {
                throw new IOException("MIDI interface is not open");
            }
            if (port < 0 || port >= MIDI_PORTS) {
                throw new IOException("No MIDI port " + port);
            }
            queue = loopback[port];
        }
        byte[] message;
        try {
            message = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        if (message == null) {
            return 0;
        }
        int count = Math.min(message.length, buffer.length);
        System.arraycopy(message, 0, buffer, 0, count);
        if (count < message.length) {
            queue.addFirst(Arrays.copyOfRange(message, count, message.length));
        }
        return count;
    }
}
