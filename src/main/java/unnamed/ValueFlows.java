package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public final class ValueFlows {
    /**
     * The flow collected in the given context, through a buffer of the given capacity.
     */
    public static <T> Flow<T> fuse(Flow<T> flow, CoroutineContext context, int capacity, BufferOverflow overflow) {
        return FlowKt.buffer(FlowKt.flowOn(flow, context), capacity, overflow);
    }
}
