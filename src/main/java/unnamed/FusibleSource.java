package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

/**
 * A flow that can be fused with a context and a buffer.
 */
public interface FusibleSource<T> {
    Flow<T> buffer(CoroutineContext context, int capacity, BufferOverflow overflow);
}
