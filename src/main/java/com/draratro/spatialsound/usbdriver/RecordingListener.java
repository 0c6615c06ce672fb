package com.draratro.spatialsound.usbdriver;

/**
 * Receives the outcome of a recording operation as a status value.
 */
public interface RecordingListener {
    /**
     * Callback for recording status.
     * 
     * @param status Recording operation status
     */
    void onRecordingResult(UsbAudioRecorder.KeyPath status);
}
