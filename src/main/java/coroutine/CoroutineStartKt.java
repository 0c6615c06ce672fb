/*
 * Runs a block directly on the calling thread. A block that is an A4.a_2 instance is invoked
 * through n on the result of A_2.c; any other block goes through wrapWithContinuationImpl.
 * startCoroutineUndispatched reports the outcome by resuming a continuation. The two
 * undispatchedOrReturn variants pass the block's outcome to the coroutine's v0 and give their
 * caller a value, a thrown failure, or the suspension marker.
 */
package coroutine;

import A4.h_2;

import H4.p_2;

import I4.A_2;

import P4.E0_2;
import P4.U0_2;
import P4.X_2;

import V4.K_2;
import V4.z_2;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public abstract class CoroutineStartKt {
    /** Runs the block in the current thread and resumes the continuation with its result. */
    public static final void startCoroutineUndispatched(p_2 block, Object obj, Continuation continuation) {

        Continuation probeCoroutineCreated = h_2.a(continuation);
        Object coroutine_suspended;
        try {
            y4.h_2 context = probeCoroutineCreated.getContext();

            // The value returned by K_2.i must be handed back to K_2.f; the finally does this even
            // when the block throws.
            Object updateThreadContext = K_2.i(context, null);
            try {
                h_2.b(probeCoroutineCreated);
                coroutine_suspended = !(block instanceof A4.a_2) ? z4.a_2.wrapWithContinuationImpl(block, obj, probeCoroutineCreated) : ((p_2) A_2.c(block, 2)).n(obj, probeCoroutineCreated);
            } finally {
                K_2.f(context, updateThreadContext);
            }
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            // A throw from the block becomes a failed Result, with an X_2 unwrapped to its cause,
            // and the method returns without resuming a second time.
            probeCoroutineCreated.resumeWith(Result.constructor_impl(ResultKt.createFailure(th instanceof X_2 ? ((X_2) th).getCause() : th)));
            return;
        }
        // When the block suspended, nothing is resumed here; any other value resumes the
        // continuation as a success.
        if (coroutine_suspended != z4.b_2.getCOROUTINE_SUSPENDED()) {
            probeCoroutineCreated.resumeWith(Result.constructor_impl(coroutine_suspended));
        }
    }

    /** Runs the block in the current thread and returns its result or the suspension marker. */
    public static final Object undispatchedOrReturn(z_2 coroutine, Object obj, p_2 block) {
        try {
            Object obj2 = null;
            try {
                obj2 = !(block instanceof A4.a_2) ? z4.a_2.wrapWithContinuationImpl(block, obj, coroutine) : ((p_2) A_2.c(block, 2)).n(obj, coroutine);
            } catch (Throwable th) {
                // A throwing block becomes a P4.A_2 value instead of propagating, so its failure
                // still passes through coroutine.v0 below.
                obj2 = new P4.A_2(th, false, 2, null);
            }
            if (obj2 == z4.b_2.getCOROUTINE_SUSPENDED()) {
                return z4.b_2.getCOROUTINE_SUSPENDED();
            }
            Object v0 = coroutine.v0(obj2);
            // If v0 yields E0_2.b, the caller is told the call suspended, even though the block
            // itself returned.
            if (v0 == E0_2.b) {
                return z4.b_2.getCOROUTINE_SUSPENDED();
            }
            coroutine.V0();
            if (v0 instanceof P4.A_2) {
                throw ((P4.A_2) v0).a;
            }
            return E0_2.h(v0);
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    /**
     * Like {@link #undispatchedOrReturn}, but a timeout raised by this coroutine itself returns the
     * block's own result.
     */
    public static final Object undispatchedOrReturnChecked(z_2 coroutine, Object obj, p_2 block) {
        Object obj2;
        try {

            try {
                obj2 = !(block instanceof A4.a_2) ? z4.a_2.wrapWithContinuationImpl(block, obj, coroutine) : ((p_2) A_2.c(block, 2)).n(obj, coroutine);
            } catch (Throwable th) {
                obj2 = new P4.A_2(th, false, 2, null);
            }
            if (obj2 == z4.b_2.getCOROUTINE_SUSPENDED()) {
                return z4.b_2.getCOROUTINE_SUSPENDED();
            }
            Object v0 = coroutine.v0(obj2);
            if (v0 == E0_2.b) {
                return z4.b_2.getCOROUTINE_SUSPENDED();
            }
            coroutine.V0();
            if (v0 instanceof P4.A_2) {
                Throwable th2 = (Throwable) ((P4.A_2) v0).a;
                // For example, the block returns "x" and v0 yields a P4.A_2 holding a U0_2 whose k
                // is this coroutine: the method returns "x", or rethrows the block's own throwable
                // if the block had thrown. A U0_2 from another coroutine, or any other throwable,
                // is thrown.
                if (!(th2 instanceof U0_2) || ((U0_2) th2).k != coroutine) {
                    throw th2;
                }
                if (obj2 instanceof P4.A_2) {
                    throw ((Throwable) ((P4.A_2) obj2).a);
                }
            } else {
                obj2 = E0_2.h(v0);
            }
            return obj2;
        } catch (Throwable th3) {
            throw sneakyThrow(th3);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
