/*
 * Declares the operations an action log client exposes: opting in or out, adding events,
 * configuration toggles, stopping and status queries.
 */
package app.logupload;

import app.catalog.BaseAction;
import app.catalog.ServiceInfoBase;

public interface ActionLogClient {
    void optOut();

    void stop();

    boolean isActive();

    void addLogEvent(BaseAction action);

    void setIncludeClientId(boolean includeClientId);

    void optIn();

    void setServiceInfo(ServiceInfoBase serviceInfo);

    void setDryRun(boolean dryRun);

    boolean isOptedOut();
}
