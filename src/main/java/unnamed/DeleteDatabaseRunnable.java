/*
 * Deletes a database file while holding the database handler's shared lock, first closing an open
 * handle to it when one is supplied. Work done under the lock cannot overlap with
 * SyncResultRunnable's close. The Flutter result is answered after the lock is released.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * Runnable that deletes a database file inside a synchronized block.
 */
public final class DeleteDatabaseRunnable implements Runnable {
    public final DatabaseHandler helper;
    /**
     * Optional; null skips the close step.
     */
    public final OpenDatabase database;  // closed first when present
    public final String path;  // path of the database file
    public final MethodChannel.Result result;

    public DeleteDatabaseRunnable(DatabaseHandler helper, OpenDatabase database, String path, MethodChannel.Result result) {
        this.helper = helper;
        this.database = database;
        this.path = path;
        this.result = result;
    }

    @Override
    public final void run() {
        // The same lock is taken by SyncResultRunnable, so close and delete never interleave.
        synchronized (DatabaseHandler.lock) {
            if (this.database != null) {
                // Closing first means the deletion does not act on a database this handler still
                // holds open.
                DatabaseHandler.closeDatabase(this.helper, this.database);
            }
            try {
                // The debug line is logged only at a verbose log level.
                if (CommonUtils.isVerbose(DatabaseHandler.logLevel)) {
                    Log.d("Sqflite", "delete database " + this.path);
                }
                SQLiteDatabase.deleteDatabase(new File(this.path));
            } catch (Exception e) {
                Log.e("Sqflite", "error " + e + " while closing database " + DatabaseHandler.databaseDescription);
            }
        }
        // The result is answered with success(null) whether or not the deletion threw.
        this.result.success(null);
    }
}
