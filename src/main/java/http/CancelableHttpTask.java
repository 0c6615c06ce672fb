package http;

import net.CallListener;

/**
 * A call listener that can also be cancelled. Subclasses define what cancelling does.
 */
public abstract class CancelableHttpTask implements CallListener {
    public abstract void cancel();
}
