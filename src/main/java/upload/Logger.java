package upload;

/** The logger of the action-log upload, with its own level. */
public class Logger extends common.Logger {

    public static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }
}
