/*
 * Each setter stores its value as given and returns the same instance, so settings can be chained,
 * and the public fields can also be set directly. The copy constructor takes every setting from
 * another request but keeps its own group id, so one request, such as the store's defaults, can
 * seed another group's.
 */
package logstore;

import java.net.URL;

import upload.CheckMode;
import upload.FutureProvider;

/**
 * The settings of one log group (or, without a group id, the store's defaults): where its logs go
 * and how, how many it keeps and how it batches them.
 */
public final class LogRequest {
    /**
     * The only final field, so it is fixed when the object is made and the copy constructor does
     * not take it from the other request.
     */
    public final String logGroupId;
    public URL endpoint;
    public AuthType authType;
    public String apiKey;
    public FutureProvider tokenProvider;
    public String sourceName;
    public String sourceVersion;
    public boolean enabled = true;
    public CheckMode checkMode = CheckMode.NO_CHECK;
    public int maxCount = Integer.MAX_VALUE;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, worked out in int and widened to long.
     */
    public long maxFileSize = 10 * 1024 * 1024;
    /**
     * Has no initializer, so it starts at 0.
     */
    public int sendMode;
    public int batchSize = 100;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public long maxBatchBytes = 1024 * 1024;
    public int timeoutSeconds = 60;

    public LogRequest(String logGroupId) {
        this.logGroupId = logGroupId;
    }

    /** A copy of the other's settings for the group id. */
    public LogRequest(LogRequest other, String logGroupId) {
        // This must come first in the constructor, so the group id is set before the settings are
        // copied over one by one.
        this(logGroupId);
        // The references are copied, so both requests share the same URL and token provider
        // objects.
        endpoint = other.endpoint;
        authType = other.authType;
        apiKey = other.apiKey;
        tokenProvider = other.tokenProvider;
        sourceName = other.sourceName;
        sourceVersion = other.sourceVersion;
        enabled = other.enabled;
        checkMode = other.checkMode;
        maxCount = other.maxCount;
        maxFileSize = other.maxFileSize;
        sendMode = other.sendMode;
        batchSize = other.batchSize;
        maxBatchBytes = other.maxBatchBytes;
        timeoutSeconds = other.timeoutSeconds;
    }

    /**
     * None of the setters checks its value: null or out-of-range values are stored as they are.
     */
    public LogRequest setEndpoint(URL endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public LogRequest setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public LogRequest setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public LogRequest setTokenProvider(FutureProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public LogRequest setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public LogRequest setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
        return this;
    }

    public LogRequest setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LogRequest setCheckMode(CheckMode checkMode) {
        this.checkMode = checkMode;
        return this;
    }

    public LogRequest setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public LogRequest setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public LogRequest setSendMode(int sendMode) {
        this.sendMode = sendMode;
        return this;
    }

    public LogRequest setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public LogRequest setMaxBatchBytes(long maxBatchBytes) {
        this.maxBatchBytes = maxBatchBytes;
        return this;
    }

    public LogRequest setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}
