package remoteconfig;

/** Where a fetched config came from, and the config (null when absent or not valid). */
public final class ConfigState {
    public enum Status {
        /** Downloaded now. */
        DOWNLOADED,
        /** Kept from a download younger than the cache timeout. */
        CACHED,
        /** The parser's default config, as nothing could be downloaded. */
        DEFAULT,
        /** Nothing could be downloaded. */
        ABSENT_CONFIG_FILE
    }

    private final Status status;
    private final ParsedConfig config;

    public ConfigState(Status status, ParsedConfig config) {
        this.status = status;
        this.config = config;
    }

    public Status getStatus() {
        return status;
    }

    public ParsedConfig getConfig() {
        return config;
    }
}
