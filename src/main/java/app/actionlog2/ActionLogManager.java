/*
 * Drives action-log uploading through the store held by a ServiceContext. prepareRequests turns an
 * ActionLogBatch into one store request per log group and keeps a copy of that batch, and the bulk
 * enable, dispatch and delete methods then act on the groups listed in that copy. Every public
 * method that touches the store first checks that the service has started and returns with a
 * warning if not. All state changes happen under the instance's monitor, and the uploadDisabled
 * flag blocks dispatching and lifts the per-group count limit while set.
 */
package app.actionlog2;

import auth.ApiHeader;
import auth.ApiKeyHeader;
import logstore.AuthType;
import logstore.LogRequest;
import logstore.StoreCallback;
import errors.StoreFailure;
import errors.TaskTerminatedException;
import errors.VirtualizerException;
import upload.CheckMode;
import java.net.MalformedURLException;
import java.net.URL;
import logging.Logger;
import service.ServiceContext;
import android.text.TextUtils;

public class ActionLogManager {
    public static final String TAG = "a";
    public final ServiceContext services;
    public final CompletionCallback sendCallback;
    public final CompletionCallback dispatchCallback;
    public ActionLogError lastError;
    // true while uploading is force-disabled
    public boolean uploadDisabled = true;
    /**
     * Copy of the last batch applied by prepareRequests; null until a batch with at least one log
     * entry has been prepared, and read only through getLogGroup.
     */
    public ActionLogBatch pendingGroup;

    public ActionLogManager(ServiceContext services) {
        this.services = services;
        sendCallback = new CompletionCallback("send");
        dispatchCallback = new CompletionCallback("dispatch");
        lastError = null;
    }

    /**
     * Acts only on a change from disabled to enabled. It re-runs prepareRequests with the saved
     * batch so each group gets its real maxCount instead of the unlimited value used while
     * disabled. For example, a group whose options say 500 is configured with Integer.MAX_VALUE
     * while disabled and with 500 after this call.
     */
    public void enableUpload() {
        synchronized (this) {
            if (uploadDisabled) {
                uploadDisabled = false;
                prepareRequests(getLogGroup());
            }
        }
    }

    public void disableUpload() {
        synchronized (this) {
            uploadDisabled = true;
        }
    }

    public boolean isUploadDisabled() {
        synchronized (this) {
            return uploadDisabled;
        }
    }

    /**
     * Unlike enableUpload, clears the flag and prepares the given batch even when upload was
     * already enabled.
     */
    public void enableUploadAndPrepare(ActionLogBatch batch) {
        synchronized (this) {
            uploadDisabled = false;

            prepareRequests(batch);
        }
    }

    /**
     * Runs while holding the monitor; the calls from enableUpload and enableUploadAndPrepare
     * re-enter it on the same thread, which Java's reentrant locks allow.
     */
    public void prepareRequests(final ActionLogBatch batch) {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }

