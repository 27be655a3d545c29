/*
 * Adapts a no-argument Kotlin function to a one-argument function that ignores its input.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Functional bridge: implements Function1 by wrapping a Function0.
 */
public final class ValueSupplierFunction extends LambdaBase<Object> implements Function1<Object, Object> {
    public final Function0<Object> supplier;

    public ValueSupplierFunction(Function0<Object> supplier) {
        // Reports arity 1 to LambdaBase.
        super(1);
        this.supplier = supplier;
    }

    @Override
    public final Object invoke(Object key) {
        // The argument is ignored; every call re-invokes the supplier.
        return this.supplier.invoke();
    }
}
