package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.pitch.UsbDeviceChecker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Attaches a USB device to Robolectric's UsbManager: by default the UM microphone, with the first
 * vendor and product ids the code supports (app.pitch.UsbDeviceChecker). Like the system, it
 * broadcasts the attach and the detach; the device is a USB host with MIDI (install).
 */
public final class HostUsb {
    private static int next = 1;

    private HostUsb() {
    }

    public static void install(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    }

    public static UsbDevice attachUmMic(Context context) {
        return attach(context, UsbDeviceChecker.vendorIdSecondary, UsbDeviceChecker.knownPids[0]);
    }

    public static UsbDevice attach(Context context, int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", next++),
                vendorId, productId, 0, 0, 0, "host", "USB microphone", "1.0", new UsbConfiguration[0],
                "0", false, true, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Detaches the device of that name, or with no name the last one attached; null when there is none. */
    public static UsbDevice detach(Context context, String deviceName) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        for (UsbDevice attached : manager.getDeviceList().values()) {
            if (deviceName == null ? device == null || attached.getDeviceName().compareTo(device.getDeviceName()) > 0
                    : attached.getDeviceName().equals(deviceName)) {
                device = attached;
            }
        }
        if (device != null) {
            shadowOf(manager).removeUsbDevice(device);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
        return device;
    }
}
