/*
 * Two-argument Kotlin function returning whether its arguments are equal.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;

/**
 * Function2 implementation: left == right
 */
public final class EqualsFunction extends LambdaBase implements Function2 {
    public static final EqualsFunction instance = new EqualsFunction();

    public EqualsFunction() {
        // Reports arity 2 to LambdaBase.
        super(2);
    }

    @Override
    public final Object invoke(Object left, Object right) {
        // areEqual handles nulls, so (null, null) gives true.
        return Boolean.valueOf(Intrinsics.areEqual(left, right));
    }
}
