/*
 * Status exception for server errors, code 3, built from a message and a cause.
 */
package app.errors;

public class ServerErrorException extends StatusException {
    public ServerErrorException(String what, Throwable why) { super(what, why); }
    @Override public int code() { return 3; }
}
