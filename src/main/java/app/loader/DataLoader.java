/*
 * Builds one configured OkHttp client builder per loader and runs blocking HTTP requests through
 * it. The constructor sets call and network interceptors, an event listener factory, timeouts, an
 * optional proxy and up to two extra network interceptors, and computes the User-Agent string
 * once. load and loadWithoutClient both delegate to execute, which differ only in the cache they
 * pass. execute stores each new call under lock so cancel, which takes the same lock, can stop the
 * call.
 */
package app.loader;

import loaderapi.LoaderConfig;
import dispatch.Dispatchers;
import dispatch.DispatcherType;
import http.UserAgent;
import dataloader.Version;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DataLoader {
  public final Cache client;
  public final OkHttpClient.Builder builder;
  public final Object lock = new Object();

  public String userAgent;
  public Call call;

  public DataLoader(
      LoaderConfig options,
      EventListener.Factory listenerFactory,
      Cache sharedClient,
      Interceptor interceptor) {
    // load passes this cache to execute for every request, while loadWithoutClient passes null
    // instead.
    client = sharedClient;

    Dispatchers dispatchers = new Dispatchers();
    // OkHttp runs network interceptors in the order they are added, so the dispatcher's network
    // interceptor runs before either optional interceptor added below.
    builder =
        new OkHttpClient.Builder()
            .addInterceptor(dispatchers.get(DispatcherType.CALL))
            .addNetworkInterceptor(dispatchers.get(DispatcherType.NETWORK))
            .eventListenerFactory(listenerFactory)
            .connectTimeout(options.getTimeout(), TimeUnit.SECONDS)
            .readTimeout(options.getTimeout(), TimeUnit.SECONDS)
            .writeTimeout(options.getTimeout(), TimeUnit.SECONDS);

    if (options.getProxy() != null) {
      builder.proxy(options.getProxy());
    }

    if (interceptor != null) {
      builder.addNetworkInterceptor(interceptor);
    }

    if (options.getInterceptor() != null) {
      builder.addNetworkInterceptor(options.getInterceptor());
    }

    // Computed once here, so later changes to the options do not reach requests already being
    // built by execute.
    userAgent = buildUserAgent(options);
  }

  public Response load(String url, RequestBody body, CacheControl cacheControl) throws IOException {
    return execute(url, body, cacheControl, client);
  }

  public final Response execute(
      String url, RequestBody body, CacheControl cacheControl, Cache httpClient) throws IOException {
    final Request.Builder requestBuilder = new Request.Builder().url(url);
    // Without a body the builder keeps OkHttp's default GET method.
    if (body != null) {
      requestBuilder.post(body);
    }

    requestBuilder.header("User-Agent", userAgent);
    if (cacheControl != null) {
      requestBuilder.cacheControl(cacheControl);
    }

    Call currentCall;
    // The call is kept so that cancel() can stop it.
    synchronized (lock) {
      // The cache is set on the shared builder and a fresh client is built in the same locked
      // step, so a concurrent execute cannot swap in its own cache between these two steps.
      call = builder.cache(httpClient).build().newCall(requestBuilder.build());
      currentCall = call;
    }

    // The blocking execute runs outside the lock, so cancel can acquire the lock and cancel this
    // call while it waits.
    return currentCall.execute();
  }

  public final String buildUserAgent(LoaderConfig options) {
    String appName = options.getAppName();
    String deviceName = options.getDeviceName();
    Locale locale = options.getLocale();

    UserAgent.Builder uaBuilder =
        new UserAgent.Builder("DataLoader", Version.getVersion())
            .setAppName(appName)
            .setDeviceName(deviceName)
            .setLocale(locale);

    return uaBuilder.build().toString();
  }

  /** Cancels this loader's call, if one is in progress. */
  public void cancel() {
    // Only the most recent call is reachable, because each execute overwrites call, and call stays
    // null until the first execute.
    synchronized (lock) {
      if (call != null) {
        call.cancel();
      }
    }
  }

  /**
   * A null cache passed to builder.cache turns off response caching for this request.
   */
  public Response loadWithoutClient(String url, RequestBody body, CacheControl cacheControl) throws IOException {
    return execute(url, body, cacheControl, null);
  }
}
