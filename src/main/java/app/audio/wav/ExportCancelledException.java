package app.audio.wav;

/** Thrown where an export or a mux sees that it was cancelled. */
public class ExportCancelledException extends RuntimeException {
    public ExportCancelledException(String message) {
        super(message);
    }
}
