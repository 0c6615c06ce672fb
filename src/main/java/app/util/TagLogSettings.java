package app.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-tag log settings that LogTags sets: a tag's level (an android.util.Log priority, the
 * lowest it prints) and its mode (MODE_OFF silences the tag; any other mode lets it print). A tag
 * without settings keeps android.util.Log's own default.
 */
public final class TagLogSettings {
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    static final Map<String, Integer> LEVELS = new ConcurrentHashMap<>();
    static final Map<String, Integer> MODES = new ConcurrentHashMap<>();

    private TagLogSettings() {
    }

    public static void setLevel(String tag, int level) {
        LEVELS.put(tag, level);
    }

    public static void setMode(String tag, int mode) {
        MODES.put(tag, mode);
    }

    /** True when some tag has settings of its own and is not silenced. */
    public static boolean isEnabled() {
        Set<String> tags = new HashSet<>(LEVELS.keySet());
        tags.addAll(MODES.keySet());
        for (String tag : tags) {
            if (MODES.getOrDefault(tag, MODE_ON) != MODE_OFF) {
                return true;
            }
        }
        return false;
    }
}
