/*
 * A Callable that can also be told to cancel itself.
 */
package app.executor;

import java.util.concurrent.Callable;

public interface CancellableTask extends Callable {

    public boolean cancel(boolean mayInterruptIfRunning);
}
