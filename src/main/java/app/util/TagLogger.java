package app.util;

/** Drops the per-tag settings KeyPath holds, so tags go back to android.util.Log's default. */
public final class TagLogger {
    private TagLogger() {
    }

    public static void reset(String tag) {
        KeyPath.LEVELS.remove(tag);
        KeyPath.MODES.remove(tag);
    }

    public static void resetAll() {
        KeyPath.LEVELS.clear();
        KeyPath.MODES.clear();
    }
}