            LogRequest request = services.getStore().createDefaultRequest();
            services.getStore().update(request);
            services.getStore().reset();
            for (ActionLogBatch.BatchOptions options : batch.getLogs()) {
                LogRequest logGroupRequest = services.getStore().getRequest(options.getLogGroupId());
                // The batch must carry a non-null authentication whenever it has entries, since
                // getType() is called on it for each one.
                ApiHeader authentication = batch.getAuthentication();
                String authenticationType = authentication.getType();
                if (TextUtils.isEmpty(authenticationType)) {
                    authenticationType = "Unknown";
                }

                // An API-key header must be an ApiKeyHeader instance, because it is cast to read
                // the key. A header of type Authorization gets a StubFutureProvider as its token
                // source. Any other type, including an empty one mapped to Unknown above, is only
                // logged, and no auth settings are applied to the request here.
                switch (authenticationType) {
                    case "X-CSX-APIKEY":
                        logGroupRequest.setApiKey(((ApiKeyHeader) authentication).getApiKey());
                        logGroupRequest.setAuthType(AuthType.V1);
                        break;
                    case "Authorization":
                        logGroupRequest.setTokenProvider(new StubFutureProvider(null));
                        logGroupRequest.setAuthType(AuthType.V2);
                        break;
                    default:
                        Logger.getInstance().error(TAG, authenticationType + " is an unsupported authentication type");
                        break;
                }

                // Source fields and the enabled flag come from the batch, the limits from this
                // group's options; maxCount uses the group's own value only when upload is enabled
                // at the time of this call.
                logGroupRequest
                        .setSourceName(batch.getSourceName())
                        .setSourceVersion(batch.getSourceVersion())
                        .setEnabled(batch.isEnabled())
                        .setCheckMode(CheckMode.NO_CHECK)
                        // no count limit while uploading is disabled
                        .setMaxCount((uploadDisabled) ? Integer.MAX_VALUE : options.getMaxCount())
                        .setMaxFileSize(options.getMaxFileSize())
                        .setSendMode(options.getSendMode())
                        .setBatchSize(options.getBatchSize())
                        .setMaxBatchBytes(options.getMaxBatchBytes())
                        .setTimeoutSeconds(options.getTimeoutSeconds());

                // A null or empty endpoint leaves the request's endpoint untouched. A malformed
                // URL throws before update, so that group's request is not written to the store at
                // all, though the loop goes on with the next group.
                try {
                    if (!TextUtils.isEmpty(options.getEndpoint())) {
                        String endpoint = options.getEndpoint();
                        URL url = new URL(endpoint);
                        logGroupRequest.setEndpoint(url);
                    }
                    services.getStore().update(logGroupRequest);
                } catch (MalformedURLException e) {
                    Logger.getInstance().error(TAG, "Failed to set endpoint", e);
                } finally {
                    // Runs for every entry whatever happened above, so the saved batch is replaced
                    // even when a group failed. With an empty logs list the loop never runs and
                    // the previous saved batch stays.
                    pendingGroup = new ActionLogBatch(batch);
                }
            }
        }
    }

    /**
     * Sends one JSON log to a single group looked up by id in the store; sendCallback only logs
     * the outcome. Either exception ends the call after a warning, so the caller is never told
     * that the send failed.
     */
    public void sendActionLog(String logJson, String logGroupId) {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }

            Logger.getInstance().debug(TAG, "Sending ActionLog");

            try {
                services.getStore().getLogGroup(logGroupId).send(logJson, sendCallback);
            } catch (VirtualizerException e) {
                Logger.getInstance().warn(TAG, "Invalid logGroupId", e);
                return;
            } catch (TaskTerminatedException e) {
                Logger.getInstance().warn(TAG, "Does not log because unknown logGroupId. [" + logGroupId + "]");
            }
        }
    }

    /**
     * Acts on any group id passed in, whether or not it appears in the saved batch.
     */
    public void setLogGroupEnabled(String logGroupId, boolean enabled) {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }


            if (enabled) {
                services.getStore().enable(logGroupId);
            } else {
                services.getStore().disable(logGroupId);
            }
        }
    }

    /**
     * Goes through the groups of the saved batch only; before any batch has been prepared,
     * getLogGroup returns an empty batch and nothing changes.
     */
    public void setLogGroupsEnabled(boolean enabled) {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }

            if (enabled) {
                for (ActionLogBatch.BatchOptions options : getLogGroup().getLogs()) {
                    services.getStore().enable(options.getLogGroupId());
                }
            } else {
                for (ActionLogBatch.BatchOptions options : getLogGroup().getLogs()) {
                    services.getStore().disable(options.getLogGroupId());
                }
            }
        }
    }

    /**
     * Returns a copy, never the saved instance, so callers can add or remove entries without
     * altering the saved list; the BatchOptions inside are still shared. Returns a fresh empty
     * batch when none is saved.
     */
    public ActionLogBatch getLogGroup() {
        synchronized (this) {
            if (pendingGroup == null) {
                return new ActionLogBatch();
            }

            return new ActionLogBatch(pendingGroup);
        }
    }

    /**
     * Waits on the latch handed to the group's dispatch while still holding this object's monitor,
     * so every other synchronized method here blocks until it returns. An interrupt while waiting
     * propagates to the caller.
     */
    public void dispatchAndWait(String logGroupId) throws InterruptedException {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }

            StoreLatch storeLatch = new StoreLatch();
            services.getStore().getLogGroup(logGroupId).dispatch(storeLatch);
            storeLatch.await();

        }
    }

    /**
     * Asks the store to dispatch every saved group and attaches dispatchCallback to each result,
     * and does nothing while upload is disabled. The try wraps the whole loop, so an exception for
     * one group stops the groups after it from being dispatched.
     */
    public void dispatchActionLogs() {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return;
            }

            if (uploadDisabled) {
                Logger.getInstance().info(TAG, "Force disabled upload state does not dispatching ActionLog.");
                return;
            }

            Logger.getInstance().debug(TAG, "Dispatching ActionLog");

            try {
                for (ActionLogBatch.BatchOptions options : getLogGroup().getLogs()) {
                    services.getStore().dispatch(options.getLogGroupId()).addCallback(dispatchCallback);
                }
            } catch (VirtualizerException e) {
                Logger.getInstance().warn(TAG, "Invalid logGroupId", e);
            } catch (TaskTerminatedException e2) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
            }
        }
    }

    /**
     * Returns true only when every saved group was deleted, or when there are none. A failed
     * delete or a VirtualizerException marks the result false but the loop continues, while a
     * TaskTerminatedException returns false at once. For example, with groups A, B and C where B's
     * delete returns false, C is still deleted and the method returns false.
     */
    public boolean deleteActionLogs() {
        synchronized (this) {
            if (!services.isStarted()) {
                Logger.getInstance().warn(TAG, "ActionLogUtil service not started");
                return false;
            }

            Logger.getInstance().debug(TAG, "Deleting ActionLog");

            boolean result = true;
            for (ActionLogBatch.BatchOptions options : getLogGroup().getLogs()) {
                try {
                    if (services.getStore().delete(options.getLogGroupId())) {
                        continue;
                    }

                    Logger.getInstance().warn(TAG, "Failed to delete ActionLog from store (logGroupId: " + options.getLogGroupId() + ")");
                } catch (VirtualizerException e) {
                    Logger.getInstance().warn(TAG, "Invalid logGroupId", e);
                } catch (TaskTerminatedException e2) {
                    Logger.getInstance().warn(TAG, "ActionLogUtil service not started", e2);
                    return false;
                }
                // Reached only after a false delete result or a VirtualizerException, since a
                // success continues and TaskTerminatedException returns.
                result = false;
            }

            return result;
        }
    }

    /**
     * Logs completion on every call and, when the store passes a non-null failure, also warns with
     * that failure's cause; it neither rethrows nor records the error.
     */
    public static class CompletionCallback implements StoreCallback {
        public final String name;

        public CompletionCallback(String name) {
            this.name = name;
        }

        @Override
        public void onComplete(StoreFailure error) {
            Logger.getInstance().debug(TAG, "ActionLog " + name + " completed");

            if (error != null) {
                Logger.getInstance().warn(TAG, "ActionLog " + name + " failed", error.getCause());
            }
        }
    }
}
