package unnamed;

/**
 * A simple supplier that returns a fresh, empty instance on each call.
 */
public final class ObjectSupplier implements InstanceFactory<Object> {
    @Override
    public final Object create() {
        // Each call returns a new DefaultCollection, so no two callers get the same instance.
        return new DefaultCollection<>();
    }
}
