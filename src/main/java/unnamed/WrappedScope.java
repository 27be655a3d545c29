/*
 * Wraps a given coroutine context as a CoroutineScope, so coroutine builders started on this scope
 * run in exactly that context.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine scope over a given context.
 */
public final class WrappedScope implements CoroutineScope {
    private final CoroutineContext context;

    public WrappedScope(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }
}
