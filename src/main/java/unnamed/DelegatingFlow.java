/*
 * Read-only StateFlow that forwards collection, the current value and the replay cache to a
 * wrapped flow. Buffering is handled separately so that it can be fused.
 */
package unnamed;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.StateFlow;

/**
 * Read-only view of a value flow that forwards to its delegate.
 * @param <T> Emitted value type
 */
public final class DelegatingFlow<T> implements StateFlow<T>, FusibleSource<T> {
    /**
     * The writable side stays with whoever created the delegate; this view exposes no setter.
     */
    public final StateFlow<T> delegate;

    public DelegatingFlow(StateFlow<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        return this.delegate.collect(collector, continuation);
    }

    @Override
    public final T getValue() {
        return this.delegate.getValue();
    }

    @Override
    public final List<T> getReplayCache() {
        return this.delegate.getReplayCache();
    }

    @Override
    public final Flow<T> buffer(CoroutineContext context, int capacity, BufferOverflow overflow) {
        // Passes this view, not the delegate, to ValueFlows.fuse along with the requested context,
        // capacity and overflow policy.
        return ValueFlows.fuse(this, context, capacity, overflow);
    }
}
