package dispatch;

import dataloader.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The loader's own interceptors: the call one logs each request's outcome and whether the HTTP
 * cache answered it; the network one logs what went over the network.
 */
public class Dispatchers {
    public static final String TAG = "h";

    public Interceptor get(DispatcherType type) {
        if (type == DispatcherType.CALL) {
            return chain -> {
                Response response = chain.proceed(chain.request());
                Logger.getInstance().verbose(TAG, "%s -> %d (%s)", chain.request().url(), response.code(),
                        response.networkResponse() == null ? "cache" : "network");
                return response;
            };
        }
        return chain -> {
            Response response = chain.proceed(chain.request());
            Logger.getInstance().verbose(TAG, "network %s %s -> %d", chain.request().method(), chain.request().url(), response.code());
            return response;
        };
    }
}
