/*
 * Process-wide singleton that holds one helper and a reference count. The first openDatabase opens
 * the writable database, and the closeDatabase that brings the count back to zero closes it. The
 * static methods synchronize on the class and the instance methods on the instance.
 */
package database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one open database among the screens, receivers and tasks: each openDatabase() is paired
 * with a closeDatabase(), and the database is closed when the last user closes it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private int openCount;
    private SQLiteDatabase database;

    public static synchronized void initializeInstance(SQLiteOpenHelper openHelper) {
        // Later calls are ignored, so the helper passed first stays for the rest of the process.
        if (instance == null) {
            instance = new DatabaseManager();
            helper = openHelper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;
        // Only the change from 0 to 1 opens the database; every caller gets the same
        // SQLiteDatabase object.
        if (openCount == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCount--;
        // Calls must balance: one closeDatabase after each openDatabase; after the close at zero,
        // the next openDatabase reopens the database through the helper.
        if (openCount == 0) {
            database.close();
        }
    }
}
