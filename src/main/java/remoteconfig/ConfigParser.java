package remoteconfig;

/** Turns a downloaded config file into the caller's config; null when the text is not valid. */
public interface ConfigParser {
    ParsedConfig parse(String data);

    /** What stands for the config when none can be had (RemoteConfigManager.initialize's first argument). */
    ParsedConfig getDefaultConfig();
}
