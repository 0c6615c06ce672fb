package app.util;

/** Drops the per-tag settings TagLogSettings holds, so tags go back to android.util.Log's default. */
public final class TagLogger {
    private TagLogger() {
    }

    public static void reset(String tag) {
        TagLogSettings.LEVELS.remove(tag);
        TagLogSettings.MODES.remove(tag);
    }

    public static void resetAll() {
        TagLogSettings.LEVELS.clear();
        TagLogSettings.MODES.clear();
    }
}
