package tools;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the application context for the libraries that register under their names (OptingManager,
 * LogUploader); the context is dropped once none is registered.
 */
public final class ToolsManager {
    private static final ToolsManager INSTANCE = new ToolsManager();

    private final Set<String> names = new HashSet<>();
    private Context context;

    public static ToolsManager getInstance() {
        return INSTANCE;
    }

    /** IllegalArgumentException for a null context or name. */
    public synchronized void register(Context context, String name) {
        if (context == null || name == null) {
            throw new IllegalArgumentException("context and name are required");
        }
        this.context = context;
        names.add(name);
    }

    public synchronized void unregister(String name) {
        names.remove(name);
        if (names.isEmpty()) {
            context = null;
        }
    }

    /** Unregisters the name; true when it was registered. */
    public synchronized boolean cleanUp(String name) {
        boolean registered = names.contains(name);
        unregister(name);
        return registered;
    }

    public synchronized Context getContext() {
        return context;
    }
}
