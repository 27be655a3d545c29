package unnamed;

/**
 * Event loop that runs on one thread.
 */
public abstract class EventLoopBase {
    public abstract Thread getThread();
}
