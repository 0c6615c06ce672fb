/*
 * Holds the settings for a batch of action-log groups: source name, version and token, an
 * authentication header, an enabled flag, and one BatchOptions entry per log group with its size,
 * count, timeout and endpoint limits. Both classes use setters that return the same instance so
 * calls can be chained. ActionLogManager reads a batch to configure one store request per entry
 * and keeps a copy of the last batch it applied.
 */
package app.actionlog2;

import auth.ApiHeader;
import java.util.ArrayList;
import java.util.List;

public class ActionLogBatch {
    public String sourceName;
    public String sourceVersion;
    public String sourceToken;
    public ApiHeader authentication;
    /**
     * Starts false, so a batch built with the no-arg constructor configures its groups as disabled
     * unless setEnabled(true) is called.
     */
    public boolean enabled = false;
    public List<BatchOptions> logs = new ArrayList<>();

    public ActionLogBatch() {}

    /**
     * Copies field by field. The logs list is a new ArrayList, so adding or removing entries in
     * the copy leaves the source alone, but the BatchOptions objects and the authentication header
     * are shared with the source. values.getLogs() must not be null, because the ArrayList copy
     * constructor throws on null.
     */
    public ActionLogBatch(ActionLogBatch values) {
        this.authentication = values.getAuthentication();
        this.sourceName = values.getSourceName();
        this.sourceVersion = values.getSourceVersion();
        this.sourceToken = values.getSourceToken();
        this.enabled = values.isEnabled();
        this.logs = new ArrayList<>(values.getLogs());
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public String getSourceToken() {
        return sourceToken;
    }

    public ApiHeader getAuthentication() {
        return authentication;
    }

    public List<BatchOptions> getLogs() {
        return logs;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ActionLogBatch setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public ActionLogBatch setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
        return this;
    }

    public ActionLogBatch setSourceToken(String sourceToken) {
        this.sourceToken = sourceToken;
        return this;
    }

    public ActionLogBatch setAuthentication(ApiHeader authentication) {
        this.authentication = authentication;
        return this;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show through
     * this batch.
     */
    public ActionLogBatch setLogs(List<BatchOptions> logs) {
        this.logs = logs;
        return this;
    }

    public ActionLogBatch setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Per-log-group limits; a new instance carries the defaults below until a setter changes them.
     */
    public static class BatchOptions {
        public int sendMode = 0;
        /**
         * 10 * 1024 * 1024 = 10485760 bytes.
         */
        public long maxFileSize = 10 * 1024 * 1024;
        public String endpoint;
        public String logGroupId;
        public int batchSize = 100;
        /**
         * Integer.MAX_VALUE by default, so there is no count limit unless one is set.
         */
        public int maxCount = Integer.MAX_VALUE;
        /**
         * 1 * 1024 * 1024 = 1048576 bytes.
         */
        public long maxBatchBytes = 1 * 1024 * 1024;
        public int timeoutSeconds = 60;

        public int getSendMode() {
            return sendMode;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public long getMaxFileSize() {
            return maxFileSize;
        }

        public String getLogGroupId() {
            return logGroupId;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public long getMaxBatchBytes() {
            return maxBatchBytes;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public BatchOptions setSendMode(int bulkSendMode) {
            this.sendMode = bulkSendMode;
            return this;
        }

        public BatchOptions setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public BatchOptions setMaxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public BatchOptions setLogGroupId(String logGroupId) {
            this.logGroupId = logGroupId;
            return this;
        }

        public BatchOptions setBatchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public BatchOptions setMaxBatchBytes(long maxBatchBytes) {
            this.maxBatchBytes = maxBatchBytes;
            return this;
        }

        public BatchOptions setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public BatchOptions setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }
    }

}
