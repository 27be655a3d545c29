package unnamed;

import java.util.Iterator;

import kotlin.sequences.Sequence;

// Sequence that hands out the single iterator it was built from
public final class IteratorIterable implements Sequence<Object> {
    public final Iterator source;

    /**
     * Every iterator() call returns this same instance, so a second pass continues where the first
     * stopped.
     */
    public IteratorIterable(Iterator iterator) {
        this.source = iterator;
    }

    @Override
    public final Iterator<Object> iterator() {
        return this.source;
    }
}
