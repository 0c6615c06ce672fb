/*
 * Receives the SDK's asynchronous attribute-update status, notes whether it equals SUCCESS in a
 * shared flag and counts down the latch that updateMatchingInfo awaits.
 */
package app.actionlog;

import http.AttributesCallback;
import http.OptingResultCode;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;

/** Bridges AttributesCallback.onStatus(OptingResultCode) to a CountDownLatch + BooleanRef. */
public final class UpdateMatchingCallback implements AttributesCallback {
    public final BooleanRef successRef;
    public final CountDownLatch latch;

    public UpdateMatchingCallback(BooleanRef successRef, CountDownLatch latch) {
        this.successRef = successRef;
        this.latch = latch;
    }

    @Override
    public void onStatus(OptingResultCode result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The flag is stored ahead of countDown so the awaiting thread reads the final value;
        // every other result code gives false.
        this.successRef.element = result == OptingResultCode.SUCCESS;
        this.latch.countDown();
    }
}
