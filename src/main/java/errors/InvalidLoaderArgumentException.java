package errors;

/** A caller passed a value the loader cannot use. */
public class InvalidLoaderArgumentException extends LoaderException {
    public InvalidLoaderArgumentException(String message) { super(message); }
    public InvalidLoaderArgumentException(String message, Throwable cause) { super(message, cause); }
}
