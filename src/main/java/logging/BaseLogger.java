package logging;

import android.util.Log;

/**
 * Logging over android.util.Log. A message given with arguments is a format string
 * (String.format); without arguments it is logged as it stands.
 */
public class BaseLogger {

    public void verbose(String tag, String msg, Object... args) { log(Log.VERBOSE, tag, msg, args); }

    public void debug(String tag, String msg, Object... args) { log(Log.DEBUG, tag, msg, args); }

    public void info(String tag, String msg, Object... args) { log(Log.INFO, tag, msg, args); }

    public void warn(String tag, String msg, Object... args) { log(Log.WARN, tag, msg, args); }

    public void error(String tag, String msg, Object... args) { log(Log.ERROR, tag, msg, args); }

    public void verbosef(String tag, String format, Object... args) { log(Log.VERBOSE, tag, format, args); }

    public void debugf(String tag, String format, Object... args) { log(Log.DEBUG, tag, format, args); }

    public void infof(String tag, String format, Object... args) { log(Log.INFO, tag, format, args); }

    public void warnf(String tag, String format, Object... args) { log(Log.WARN, tag, format, args); }

    public void errorf(String tag, String format, Object... args) { log(Log.ERROR, tag, format, args); }

    /** A caller's mistake, logged as a warning with its arguments formatted in. */
    public void logFormatted(String tag, String format, Object... args) { log(Log.WARN, tag, format, args); }

    /** A caller's mistake, logged as a warning. */
    public void logMessage(String tag, String msg) { log(Log.WARN, tag, msg); }

    protected void log(int priority, String tag, String msg, Object... args) {
        Log.println(priority, tag, args.length == 0 ? msg : String.format(msg, args));
    }
}
