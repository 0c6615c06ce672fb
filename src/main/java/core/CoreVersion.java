package core;

/** The version of the core library the loaders are built on (the one the SDKs log). */
public final class CoreVersion {
    private CoreVersion() {
    }

    public static String getVersion() {
        return "1.0.7";
    }
}
