/*
 * Lazy sequence that applies a mapping function to each element of a source sequence as it is
 * iterated. Nothing is computed until next is called.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

/**
 * Mapped sequence: a source sequence + Function1 = new sequence with transformed elements.
 *
 * @param <T> Source element type
 * @param <R> Result element type
 */
public final class MappingIterable<T, R> implements Sequence<R> {
    public final Sequence<T> source;
    public final Function1<T, R> mapper;

    public MappingIterable(Sequence<? extends T> source, Function1<? super T, ? extends R> mapper) {
        // Unchecked casts; the wildcard bounds guarantee the mapper accepts every source element.
        this.source = (Sequence<T>) source;
        this.mapper = (Function1<T, R>) mapper;
    }

    @Override
    public final Iterator<R> iterator() {
        final class MappedIterator implements Iterator<R>, KMappedMarker {
            /**
             * Each iterator() call starts a new pass over the source.
             */
            public final Iterator<T> iterator = MappingIterable.this.source.iterator();

            @Override
            public final boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public final R next() {
                // The mapper runs once per next call, with no caching.
                return MappingIterable.this.mapper.invoke(this.iterator.next());
            }

            @Override
            public final void remove() {
                // Removal is refused, so the source cannot be changed through this view.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new MappedIterator();
    }
}
