package app.midi.handler;

/**
 * The name UmMidiSession gives the USB ownership lock: its INSTANCE and Ownership are
 * UsbCoordinator's own, so both names reach one object.
 */
public final class UsbOwnershipManager extends UsbCoordinator {
    private UsbOwnershipManager() {
    }
}
