package errors;

/** Reading or writing a file or network stream failed. */
public class DataStreamException extends LoaderException {
    public DataStreamException(String message) { super(message); }
    public DataStreamException(String message, Throwable cause) { super(message, cause); }
}
