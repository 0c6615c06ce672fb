/*
 * Status exception for timeouts, code 2, built from a message and a cause.
 */
package app.errors;

public class TimeoutException2 extends StatusException {
    public TimeoutException2(String what, Throwable why) { super( what, why); }
    @Override public int code() { return 2; }
}
