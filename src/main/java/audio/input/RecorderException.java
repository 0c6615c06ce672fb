/*
 * Checked exception from applyConfig that MicRecorder's start methods pass on and its restart
 * paths log.
 */
package audio.input;

public final class RecorderException extends Exception {

    public RecorderException(String message) {
        super(message);
    }

    public RecorderException(String message, Throwable cause) {
        super(message, cause);
    }
}
