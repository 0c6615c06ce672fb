package app.audio.bext;

import internal.Intrinsics;

/**
 * The concrete error type for bad data. A null message is rejected.
 */
public final class BwfDataException extends BwfException {
    public BwfDataException(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        super(str);
    }
}
