package unnamed;

/**
 * Handlers registered on a job.
 */
public final class HandlerList {
}
