package app.usb;

/**
 * What a UsbMic holds of each recorder opened on it: closing the mic closes them.
 */
public interface RecorderControl {
    interface ErrorListener {
        void onError(String message);
    }

    /** Tells the recorder's owner that the recorder stopped delivering and another mic is needed. */
    void notifyStall();

    void setErrorListener(ErrorListener listener);

    /** Stops and lets go of the device; called while the mic goes through its recorders. */
    void close();
}
