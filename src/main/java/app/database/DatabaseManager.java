/*
 * A process-wide manager hands one SQLiteDatabase to many callers: the first helper passed to init
 * or getInstance is kept and later ones are ignored, each acquire call counts a user, and release
 * closes the database once the count drops back to zero.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    public AtomicInteger refCount = new AtomicInteger();
    public static SQLiteOpenHelper helper;
    public static DatabaseManager instance;
    public SQLiteDatabase database;

    static public void init(SQLiteOpenHelper helper) {
        if (null == instance) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    static public synchronized DatabaseManager getInstance(SQLiteOpenHelper helper) {
        if (null == instance) {
            init(helper);
        }
        return instance;
    }

    // the database is opened by the first user and closed by the last one
    public synchronized SQLiteDatabase acquireWritableDatabase() {
        // Later callers get the handle that is already open, even a reader after a writer, so each
        // acquire needs exactly one matching release.
        if (refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized SQLiteDatabase acquireReadableDatabase() {
        if (refCount.incrementAndGet() == 1) {
            database = helper.getReadableDatabase();
        }
        return database;
    }

    public synchronized void release() {
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
