/*
 * Checks the ownership lock that lets one owner at a time hold a USB device path. UsbCoordinator
 * and UsbOwnershipManager are used interchangeably, and the last assertion shows they share one
 * INSTANCE. A request for a held device waits up to its timeout and gets null if the device stays
 * held. A request that is still waiting is handed the device when the holder releases it.
 */
package app.midi.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The USB ownership lock: one owner per device, waiting up to a timeout, shared under both names. */
public class UsbCoordinatorTest {
    @Test
    public void aHeldDeviceTimesOutOrPassesOnWhenReleased() throws Exception {
        String device = "/dev/bus/usb/009/001";
        UsbCoordinator.Ownership audio = UsbCoordinator.acquireOwnership(device, "UsbAudioRecorder", 100);
        assertNotNull(audio);
        assertEquals("UsbAudioRecorder", UsbOwnershipManager.INSTANCE.getCurrentOwner(device));
        // The request for the held device waits 50 ms and then gets null.
        assertNull(UsbOwnershipManager.INSTANCE.requestOwnership(device, "MidiManager", 50));
        // Another device is free.
        UsbCoordinator.Ownership other = UsbCoordinator.acquireOwnership("/dev/bus/usb/009/002", "MidiManager", 0);
        assertNotNull(other);

        CompletableFuture<UsbOwnershipManager.Ownership> midi = CompletableFuture.supplyAsync(
                () -> UsbOwnershipManager.INSTANCE.requestOwnership(device, "MidiManager", 5000));
        // The pause lets the async request start waiting before the releases below.
        Thread.sleep(50);
        // A stale ownership releases nothing.
        UsbCoordinator.releaseOwnership(device, other);
        assertEquals("UsbAudioRecorder", UsbCoordinator.currentOwner(device));
        UsbCoordinator.releaseOwnership(device, audio);
        assertEquals("MidiManager", midi.get(1, TimeUnit.SECONDS).owner);
        assertEquals("MidiManager", UsbCoordinator.currentOwner(device));

        // Releasing with a null ownership and true clears the owner, as the null owner read back
        // below shows.
        UsbOwnershipManager.INSTANCE.releaseOwnership(device, null, true);
        assertNull(UsbCoordinator.currentOwner(device));
        UsbCoordinator.releaseOwnership("/dev/bus/usb/009/002", other);
        assertSame(UsbCoordinator.INSTANCE, UsbOwnershipManager.INSTANCE);
    }
}
