package format;

/** The logger of the action-log format (building each log's JSON), with its own level. */
public class Logger extends common.Logger {

    public static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }
}
