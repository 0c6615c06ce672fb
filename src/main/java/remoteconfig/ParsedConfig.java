package remoteconfig;

/** A remote config as the caller's ConfigParser made it. */
public interface ParsedConfig {
}
