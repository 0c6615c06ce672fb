package app.midi.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The USB ownership lock: one owner at a time for each USB device (by device name), shared by the
 * USB microphone's recorder pool and the MIDI session, which names the same object
 * UsbOwnershipManager. An owner asking for a device that is held waits for it up to its timeout.
 */
public class UsbCoordinator {
    public static final UsbCoordinator INSTANCE = new UsbCoordinator();

    /** Proof of ownership of one device, handed back to release it. */
    public static final class Ownership {
        public final String deviceName;
        public final String owner;

        Ownership(String deviceName, String owner) {
            this.deviceName = deviceName;
            this.owner = owner;
        }

        @Override
        public String toString() {
            return owner + "@" + deviceName;
        }
    }

    private final Map<String, Ownership> owners = new HashMap<>();

    UsbCoordinator() {
    }

    public static Ownership acquireOwnership(String deviceName, String owner, long timeoutMs) {
        return INSTANCE.requestOwnership(deviceName, owner, timeoutMs);
    }

    public static String currentOwner(String deviceName) {
        return INSTANCE.getCurrentOwner(deviceName);
    }

    public static void releaseOwnership(String deviceName, Ownership ownership) {
        INSTANCE.releaseOwnership(deviceName, ownership, false);
    }

    /** Takes the device, waiting while another owner holds it; null when the time runs out. */
    public synchronized Ownership requestOwnership(String deviceName, String owner, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (owners.containsKey(deviceName)) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        Ownership ownership = new Ownership(deviceName, owner);
        owners.put(deviceName, ownership);
        return ownership;
    }

    /** The tag of the device's owner, or null when it is free. */
    public synchronized String getCurrentOwner(String deviceName) {
        Ownership ownership = owners.get(deviceName);
        return ownership == null ? null : ownership.owner;
    }

    /** Frees the device when this ownership holds it, or whoever holds it when force is set. */
    public synchronized void releaseOwnership(String deviceName, Ownership ownership, boolean force) {
        if (force || owners.get(deviceName) == ownership) {
            owners.remove(deviceName);
            notifyAll();
        }
    }
}
