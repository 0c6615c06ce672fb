package errors;

/** The downloaded data does not match the digest of its metadata. */
public class DataCorruptionException extends LoaderException {
    public DataCorruptionException(String message) { super(message); }
    public DataCorruptionException(String message, Throwable cause) { super(message, cause); }
}
