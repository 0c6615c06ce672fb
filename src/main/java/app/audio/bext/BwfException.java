/*
 * Abstract base for the package's checked exceptions; the message must be non-null.
 */
package app.audio.bext;

public abstract class BwfException extends Exception {
    public BwfException(String str) {
        super(java.util.Objects.requireNonNull(str, "message"));
    }
}
