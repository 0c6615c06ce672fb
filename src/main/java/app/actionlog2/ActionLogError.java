package app.actionlog2;

/** An error of the action-log store, kept by ActionLogManager. */
public class ActionLogError extends Exception {
    public ActionLogError(String message, Throwable cause) {
        super(message, cause);
    }
}
