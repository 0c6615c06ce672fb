package errors;

/** The resource could not be downloaded. */
public class DownloadException extends LoaderException {
    public DownloadException(String message) { super(message); }
    public DownloadException(String message, Throwable cause) { super(message, cause); }
}
