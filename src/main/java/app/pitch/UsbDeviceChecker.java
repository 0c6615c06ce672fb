/*
 * Decides whether a USB device matches a fixed set of vendor and product IDs and logs each ID it
 * checks through SpatialLog. hasSupportedDevice walks UsbManager's list of attached devices and
 * returns true at the first match, or false for an empty list.
 */
package app.pitch;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDeviceChecker {
    public static final String logTag = "m";

    /**
     * These IDs are public and not final, and isSupportedDevice reads their current values on each
     * call.
     */
    public static int pidPrimary = 0xFFFE;
    public static int pidSecondary = 0xFFFF;
    public static int vendorIdPrimary = 0xFFFF;
    public static int vendorIdSecondary = 0x54C;

    public static int[] knownPids = new int[] {
            0x102E, 0x102F, 0x1030
    };

    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        if (usbDevice==null) {
            SpatialLog.debug(logTag,"USB Device is null");
            return false;
        }

        int pId = usbDevice.getProductId();
        int vId = usbDevice.getVendorId();
        SpatialLog.debug(logTag, "Checking USB Device: PID=" + pId + ", VID=" + vId);

        boolean knownPid = false;
        // The loop does not stop at the first match, and duplicates in knownPids do not change the
        // result.
        for (int id: knownPids) {
            if (id == pId) {
                knownPid = true;
            }
        }
        SpatialLog.debug(logTag, "Checking USB Device: PID=" + knownPid);

        // Accepts VID 0xFFFF with PID 0xFFFE or 0xFFFF, or VID 0x54C with one of the knownPids.
        // For example, VID 0x54C passes with PID 0x102F but fails with PID 0xFFFF.
        return (((pId == pidSecondary) || (pId == pidPrimary)) && (vId == vendorIdPrimary)) ||
                ((vId == vendorIdSecondary) && knownPid);
    }

    public boolean hasSupportedDevice(Context context) {
        SpatialLog.debug(logTag, "Checking for UM devices...");

        if (context==null) {
            SpatialLog.debug(logTag,"Context is null");
            return false;
        }

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isSupportedDevice(device)) {
                return true;
            }
        }

        return false;
    }
}
