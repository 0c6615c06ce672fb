package app.actionlog2;

import java.util.concurrent.CountDownLatch;

import logstore.StoreCallback;
import errors.StoreFailure;
import logging.Logger;

/**
 * StoreCallback synchronization class
 */
public class StoreLatch implements StoreCallback {

    public static final String TAG = "h";

    /**
     * With a count of one, the first onComplete call releases every waiter and later calls
     * change nothing.
     */
    public CountDownLatch latch = new CountDownLatch(1);

    /**
     * Logs the failure, if any, and releases the latch
     * @param failure Cause of failure
     */
    @Override
    public void onComplete(StoreFailure failure) {
        if (null != failure) {
            Logger.getInstance().logThrowable(TAG, "Stored log operation failed.",
                failure.getCause());
        }
        // Runs even for a null failure, so waiters are always released once the callback fires.
        latch.countDown();
    }

    /**
     * Wait until countdown
     *
     * @throws InterruptedException If interrupted while waiting
     */
    public void await() throws InterruptedException {
        // Blocks without a timeout until onComplete has been called once.
        latch.await();
    }
}
