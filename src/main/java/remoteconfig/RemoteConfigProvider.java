package remoteconfig;

import java.util.concurrent.Future;

/** Gives the current remote config; the Future yields a RemoteConfigResult. */
public interface RemoteConfigProvider {
    Future fetch();
}
