package errors;

/** The task was cancelled before it finished. */
public class TaskCancelledException extends LoaderException {
    public TaskCancelledException(String message) { super(message); }
    public TaskCancelledException(String message, Throwable cause) { super(message, cause); }
}
