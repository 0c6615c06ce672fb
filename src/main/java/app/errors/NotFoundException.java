/*
 * Status exception for a missing item, reporting code 0, with or without a cause.
 */
package app.errors;

public class NotFoundException extends StatusException {

    public NotFoundException(String what)                 { super(what); }
    public NotFoundException( String what, Throwable why) { super( what, why); }

    @Override public int code() { return 0; }
}
