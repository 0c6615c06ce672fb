package app.logupload;

import android.util.Log;

import app.actionlog2.ActionLogBatch;
import app.actionlog2.ActionLogManager;
import app.actionlog2.ModifiableActionLog;
import app.catalog.BaseAction;
import app.catalog.ServiceInfoBase;
import app.json.rules.ActionLogSchema.ActionLogKey;
import app.json.rules.NestedJsonObject;
import app.json.rules.SchemaRecord;
import app.json.rules.ValidatedRecord;

import core.ClientResources;
import core.CoreClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig.ParsedConfig;
import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigManager;
import remoteconfig.RemoteConfigParams;
import remoteconfig.RemoteConfigResult;

import service.ServiceContext;

/**
 * One action-log client (one app id). Each log is built as the channel sends it and then, on the
 * core's task thread, checked against the remote config (fetched from the ClientConfig's urls),
 * run through the config's invalidation rules, stored in each log group and uploaded.
 * ClientConfig's fields carry other meanings (see setConfig). optOut() drops the pending logs and
 * makes no new ones, optIn() opts in again and uploads what is pending, isOptedOut() tells
 * whether the client is opted out, setDryRun() turns dry run on (logs are
 * built and logged, not stored), setIncludeClientId() adds the client id to each log, and
 * setServiceInfo() sets the service info every log carries. A log whose records have errors is
 * sent as {"actionLog": log, "errorInfo": [{"field", "message"}]}.
 */
public final class ActionLogClientImpl implements ActionLogClient {
    private static final String TAG = "ActionLogClient";

    private final String userId;
    private final CoreClient coreClient;
    private final ClientResources resources;
    private volatile String sessionId;
    private volatile ClientConfig config;
    private volatile RemoteConfig remoteConfig;
    private volatile ServiceContext services;
    private volatile ActionLogManager manager;
    private volatile ActionLogConfig preparedConfig;
    private volatile ServiceInfoBase serviceInfo;
    private volatile boolean stopped = true;
    private volatile boolean optedOut;
    private volatile boolean dryRun;
    private volatile boolean includeClientId;

    public ActionLogClientImpl(String userId, CoreClient coreClient, ClientResources resources) {
        this.userId = userId;
        this.coreClient = coreClient;
        this.resources = resources;
    }

