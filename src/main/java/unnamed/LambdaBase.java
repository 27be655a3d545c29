package unnamed;

/**
 * Base of the function objects: keeps the number of parameters the function accepts.
 */
public abstract class LambdaBase<R> implements ArityFunction<R> {
    private final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }
}
