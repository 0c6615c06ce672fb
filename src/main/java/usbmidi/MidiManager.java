package usbmidi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;
import com.draratro.spatialsound.usbdriver.midi.EmptyListFactory;
import com.draratro.spatialsound.usbdriver.midi.MidiDevice;
import com.draratro.spatialsound.usbdriver.midi.MidiDeviceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * The MIDI side of the product's USB driver (the shape of android.media.midi.MidiManager): each
 * attached USB device whose driver reports MIDI ports (the UM microphone's USB-MIDI interface) is
 * one MIDI device, with a new id at each attach. It opens devices, and tells the registered
 * callbacks, on their executors, when a device is attached or detached and when one of its ports
 * opens or closes. A device that is detached has its open handles closed. One per application.
 */
public final class MidiManager {
    public static final int TRANSPORT_MIDI_BYTE_STREAM = 1;
    public static final int TYPE_USB = 1;
    public static final int PROTOCOL_UNKNOWN = -1;

    public static final Companion Companion = new Companion();

    private static MidiManager instance;

    public static final class Companion {
        private Companion() {
        }

        /** The application's manager; null where the device has no USB host. */
        public MidiManager getInstance(Context context) {
            synchronized (MidiManager.class) {
                Context application = context.getApplicationContext();
                if (instance == null || instance.context != application) {
                    UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
                    instance = usbManager == null ? null : new MidiManager(application, usbManager);
                }
                return instance;
            }
        }
    }

    public interface OnDeviceOpenedListener {
        /** The open device, or null when it could not be opened. */
        void onDeviceOpened(MidiDevice device);
    }

    public static class DeviceCallback {
        public void onDeviceAdded(MidiDeviceInfo info) {
        }

        public void onDeviceRemoved(MidiDeviceInfo info) {
        }

        public void onDeviceStatusChanged(MidiDeviceStatus status) {
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final UsbAudioRecorder driver;
    /** The MIDI devices by USB device name, in attach order. */
    private final Map<String, MidiDeviceInfo> devices = new LinkedHashMap<>();
    private final Map<Integer, UsbDevice> usbDevices = new HashMap<>();
    /** The open handles of each device id. */
    private final Map<Integer, List<MidiDevice>> openDevices = new HashMap<>();
    private final Map<DeviceCallback, Executor> callbacks = new LinkedHashMap<>();
    private int nextId = 1;

    private MidiManager(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
        this.driver = UsbAudioRecorder.getInstance(context);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attached(device);
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    MidiDeviceInfo info = attached(device);
                    if (info != null) {
                        notifyCallbacks(callback -> callback.onDeviceAdded(info));
                    }
                } else {
                    detached(device);
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private synchronized MidiDeviceInfo attached(UsbDevice device) {
        int ports = driver.getMidiPortCount(device);
        if (ports == 0 || devices.containsKey(device.getDeviceName())) {
            return null;
        }
        Bundle properties = new Bundle();
        properties.putString("name", device.getProductName());
        properties.putString("manufacturer", device.getManufacturerName());
        MidiDeviceInfo info = new MidiDeviceInfo(TYPE_USB, nextId++, ports, ports, new String[ports],
                new String[ports], properties, false, PROTOCOL_UNKNOWN);
        devices.put(device.getDeviceName(), info);
        usbDevices.put(info.getId(), device);
        return info;
    }

    private void detached(UsbDevice device) {
        MidiDeviceInfo info;
        List<MidiDevice> handles;
        synchronized (this) {
            info = devices.remove(device.getDeviceName());
            if (info == null) {
                return;
            }
            usbDevices.remove(info.getId());
            handles = openDevices.remove(info.getId());
        }
        if (handles != null) {
            for (MidiDevice handle : handles) {
                handle.close();
            }
        }
        notifyCallbacks(callback -> callback.onDeviceRemoved(info));
    }

    /** The devices using that transport: all of them are byte-stream (MIDI 1.0) devices. */
    public synchronized Set<MidiDeviceInfo> getDevices(int transport) {
        if (transport != TRANSPORT_MIDI_BYTE_STREAM) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(devices.values());
    }

    /** Opens the device through the driver; the listener gets it (null on failure) on the handler. */
    public void openDevice(MidiDeviceInfo info, OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice device = null;
        synchronized (this) {
            UsbDevice usbDevice = usbDevices.get(info.getId());
            if (usbDevice != null && driver.openMidi(usbDevice) == UsbAudioRecorder.KeyPath.SUCCESS) {
                device = new MidiDevice(info, this, driver);
                openDevices.computeIfAbsent(info.getId(), EmptyListFactory.INSTANCE::create).add(device);
            }
        }
        MidiDevice opened = device;
        handler.post(() -> listener.onDeviceOpened(opened));
    }

    /** Called by a handle once it is closed; the driver lets go of the device with its last handle. */
    public void onDeviceClosed(MidiDevice device) {
        synchronized (this) {
            List<MidiDevice> handles = openDevices.get(device.getInfo().getId());
            if (handles != null) {
                handles.remove(device);
                if (!handles.isEmpty()) {
                    return;
                }
                openDevices.remove(device.getInfo().getId());
            }
        }
        driver.closeMidi();
    }

    /** Called by a handle when one of its ports opens or closes. */
    public void onDeviceStatusChanged(MidiDeviceInfo info) {
        MidiDeviceStatus status = new MidiDeviceStatus(info);
        notifyCallbacks(callback -> callback.onDeviceStatusChanged(status));
    }

    /** Registers the callback for the devices of that transport; the devices already attached are reported as added. */
    public void registerDeviceCallback(int transport, Executor executor, DeviceCallback callback) {
        Set<MidiDeviceInfo> present;
        synchronized (this) {
            callbacks.put(callback, executor);
            present = getDevices(transport);
        }
        for (MidiDeviceInfo info : present) {
            execute(executor, () -> callback.onDeviceAdded(info));
        }
    }

    public synchronized void unregisterDeviceCallback(DeviceCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyCallbacks(Consumer<DeviceCallback> call) {
        Map<DeviceCallback, Executor> registered;
        synchronized (this) {
            registered = new LinkedHashMap<>(callbacks);
        }
        for (Map.Entry<DeviceCallback, Executor> entry : registered.entrySet()) {
            execute(entry.getValue(), () -> call.accept(entry.getKey()));
        }
    }

    private static void execute(Executor executor, Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            // The callback's executor is shut down; its owner has gone.
        }
    }
}
