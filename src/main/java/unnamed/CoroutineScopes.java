/*
 * Helpers that build coroutine scopes. One ensures a scope's context carries a Job; the other runs
 * a suspending block in a coroutine tied to the caller's continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class CoroutineScopes {
    public static final WrappedScope newCoroutineScope(CoroutineContext context) {
        // Adds a job to the context when it does not carry one yet
        if (context.get(Job.Key) == null) {
            // A fresh Job with no parent lets the scope be cancelled as a whole; an existing job
            // is kept unchanged.
            context = context.plus(JobKt.Job(null));
        }
        return new WrappedScope(context);
    }

    public static final <R> Object runScoped(Function2<? super CoroutineScope, ? super Continuation<? super R>, ? extends Object> fn, Continuation<? super R> continuation) {
        // The coroutine completes the caller's continuation and runs in the caller's context.
        ScopedCoroutine scopedCoroutine = new ScopedCoroutine(continuation, continuation.getContext());
        // The coroutine serves as both receiver and completion, and its result is returned
        // unchanged to the caller.
        Object result = CommonUtils.startUndispatched(scopedCoroutine, scopedCoroutine, fn);
        return result;
    }
}
