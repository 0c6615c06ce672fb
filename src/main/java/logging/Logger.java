package logging;

import android.util.Log;

/**
 * The shared writer of the action-log and consent libraries: android.util.Log through BaseLogger,
 * plus messages with a throwable. Single shared instance.
 */
public class Logger extends BaseLogger {

    public static final Logger INSTANCE = new Logger();

    /** The level the libraries' own loggers take over (LogUploader.registerLoggers). */
    public LogLevel logLevel = LogLevel.INFO;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void warn(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    public void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public void logThrowable(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }

    public void errorWithException(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }

    public void exception(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }

    public void log(String tag, String msg) {
        info(tag, msg);
    }

    public void write(String tag, String msg) {
        info(tag, msg);
    }
}
