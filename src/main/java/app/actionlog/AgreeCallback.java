/*
 * Receives the SDK's asynchronous consent status, stores whether it was SUCCESS in a shared flag
 * and releases the latch that the agreeing thread blocks on.
 */
package app.actionlog;

import http.AgreementCallback;
import http.OptingResultCode;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;

/** Bridges AgreementCallback.onStatus(OptingResultCode) to a CountDownLatch + BooleanRef. */
public final class AgreeCallback implements AgreementCallback {
    public final BooleanRef successRef;
    public final CountDownLatch latch;

    public AgreeCallback(BooleanRef successRef, CountDownLatch latch) {
        this.successRef = successRef;
        this.latch = latch;
    }

    @Override
    public void onStatus(OptingResultCode result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // This is set before countDown so the waiter sees it once await returns; any code other
        // than SUCCESS reads as false.
        this.successRef.element = result == OptingResultCode.SUCCESS;
        this.latch.countDown();
    }
}
