package unnamed;

import java.util.ArrayList;

/**
 * A list that starts empty.
 */
public final class DefaultCollection<E> extends ArrayList<E> {
}
