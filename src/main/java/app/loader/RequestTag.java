package app.loader;

import java.io.IOException;

import dataloader.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;

/** Network interceptor that logs each request of a task under the list url it belongs to. */
public class RequestTag implements Interceptor {

    public static final String TAG = "t";

    public final String listUrl;
    public final int attempt;

    public RequestTag(String listUrl, int attempt) {
        this.listUrl = listUrl;
        this.attempt = attempt;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger.getInstance().verbose(TAG, "[%s #%d] %s %s", listUrl, attempt, chain.request().method(), chain.request().url());
        return chain.proceed(chain.request());
    }
}
