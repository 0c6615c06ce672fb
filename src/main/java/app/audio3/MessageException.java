package app.audio3;

/**
 * Checked exception that carries only a message and no cause.
 */
public final class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
