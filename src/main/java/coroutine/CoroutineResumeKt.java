/*
 * Routes failures into continuations. resumeCancellableWith and startCoroutineCancellable both
 * pass a Unit result to i_2.b on a continuation obtained from a_2.intercepted;
 * startCoroutineCancellable first builds that continuation from the block, receiver and
 * completion. If anything throws, they send the throwable to resumeWithException, which resumes
 * the given continuation with a failed Result and then rethrows.
 */
package coroutine;

import H4.p_2;

import P4.X_2;

import V4.i_2;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import z4.a_2;

public abstract class CoroutineResumeKt {

    /** Resumes the continuation with the failure and then rethrows it. */
    public static final void resumeWithException(Continuation continuation, Throwable th) {

        try {
            if (th instanceof X_2) {
                // An X_2 is replaced by its cause, so both the continuation and the caller receive
                // the inner throwable.
                th = ((X_2) th).getCause();
            }
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(Result.constructor_impl(ResultKt.createFailure(th)));
            // The method never returns normally; the catch passes even checked throwables out
            // through sneakyThrow.
            throw th;
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    public static final void resumeCancellableWith(Continuation continuation, Continuation continuation2) {
        try {
            Continuation intercepted = a_2.intercepted(continuation);

            Result.Companion companion = Result.Companion;
            i_2.b(intercepted, Result.constructor_impl(Unit.INSTANCE));
        } catch (Throwable th) {
            resumeWithException(continuation2, th);
        }
    }

    public static final void startCoroutineCancellable(p_2 block, Object obj, Continuation continuation) {
        try {
            Continuation intercepted = a_2.intercepted(a_2.createCoroutineUnintercepted(block, obj, continuation));
            Result.Companion companion = Result.Companion;

            i_2.b(intercepted, Result.constructor_impl(Unit.INSTANCE));
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
