package unnamed;

/**
 * Read-only view of a value flow that forwards to its delegate.
 * @param <T> Emitted value type
 */
public final class DelegatingFlow<T> implements ValueFlow<T>, FlowSource, FusibleSource<T> {
    public final ValueFlow<T> delegate;

    public DelegatingFlow(ValueFlow<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object collect(ValueCollector collector, SuspendContinuation continuation) {
        // collect and getValue pass straight through to the delegate.
        return this.delegate.collect(collector, continuation);
    }

    @Override
    public final T getValue() {
        return this.delegate.getValue();
    }

    @Override
    public final FlowSource<T> buffer(ScopeContext context, int capacity, OverflowPolicy overflow) {
        // buffer hands this wrapper to ValueFlows.fuse, not the delegate.
        return ValueFlows.fuse(this, context, capacity, overflow);
    }
}
