package common;

import android.util.Log;

/** Levels of the libraries' own loggers, with android.util.Log's priorities; SILENT drops all. */
public enum Level {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    SILENT(Integer.MAX_VALUE);

    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
