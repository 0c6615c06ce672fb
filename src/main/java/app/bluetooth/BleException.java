/*
 * Error type holding a required string code, an optional message and an optional details payload,
 * all in public final fields. Throwable's own constructor is called without a message, so
 * getMessage is overridden to return the stored one. The masked constructor forwards to the main
 * one.
 */
package app.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BleException extends Throwable {

    public final String code;

    public final String message;

    public final Object details;

    public BleException(final String code, final String message, final Object details) {
        super();
        // Only code is null-checked; message and details may be null.
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.message = message;
        this.details = details;
    }

    // Bits 2 and 4 of defaultsMask replace message and details with null.
    public BleException(final String code, final String message, final Object details, final int defaultsMask, final DefaultConstructorMarker marker) {
        this(code, (defaultsMask & 2) != 0 ? null : message, (defaultsMask & 4) != 0 ? null : details);
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
