package errors;

/** Base of the loader's failures; a download task ends with one of these or with a resource. */
public class LoaderException extends RuntimeException {
    public LoaderException(String message) { super(message); }
    public LoaderException(String message, Throwable cause) { super(message, cause); }
}
