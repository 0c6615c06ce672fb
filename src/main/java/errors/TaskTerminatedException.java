package errors;

/** A task was handed to an executor that has already been shut down. */
public class TaskTerminatedException extends RuntimeException {
    public TaskTerminatedException(String message) { super(message); }
}
