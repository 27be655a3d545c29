package unnamed;

public interface ArityFunction<R> extends FunctionMarker<R> {
    /**
     * Number of parameters the implementing function accepts.
     */
    int getArity();
}
