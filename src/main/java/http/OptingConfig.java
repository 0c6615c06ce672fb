/*
 * Holds the values OptingConfigParser reads from the remote configuration JSON. The field defaults
 * are disabled, empty strings and zero, but the parser sets all five fields from required JSON
 * keys before it returns an instance.
 */
package http;

import remoteconfig.ParsedConfig;

/**
 * Optingコンフィグクラス.<br>
 *
 */
public class OptingConfig implements ParsedConfig {
    private boolean enabled = false;
    private String baseServiceId = "";
    private String endpoint = "";
    /**
     * Values reaching this field through the parser are at least 1.
     */
    private int timeout = 0;
    private int retryCount = 0;

    public String getBaseServiceId() {
        return baseServiceId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBaseServiceId(String baseServiceId) {
        this.baseServiceId = baseServiceId;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
