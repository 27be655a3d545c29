package unnamed;

/**
 * Creates a new instance on each call.
 *
 * @param <T> created type
 */
public interface InstanceFactory<T> {
    T create();
}
