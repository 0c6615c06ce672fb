package errors;

/** The loader's worker did not accept the task. */
public class RejectedException extends LoaderException {
    public RejectedException(String message) { super(message); }
    public RejectedException(String message, Throwable cause) { super(message, cause); }
}
