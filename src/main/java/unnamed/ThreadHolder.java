package unnamed;

/**
 * Event loop bound to the thread it was created with.
 */
public final class ThreadHolder extends EventLoopBase {
    public final Thread thread;

    public ThreadHolder(Thread thread) {
        this.thread = thread;
    }

    /**
     * Returns the thread given at construction, never the calling thread.
     */
    @Override
    public final Thread getThread() {
        return this.thread;
    }
}
