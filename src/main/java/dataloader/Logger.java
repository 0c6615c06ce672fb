/*
 * Gives the dataloader package one shared instance of BaseLogger, reached through getInstance.
 */
package dataloader;

import logging.BaseLogger;

public class Logger extends BaseLogger {

    public static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

}
