package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open SQLite database file.
 */
public final class OpenDatabase {
    public final String path;
    public final SQLiteDatabase sqliteDatabase;

    public OpenDatabase(String path) {
        this.path = path;
        this.sqliteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public void close() {
        this.sqliteDatabase.close();
    }
}
