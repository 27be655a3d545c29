/*
 * Acts as both the scope and the continuation of a block run within a context. The block sees the
 * given context, and whatever it completes with, value or failure, is passed unchanged to the
 * caller's continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/**
 * Scope and continuation of a scoped block: the block's result resumes the caller's continuation.
 */
public final class ScopedCoroutine implements CoroutineScope, Continuation<Object> {
    private final Continuation<Object> caller;
    private final CoroutineContext context;

    public ScopedCoroutine(Continuation<?> caller, CoroutineContext context) {
        // The unchecked cast lets any caller receive the block's Object result, which resumeWith
        // forwards as is.
        this.caller = (Continuation<Object>) caller;
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public void resumeWith(Object result) {
        this.caller.resumeWith(result);
    }
}
