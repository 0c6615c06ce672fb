/*
 * Checked exception for invalid data; a null message throws NullPointerException.
 */
package app.audio.bext;

public final class BwfDataException extends BwfException {
    public BwfDataException(String str) {
        super(java.util.Objects.requireNonNull(str, "message"));
    }
}
