package http;

import core.Logger;
import log.LogWriter;

/**
 * ログ出力クラス.<br>
 *
 */
public abstract class LogProvider {
    /**
     * All classes here log through this one shared Logger instance.
     */
    public static LogWriter getLogger() {
        return Logger.getInstance();
    }
}
