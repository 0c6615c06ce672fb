/*
 * Builds OkHttp calls for GET, POST and PATCH on a single client: each request method checks its
 * arguments, copies the given headers into a request, and returns a Call that the caller must
 * execute. setTimeout swaps in a rebuilt client and getConnectTimeoutMillis reads the current one,
 * while cancel only logs.
 */
package http;

import auth.ApiHeader;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one OkHttpClient. setTimeout replaces that client, so it shares a lock with the methods that
 * create calls.
 */
public class HttpClientWrapper {
    public static final String TAG = "b";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public OkHttpClient okHttpClient = null;
    public CancelableHttpTask currentTask = null;
    public final int maxRetries = 1;
    public final long timeout = 5;

    public HttpClientWrapper(ApiHeader apiHeader) {
        LogProvider.getLogger().info(TAG, "Use CSXApiKeyAuthenticator");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // At most one idle connection is kept alive, for 5 minutes (the timeout field read as
        // minutes).
        builder.connectionPool(new ConnectionPool(1, timeout, TimeUnit.MINUTES));
        okHttpClient = builder.build();
        // The dispatcher's limit on concurrent requests is set from maxRetries, which is 1;
        // OkHttp's newBuilder shares the dispatcher, so clients rebuilt by setTimeout keep this
        // limit.
        okHttpClient.dispatcher().setMaxRequests(maxRetries);
    }

    public void cancel() {
        LogProvider.getLogger().info(TAG, "HttpClient was requested to cancel");
    }

    public final void checkUrl(String url) {
        // TextUtils.isEmpty treats null and empty strings alike, so both are logged and rejected
        // with IllegalArgumentException.
        if (TextUtils.isEmpty(url)) {
            LogProvider.getLogger().error(TAG, "url is null or empty");
            throw new IllegalArgumentException("url is null or empty");
        }
    }

    public final void checkUrlAndBody(String url, String body) {
        if (TextUtils.isEmpty(url)) {
            LogProvider.getLogger().error(TAG, "url is null or empty");
            throw new IllegalArgumentException("url is null or empty");
        }
        if (TextUtils.isEmpty(body)) {
            LogProvider.getLogger().error(TAG, "body is null or empty");
            throw new IllegalArgumentException("body is null or empty");
        }
    }

    public void cancelAllCalls() {
        okHttpClient.dispatcher().cancelAll();
    }

    public synchronized long getConnectTimeoutMillis() {
        return okHttpClient.connectTimeoutMillis();
    }

    /**
     * This method is not synchronized itself, but get, post and patch call it while holding the
     * wrapper's lock, so okHttpClient cannot be swapped mid-build. A null headers map adds
     * nothing, and addHeader keeps repeated names instead of replacing them.
     */
    public final Call executeRequest(Map<String, String> headers, Request.Builder builder) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
        }
        Request request = builder.build();
        return okHttpClient.newCall(request);
    }

    public synchronized Call get(String url, Map<String, String> headers) {
        checkUrl(url);
        return executeRequest(headers, new Request.Builder().url(url).get());
    }

    public synchronized Call post(String url, String body, Map<String, String> headers) {
        checkUrlAndBody(url, body);
        // The body string is sent as UTF-8 JSON whatever its content.
        RequestBody postBody = RequestBody.create(body, JSON_MEDIA_TYPE);
        return executeRequest(headers, new Request.Builder().url(url).post(postBody));
    }

    public synchronized Call patch(String url, String body, Map<String, String> headers) {
        checkUrlAndBody(url, body);
        RequestBody patchBody = RequestBody.create(body, JSON_MEDIA_TYPE);
        return executeRequest(headers, new Request.Builder().url(url).patch(patchBody));
    }

    public synchronized void setTimeout(long timeoutMills) {
        // A single value in milliseconds sets the connect, read and write timeouts; calls created
        // earlier stay bound to the old client.
        okHttpClient = okHttpClient.newBuilder().connectTimeout(timeoutMills, TimeUnit.MILLISECONDS).readTimeout(timeoutMills, TimeUnit.MILLISECONDS).writeTimeout(timeoutMills, TimeUnit.MILLISECONDS).build();
    }
}
