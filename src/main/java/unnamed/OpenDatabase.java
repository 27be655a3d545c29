/*
 * Opens, or creates if absent, an SQLite file at a path and exposes the handle so callers can
 * query it and close it later.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open SQLite database file.
 */
public final class OpenDatabase {
    public final SQLiteDatabase sqliteDatabase;

    public OpenDatabase(String path) {
        this.sqliteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public void close() {
        this.sqliteDatabase.close();
    }
}
