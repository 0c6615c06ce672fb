/*
 * Abstract base for coded application exceptions, giving priority 12 unless a subclass overrides
 * it.
 */
package app.errors;

import app.core.AppException;

public abstract class CodedException extends AppException {
    public CodedException(String what) { super(what); }
    public CodedException( String what, Throwable why) { super( what, why); }
    @Override public int priority() { return 12; }
}
