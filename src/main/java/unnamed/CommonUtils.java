package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class CommonUtils {
    private static final int VERBOSE = 2;

    /**
     * Runs the block at once on the calling thread, with the coroutine as its continuation, and
     * returns what the block returns (COROUTINE_SUSPENDED when it suspends).
     */
    public static <R> Object startUndispatched(Continuation<?> coroutine, R receiver, Function2 block) {
        return block.invoke(receiver, coroutine);
    }

    public static boolean isVerbose(int logLevel) {
        return logLevel >= VERBOSE;
    }
}
