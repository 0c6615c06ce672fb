/*
 * Receives the SDK's asynchronous opt-out status, records whether it was SUCCESS in the shared
 * flag and then opens the latch the disagreeing thread waits on.
 */
package app.actionlog;

import http.AgreementCallback;
import http.OptingResultCode;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;

/** Bridges AgreementCallback.onStatus(OptingResultCode) to a CountDownLatch + BooleanRef. */
public final class DisagreeCallback implements AgreementCallback {
    public final BooleanRef successRef;
    public final CountDownLatch latch;

    public DisagreeCallback(BooleanRef successRef, CountDownLatch latch) {
        this.successRef = successRef;
        this.latch = latch;
    }

    @Override
    public void onStatus(OptingResultCode result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // This is written before countDown so the flag is visible once await returns; every
        // non-SUCCESS code becomes false.
        this.successRef.element = result == OptingResultCode.SUCCESS;
        this.latch.countDown();
    }
}
