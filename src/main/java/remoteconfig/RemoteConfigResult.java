/*
 * Wraps the ConfigState that a fetch's Future yields; the state cannot change after construction.
 */
package remoteconfig;

/** The outcome of one RemoteConfig.fetch. */
public final class RemoteConfigResult {
    private final ConfigState state;

    public RemoteConfigResult(ConfigState state) {
        this.state = state;
    }

    public ConfigState getState() {
        return state;
    }
}
