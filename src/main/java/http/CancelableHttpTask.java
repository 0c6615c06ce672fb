/*
 * An OkHttp Callback that subclasses must also make cancelable.
 */
package http;

import okhttp3.Callback;

public abstract class CancelableHttpTask implements Callback {
    public abstract void cancel();
}
