package host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.pitch.UsbDeviceChecker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Attaches a USB device to Robolectric's UsbManager: by default the UM microphone, with the first
 * vendor and product ids the code supports (app.pitch.UsbDeviceChecker).
 */
public final class HostUsb {
    private static int next = 1;

    private HostUsb() {
    }

    public static UsbDevice attachUmMic(Context context) {
        return attach(context, UsbDeviceChecker.vendorIdSecondary, UsbDeviceChecker.knownPids[0]);
    }

    public static UsbDevice attach(Context context, int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", next++),
                vendorId, productId, 0, 0, 0, "host", "USB microphone", "1.0", new UsbConfiguration[0],
                "0", false, true, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
