package unnamed;

/**
 * Shared state of the database tasks: the lock they run under and the log level.
 */
public final class DatabaseHandler {
    public static final Object lock = new Object();
    public static int logLevel;
    public static String databaseDescription = "";

    public static void closeDatabase(DatabaseHandler handler, OpenDatabase database) {
        database.close();
    }
}
