package common;

import logging.BaseLogger;

/** The action-log core's logger: messages below its level are dropped. Single shared instance. */
public class Logger extends BaseLogger {

    public static final Logger INSTANCE = new Logger();

    public volatile Level level = Level.INFO;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setLogLevel(Level level) {
        this.level = level;
    }

    @Override
    protected void log(int priority, String tag, String msg, Object... args) {
        if (priority >= level.priority) {
            super.log(priority, tag, msg, args);
        }
    }
}
