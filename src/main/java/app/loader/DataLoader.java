package app.loader;

import api.LoaderOptions;
import dispatch.Dispatchers;
import dispatch.DispatcherType;
import http.UserAgent;
import dataloader.Version;
import a5.A_2;
import a5.c_2;
import a5.d_2;
import a5.e_2;
import a5.j_2;
import a5.s_2;
import a5.u_2;
import a5.w_2;
import a5.y_2;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Only the most recent call is held, because each execute() overwrites it, so cancel() can stop
 * only the latest request.
 */
public class DataLoader {
  public final c_2 client;
  public final w_2.a_2 builder;
  public final Object lock = new Object();

  public String userAgent;
  public e_2 call;

  public DataLoader(
      LoaderOptions options,
      j_2 listenerFactory,
      c_2 sharedClient,
      u_2 interceptor) {
    client = sharedClient;

    Dispatchers dispatchers = new Dispatchers();
    // The one timeout from the options is applied three times, in seconds.
    builder =
        new w_2.a_2()
            .a(dispatchers.get(DispatcherType.CALL))
            .b(dispatchers.get(DispatcherType.NETWORK))
            .f(listenerFactory)
            .e(options.getTimeout(), TimeUnit.SECONDS)
            .L(options.getTimeout(), TimeUnit.SECONDS)
            .M(options.getTimeout(), TimeUnit.SECONDS);

    if (options.getProxy() != null) {
      builder.K(options.getProxy());
    }

    // When both interceptors are non-null, the constructor's is added before the one from the
    // options.
    if (interceptor != null) {
      builder.b(interceptor);
    }

    if (options.getInterceptor() != null) {
      builder.b(options.getInterceptor());
    }

    userAgent = buildUserAgent(options);
  }

  public A_2 load(String url, s_2 body, d_2 cacheControl) {
    return execute(url, body, cacheControl, client);
  }

  public final A_2 execute(
      String url, s_2 body, d_2 cacheControl, c_2 httpClient) {
    final y_2.a_2 requestBuilder = new y_2.a_2().l(url);
    if (body != null) {
      requestBuilder.f(body);
    }

    // The User-Agent value is built once in the constructor and sent with every request.
    requestBuilder.e("User-Agent", userAgent);
    if (cacheControl != null) {
      requestBuilder.c(cacheControl);
    }

    e_2 currentCall;
    // The call is kept so that cancel() can stop it.
    synchronized (lock) {
      // The call is built and stored under the lock so cancel() sees either the previous call or
      // this one.
      call = builder.d(httpClient).c().A(requestBuilder.b());
      currentCall = call;
    }

    // The call runs outside the lock, so cancel() can take the lock while this request is still in
    // progress.
    return currentCall.g();
  }

  public final String buildUserAgent(LoaderOptions options) {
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
    synchronized (lock) {
      if (call != null) {
        call.cancel();
      }
    }
  }

  public A_2 loadWithoutClient(String url, s_2 body, d_2 cacheControl) {
    return execute(url, body, cacheControl, null);
  }
}
