/*
 * Builds invalid-argument text by literal replacement, so "export" yields "Invalid argument for
 * export".
 */
package app.audio;

/**
 * Error messages for platform channel responses.
 */
public final class ErrorMessages {

    public static final ErrorMessages INSTANCE = new ErrorMessages();

    private ErrorMessages() {
    }

    public static String formatInvalidArgument(String methodName) {
        return "Invalid argument for %s".replace("%s", methodName);
    }
}
