/*
 * One-argument Kotlin function returning its argument unchanged.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/**
 * Function1 implementation: identity (x -> x)
 */
public final class IdentityFunction extends LambdaBase<Object> implements Function1<Object, Object> {
    public static final IdentityFunction instance = new IdentityFunction();

    public IdentityFunction() {
        // Reports arity 1 to LambdaBase.
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        // The same reference is returned, not a copy.
        return obj;
    }
}
