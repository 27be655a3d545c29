/*
 * Closes the given database under the handler's shared lock, then answers the Flutter result.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

// Closes the database while holding the shared lock, then reports success(null)
public final class SyncResultRunnable implements Runnable {
    public final DatabaseHandler handler;
    public final OpenDatabase database;
    public final MethodChannel.Result result;

    public SyncResultRunnable(DatabaseHandler handler, OpenDatabase database, MethodChannel.Result result) {
        this.handler = handler;
        this.database = database;
        this.result = result;
    }

    @Override
    public final void run() {
        // Holds the same lock as DeleteDatabaseRunnable, so a close never overlaps a deletion.
        synchronized (DatabaseHandler.lock) {
            DatabaseHandler.closeDatabase(this.handler, this.database);
        }
        // Success is reported after the lock has been released.
        this.result.success(null);
    }
}