    /**
     * Takes the settings (userId: app id, storage: API key header, region: service id,
     * environment: service version, tag / appVersion: config base / certificate url, debugMode:
     * opted out, autoUpload: uploads only over https) and (re)starts the client on the core.
     */
    public synchronized void setConfig(ClientConfig clientConfig) {
        ClientConfig settings = new ClientConfig(clientConfig);
        try {
            remoteConfig = RemoteConfigManager.getInstance("LogUploader").create(new RemoteConfigParams()
                    .setAppId(settings.getUserId())
                    .setBaseUrl(new URL(settings.getTag()))
                    .setCertificateUrl(new URL(settings.getAppVersion()))
                    .setServiceId(settings.getRegion()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Config urls are not valid", e);
        }
        config = settings;
        if (services == null || !services.isStarted()) {
            services = new ServiceContext(coreClient.getExecutor(), resources.http);
            manager = new ActionLogManager(services);
        }
        preparedConfig = null;
        if (stopped) {
            sessionId = UUID.randomUUID().toString();
            stopped = false;
        }
        if (settings.getDebugMode() == null || settings.getDebugMode()) {
            optOut();
        } else {
            optIn();
        }
    }

    @Override
    public boolean isActive() {
        return !stopped && services != null && services.isStarted();
    }

    /** A new id each time the client starts; null while it is stopped. */
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void optOut() {
        optedOut = true;
        manager.disableUpload();
        services.run(manager::deleteActionLogs);
    }

    @Override
    public void optIn() {
        optedOut = false;
        manager.enableUpload();
        services.run(manager::dispatchActionLogs);
    }

    @Override
    public boolean isOptedOut() {
        return optedOut;
    }

    @Override
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    @Override
    public void setIncludeClientId(boolean includeClientId) {
        this.includeClientId = includeClientId;
    }

    @Override
    public void setServiceInfo(ServiceInfoBase serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void stop() {
        stopped = true;
        sessionId = null;
    }

    public void shutdown() {
        stop();
    }

    /** Drops the pending logs and stops; true when they were all dropped. */
    public boolean cleanUp() {
        boolean deleted = manager == null || manager.deleteActionLogs();
        stop();
        return deleted;
    }

    @Override
    public void addLogEvent(BaseAction action) {
        if (!isActive() || optedOut) {
            return;
        }
        String log;
        try {
            log = build(action);
        } catch (JSONException e) {
            format.Logger.getInstance().error(TAG, "Log not built: " + e);
            return;
        }
        boolean dry = dryRun;
        services.run(() -> store(log, dry));
    }

    /** The log of the action, with the errors its records hold. */
    private String build(BaseAction action) throws JSONException {
        SchemaRecord record = ValidatedRecord.create()
                .setLocalTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        record.putInteger(ActionLogKey.actionTypeId.getKey(), action.getTypeCode());
        record.putObject(ActionLogKey.action.getKey(), action);
        ServiceInfoBase info = serviceInfo;
        if (info != null) {
            record.putObject(ActionLogKey.serviceInfo.getKey(), info);
        }
        if (includeClientId) {
            record.putString(ActionLogKey.clientId.getKey(), sessionId);
        }
        JSONObject log = NestedJsonObject.fromMap(record.getValueMap());
        JSONObject actionJson = log.optJSONObject(ActionLogKey.action.getKey());
        if (actionJson == null) {
            actionJson = new JSONObject();
            log.put(ActionLogKey.action.getKey(), actionJson);
        }
        actionJson.putOpt("name", action.getName()).putOpt("alias", action.getAlias());
        JSONArray errors = new JSONArray();
        for (SchemaRecord checked : new SchemaRecord[] {record, action}) {
            for (Map.Entry<String, List<String>> field : checked.getErrors().entrySet()) {
                for (String message : field.getValue()) {
                    errors.put(new JSONObject().put("field", field.getKey()).put("message", message));
                }
            }
        }
        return errors.length() == 0 ? log.toString()
                : new JSONObject().put("actionLog", log).put("errorInfo", errors).toString();
    }

    /** On the task thread: the log through the config's rules into each log group, then uploaded. */
    private void store(String log, boolean dry) {
        ActionLogConfig current = prepare();
        if (current == null) {
            format.Logger.getInstance().warn(TAG, "No action log config: log dropped");
            return;
        }
        String checked;
        try {
            ModifiableActionLog modifiable = new ModifiableActionLog(log);
            current.invalidator.invalidate(modifiable);
            checked = modifiable.toJsonString();
        } catch (JSONException e) {
            format.Logger.getInstance().error(TAG, "Log not checked: " + e + ": log dropped");
            return;
        }
        if (dry) {
            format.Logger.getInstance().info(TAG, "Dry run: " + checked);
            return;
        }
        for (ActionLogBatch.BatchOptions group : manager.getLogGroup().getLogs()) {
            manager.sendActionLog(checked, group.getLogGroupId());
        }
        manager.dispatchActionLogs();
    }

    /** The remote config, with the store set up for it when it is new; null when there is none. */
    private ActionLogConfig prepare() {
        ParsedConfig parsed;
        try {
            parsed = ((RemoteConfigResult) remoteConfig.fetch().get()).getState().getConfig();
        } catch (Exception e) {
            Log.w(TAG, "Remote config not fetched: " + e);
            return null;
        }
        if (!(parsed instanceof ActionLogConfig)) {
            return null;
        }
        ActionLogConfig current = (ActionLogConfig) parsed;
        if (current != preparedConfig) {
            ClientConfig settings = config;
            List<ActionLogBatch.BatchOptions> groups = new ArrayList<>();
            for (ActionLogBatch.BatchOptions group : current.logGroups) {
                if (Boolean.TRUE.equals(settings.getAutoUpload()) && !group.getEndpoint().startsWith("https:")) {
                    Log.w(TAG, "Log group " + group.getLogGroupId() + " left out: its endpoint is not https");
                } else {
                    groups.add(group);
                }
            }
            manager.prepareRequests(new ActionLogBatch()
                    .setSourceName(settings.getRegion())
                    .setSourceVersion(settings.getEnvironment())
                    .setAuthentication(settings.resolveStorage())
                    .setEnabled(current.enabled)
                    .setLogs(groups));
            preparedConfig = current;
        }
        return current;
    }
}
