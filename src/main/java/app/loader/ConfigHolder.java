/*
 * Holds one loader group's current configuration behind synchronized accessors, and hands out and
 * stores new DefaultLoaderConfig instances rather than the held object itself.
 */
package app.loader;

import android.content.Context;

import common.GroupScoped;
import impl.DefaultLoaderConfig;
import loaderapi.LoaderConfig;

/**
 * Class to hold config for set/get.
 * It avoids concurrent update of values.
 */
public class ConfigHolder implements GroupScoped {

    public final String groupName;
    public final Context context;
    public LoaderConfig config;

    public ConfigHolder(Context context, String groupName) {
        this.context = context;
        this.groupName = groupName;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    /**
     * When nothing has been set yet, builds a default config for this context and group; otherwise
     * returns a new instance built from the stored one.
     */
    public synchronized LoaderConfig getConfig() {
        return config == null ? new DefaultLoaderConfig(context, groupName) : new DefaultLoaderConfig((DefaultLoaderConfig) config);
    }

    /**
     * The argument must be a DefaultLoaderConfig, because it is cast before a new instance is
     * built from it.
     */
    public synchronized void setConfig(LoaderConfig config) {
        this.config = new DefaultLoaderConfig((DefaultLoaderConfig) config);
    }
}
