/*
 * Gives the classes of this package one access point to the shared Logger instance.
 */
package http;

import logging.Logger;

/**
 * ログ出力クラス.<br>
 *
 */
public abstract class LogProvider {
    public static Logger getLogger() {
        return Logger.getInstance();
    }
}
