/*
 * Two final wrappers implement this interface, and each holds a UsbMic in a public final field
 * that its getter returns; the wrapper type alone tells the two kinds of source apart.
 */
package app.usb;

/**
 * Mic Source.
 *
 */
public interface MicSource {

	public final class UmUsbMic implements MicSource {
	    public final UsbMic usbMic;

	    public UmUsbMic(UsbMic usbMic) {
		    this.usbMic = usbMic;
	    }

	    public final UsbMic getUsbMic() {
		    return this.usbMic;
	    }
	}


	/** Mic Source of an external-type. */
	public final class ExternalUsbMic implements MicSource {
	    public final UsbMic usbMic;
	    public ExternalUsbMic(UsbMic usbMic) {
		    this.usbMic = usbMic;
	    }
	    public final UsbMic getUsbMic() { return usbMic; }
	}


}
