package app.screen;

/** Thrown by ScreenAwake when no activity is attached, so the screen flag cannot be read or set. */
public class ActivityMissingException extends Exception {
    public ActivityMissingException() {
        super("No activity is attached");
    }
}
