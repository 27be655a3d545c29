/*
 * Job state with no handler list attached, marked either active or new.
 */
package unnamed;

/**
 * Job state without any handlers, either active or new.
 */
public final class EmptyState implements JobState {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final HandlerList getNext() {
        // Returns null because no handlers are registered in this state.
        return null;
    }

    @Override
    public final String toString() {
        // For example, an active state prints Empty{Active}.
        return "Empty{" + (this.active ? "Active" : "New") + '}';
    }
}
