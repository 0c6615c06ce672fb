/*
 * Status exception for conflicts, reporting code 1, built with or without a cause.
 */
package app.errors;

public class ConflictException extends StatusException {

    public ConflictException( String what)                { super(what); }
    public ConflictException( String what, Throwable why) { super( what, why); }
    @Override public int code() { return 1; }
}
