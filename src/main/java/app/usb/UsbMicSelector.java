/*
 * Maps a requested MicType to a MicSource through the MicController: UM gives the active mic,
 * BUILT_IN gives null, and EXTERNAL asks the controller to select a mic based on the current
 * source.
 */
package app.usb;

import audio.input.MicPicker;
import audio.input.MicSource;
import audio.input.MicType;
import kotlin.NoWhenBranchMatchedException;

/**
 * Usb Mic Selector.
 */
 public final class UsbMicSelector implements MicPicker {

	    public final MicController usbMicManager;


	    public UsbMicSelector(MicController usbMicManager) {
		    this.usbMicManager = usbMicManager;
	    }


	@Override
	public MicSource pick(MicType micType, MicSource current) {
		switch (micType) {
		case UM: 
			return usbMicManager.getActiveMic();
		case BUILT_IN: return null;
		case EXTERNAL: {
			// If the current source is not a UsbMic, including when it is null, selectMic receives
			// null.
			UsbMic usbMic = current instanceof UsbMic ? (UsbMic) current : null;
			return usbMicManager.selectMic(usbMic);
		  }
		default: {
		      // Any MicType value not listed above ends up here.
		      throw new NoWhenBranchMatchedException();
		    }
		}
	}
}
