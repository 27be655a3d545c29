package unnamed;

/**
 * State of a job: whether it is active, and the handlers registered on it.
 */
public interface JobState {
    boolean isActive();

    HandlerList getNext();
}
