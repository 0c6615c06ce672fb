/*
 * Abstract base for status exceptions that fixes severity at 0; subclasses supply code().
 */
package app.errors;

public abstract class StatusException extends CodedException {
    public StatusException(String what) { super(what); }
    public StatusException( String what, Throwable why) { super( what, why); }

    @Override public int severity() { return 0; }
}
