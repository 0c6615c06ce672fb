/*
 * Status exception for throttling, code 4, built from a message and a cause.
 */
package app.errors;

public class ThrottledException extends StatusException {
    public ThrottledException( String what, Throwable why) { super( what, why); }
    @Override public int code()  { return 4; }
}
