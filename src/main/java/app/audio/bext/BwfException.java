package app.audio.bext;

import internal.Intrinsics;

/**
 * Abstract base for the package's errors. The message must be non-null and is checked before the
 * superclass call.
 */
public abstract class BwfException extends Exception {
    public BwfException(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        super(str);
    }
}
