package app.video;

/** Thrown inside a re-encode when cancel() was asked for; transformWithReencode then returns null. */
public class ReencodeCanceledException extends Exception {
    public ReencodeCanceledException() {
        super("Re-encode canceled");
    }
}
