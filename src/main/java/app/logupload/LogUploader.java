/*
 * Keeps one process-wide instance that owns a shared CoreClient and one ActionLogClientImpl per
 * user id, created or reconfigured through createClient. init must succeed first, because
 * getClient and createClient both check isInitialized before doing anything else. shutdown stops
 * every client and releases the core. cleanUp goes further: it cleans each client, terminates the
 * core, deletes a stored config file and cleans the tools registration. All public state changes
 * run while holding this object's monitor.
 */
package app.logupload;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import common.Level;

import core.ClientResources;
import core.CoreClient;

import logging.LogLevel;

import tools.ToolsManager;

import util.Validator;

import utils.FileUtils;

public final class LogUploader {

    public static final String TAG = "a";
    public static final LogUploader INSTANCE = new LogUploader();

    /**
     * This is null until init finishes and null again after releaseCoreClient. isInitialized also
     * asks the core itself whether it is initialized.
     */
    public CoreClient coreClient = null;
    /**
     * Entries are keyed by the config's user id. HashMap accepts a null key, so configs without a
     * user id share one entry.
     */
    public HashMap<String, ActionLogClientImpl> clients = new HashMap<>();
    /**
     * This is set once and never cleared, so later init calls do not copy a changed log level to
     * the other loggers.
     */
    public boolean logLevelApplied = false;


    public static String getVersion() {
        return "LogUploader version: 1.11.2 (Core version: 1.0.7, LogFormat version: 1.1.2, Tools version: 1.1.7)";
    }

    public static LogUploader getInstance() {
        return INSTANCE;
    }

    /**
     * Any constant not listed falls through to SILENT, and a null argument throws
     * NullPointerException from the switch.
     */
    public final Level toLogLevel(LogLevel logLevel) {
        switch (logLevel) {
            case VERBOSE:
                return Level.VERBOSE;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            default:
                return Level.SILENT;

        }
    }

    /**
     * Returns null both when no client exists for the id and when the existing client reports that
     * it is not active.
     */
    public synchronized ActionLogClient getClient(String userId) {
        Validator.checkState(isInitialized(), "CSXActionLogClient instance not initialized");

        if (clients.containsKey(userId) && clients.get(userId).isActive()) {
            return clients.get(userId);
        }
        return null;
    }

    /**
     * HashMap order is unspecified, so with several clients it is not defined whose session id is
     * found first. An empty map yields null.
     */
    public synchronized String getSessionId() {
        String sessionId = null;
        for (ActionLogClientImpl client : clients.values()) {
            sessionId = client.getSessionId();
            if (sessionId != null) {
                break;
            }
        }

        return sessionId;
    }

    /**
     * The version line is written on every call, but setup runs only when not yet initialized.
     * coreClient is assigned only after initialize(), so if that call throws, isInitialized stays
     * false.
     */
    public void init(Context context) {
        synchronized (this) {
            logging.Logger.getInstance().write(TAG, getVersion());
            if (!isInitialized()) {
                Validator.checkNotNull(context, "ApplicationContext");
                ToolsManager.getInstance().register(context.getApplicationContext(), "LogUploader");
                registerLoggers();
                CoreClient client = CoreClient.getInstance();
                client.initialize();
                this.coreClient = client;
                logging.Logger.getInstance().write(TAG, "CSXActionLogClient initialized");
            }
        }
    }

    public boolean isInitialized() {
        synchronized (this) {
            return this.coreClient != null && this.coreClient.isInitialized();
        }
    }

    /**
     * A second call with the same user id reuses the existing object and only replaces its config,
     * so earlier references to that client see the new settings.
     */
    public ActionLogClient createClient(ClientConfig config) {
        synchronized (this) {
            Validator.checkState(isInitialized(), "CSXActionLogClient instance not initialized");
            Validator.checkNotNull(config, "config");
            String userId = config.getUserId();

            if (!clients.containsKey(userId)) {
                ActionLogClientImpl connector =
                        new ActionLogClientImpl(userId, this.coreClient, new ClientResources());
                connector.setConfig(config);
                this.clients.put(userId, connector);
            } else {
                clients.get(userId).setConfig(config);
            }

            return this.clients.get(userId);
        }
    }

    public boolean cleanUp() {
        synchronized (this) {
            boolean clientsStopped = false;
            boolean instanceOfCoreStopped = false;
            boolean configRemoved = false;
            boolean platformCleaned = false;

            // When the instance is not initialized, every flag stays false and the method returns
            // false.
            if (isInitialized()) {
                clientsStopped = true;
                // Every client is cleaned even after one fails, and an empty map leaves
                // clientsStopped true. Example: if one client of three fails, the whole result is
                // false even when every other step succeeds.
                for (ActionLogClientImpl client : this.clients.values()) {
                    if (!client.cleanUp()) {
                        clientsStopped = false;
                    }
                }

                instanceOfCoreStopped = this.coreClient.terminate();

                // The tools context is read here, before ToolsManager.cleanUp runs below.
                String path =
                        ToolsManager.getInstance().getContext().getFilesDir().getPath()
                                + File.separator
                                + "com.draratro.csx.bda.actionlog.config";
                configRemoved = FileUtils.delete(new File(path));
                releaseCoreClient();

                platformCleaned = ToolsManager.getInstance().cleanUp("LogUploader");
            } else {
                logging.Logger.getInstance().write(TAG, "CSXActionLogClient instance already terminated");
            }

            return (clientsStopped && instanceOfCoreStopped && configRemoved && platformCleaned);
        }
    }

    public final void registerLoggers() {
        if (!logLevelApplied) {
            Level logLevel = toLogLevel(logging.Logger.getInstance().getLogLevel());
            format.Logger.getInstance().setLogLevel(logLevel);
            common.Logger.getInstance().setLogLevel(logLevel);
            upload.Logger.getInstance().setLogLevel(logLevel);
            logLevelApplied = true;
        }
    }

    public void shutdown() {
        synchronized (this) {
            if (isInitialized()) {
                stopClients();
                releaseCoreClient();
                ToolsManager.getInstance().unregister("LogUploader");
                logging.Logger.getInstance().write(TAG, "CSXActionLogClient terminated");
            } else {
                logging.Logger.getInstance().write(TAG, "CSXActionLogClient instance already terminated");
            }
        }
    }

    public final void stopClients() {
        for (ActionLogClientImpl client : this.clients.values()) {
            client.shutdown();
        }
    }

    /**
     * This dereferences coreClient without a null check, so callers invoke it only after
     * isInitialized has returned true.
     */
    public final void releaseCoreClient() {
        this.coreClient.release();
        this.coreClient = null;
    }
}
