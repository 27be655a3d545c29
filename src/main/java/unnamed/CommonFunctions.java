package unnamed;

/**
 * Shared instances of the identity function and the equality function.
 */
public final class CommonFunctions {
    /**
     * Both fields alias the singletons, so reference comparisons with them hold.
     */
    public static final IdentityFunction IDENTITY = IdentityFunction.instance;
    public static final EqualsFunction EQUALS = EqualsFunction.instance;
}
