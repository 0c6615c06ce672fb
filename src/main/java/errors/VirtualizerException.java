package errors;

/** A log group id that is empty or that the log store does not know. */
public class VirtualizerException extends RuntimeException {
    public VirtualizerException(String message) {
        super(message);
    }
}
