package upload;

/** How a log group's logs are checked before they are stored: the groups set no check. */
public enum CheckMode {
    NO_CHECK
}
