package app.core;

/**
 * Base of the app's coded, unchecked exceptions: each kind tells its code, severity and priority.
 */
public abstract class AppException extends RuntimeException {
    public AppException(String what) { super(what); }
    public AppException(String what, Throwable why) { super(what, why); }

    public abstract int code();

    public abstract int severity();

    public abstract int priority();
}
