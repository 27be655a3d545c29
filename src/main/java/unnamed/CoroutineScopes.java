package unnamed;

import kotlin.jvm.functions.Function2;

public final class CoroutineScopes {
    public static final WrappedScope newCoroutineScope(ScopeContext context) {
        // Adds a job to the context when it does not carry one yet
        if (context.get(CoroutineJob.Key.INSTANCE) == null) {
            context = context.plus(CommonUtils.newJob());
        }
        return new WrappedScope(context);
    }

    public static final <R> Object runScoped(Function2<? super ScopeReceiver, ? super SuspendContinuation<? super R>, ? extends Object> fn, SuspendContinuation<? super R> continuation) {
        // The coroutine is built on the caller's continuation and that continuation's context.
        ScopedCoroutine scopedCoroutine = new ScopedCoroutine(continuation, continuation.getContext());
        Object result = CommonUtils.startUndispatched(scopedCoroutine, scopedCoroutine, fn);
        SuspendMarker suspendMarker = SuspendMarker.COROUTINE_SUSPENDED;
        // The result of the start call is returned unchanged.
        return result;
    }
}
