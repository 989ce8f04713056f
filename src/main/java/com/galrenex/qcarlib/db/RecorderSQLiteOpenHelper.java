/*
 * Keeps one table of recording paths with their insert times, and offers insert, rename,
 * pop-the-oldest and truncate on it. Every operation takes the shared writable handle from
 * DatabaseManager and gives it back in a finally block, so a failing statement still releases it.
 * Each acquire must be paired with exactly one release in the same way. Popping the oldest row
 * also deletes the file it names, which is how space clean-up frees room.
 */
package com.galrenex.qcarlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.DatabaseManager;

import com.galrenex.qcarapi.util.QCarLog;

import java.io.File;

/**
 * Index of the recordings on the card: one row a file, its path and when it was made, so that
 * space clean-up deletes the oldest first. Every query shares DatabaseManager's handle.
 */
public class RecorderSQLiteOpenHelper extends SQLiteOpenHelper {
    public static String TAG = "RecorderSQLiteOpenHelper";
    public static final String TABLE_RECORDER = "recorder";
    public static final int DB_VERSION = 1;

    public boolean scanDirectory = false;

    public RecorderSQLiteOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or uniqueness rule, so the same path can appear twice. SQLite's
        // implicit rowid is what tells rows apart and orders equal times.
        db.execSQL("CREATE TABLE " + TABLE_RECORDER + " (recorderPath TEXT, insertTime INTEGER)");
    }

    /**
     * Empty; with DB_VERSION at 1 no upgrade is ever asked for.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setScanDirectory(boolean scanDirectory) {
        this.scanDirectory = scanDirectory;
    }

    public void insertRecorder(String recorderPath, long insertTime) {
        SQLiteDatabase db = DatabaseManager.getInstance(this).acquireWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("recorderPath", recorderPath);
            values.put("insertTime", insertTime);
            db.insert(TABLE_RECORDER, null, values);
        } finally {
            DatabaseManager.getInstance(this).release();
        }
    }

    public void updateRecorderPath(String oldPath, String newPath) {
        SQLiteDatabase db = DatabaseManager.getInstance(this).acquireWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("recorderPath", newPath);
            // Every row whose path equals oldPath exactly is renamed. When none matches, nothing
            // changes and no error is raised.
            db.update(TABLE_RECORDER, values, "recorderPath = ?", new String[]{oldPath});
        } finally {
            DatabaseManager.getInstance(this).release();
        }
    }

    /**
     * Deletes the oldest recording, its file and its row, and returns its path; null when the
     * index is empty.
     */
    public String queryFirstRecorderPathAndDelete() {
        SQLiteDatabase db = DatabaseManager.getInstance(this).acquireWritableDatabase();
        try (Cursor cursor = db.query(TABLE_RECORDER, new String[]{"rowid", "recorderPath"},
                null, null, null, null, "insertTime, rowid", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String path = cursor.getString(1);
            File file = new File(path);
            // A file that is already gone is not an error, and a failed delete is only logged. In
            // both cases the row still goes and the path is returned, so the next call moves on to
            // the next row.
            if (file.exists() && !file.delete()) {
                QCarLog.e(QCarLog.LOG_MODULE_RECORDER, TAG, "delete file failed: " + path);
            }
            // Deleting by rowid removes just this row, even when the same path is listed twice.
            db.delete(TABLE_RECORDER, "rowid = ?", new String[]{String.valueOf(cursor.getLong(0))});
            return path;
        } finally {
            DatabaseManager.getInstance(this).release();
        }
    }

    public void truncateTable(String table) {
        SQLiteDatabase db = DatabaseManager.getInstance(this).acquireWritableDatabase();
        try {
            // A null where clause deletes every row of the named table; the table itself stays.
            db.delete(table, null, null);
        } finally {
            DatabaseManager.getInstance(this).release();
        }
    }
}
