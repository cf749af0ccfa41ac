/*
 * Keeps a single SQLiteDatabase per process, opened on the first getInstance call for a filename.
 * A request for a different file while one is open is logged and returns null instead of switching
 * files. close releases the connection and clears the filename, so the next call may open any
 * file.
 */
package com.gardeza.service.vvm;

import android.database.sqlite.SQLiteDatabase;

public final class DbSingleton {
    
    private static SQLiteDatabase mDbConnection = null;
    private static String mDbFilename = null;

    public static synchronized SQLiteDatabase getInstance(String filename) {
        SQLiteDatabase db = null;
        if (mDbConnection == null) {
            mDbConnection = SQLiteDatabase.openOrCreateDatabase(filename, null);
            mDbFilename = filename;
        } else if (!filename.equals(mDbFilename)) {
            Log.e("VVM", "DbSingleton: db " + filename +" requested, but holding " + mDbFilename);
            return db;
        }
        db = mDbConnection;
        return db;
    }
    
    public static synchronized void close() {
        mDbConnection.close();
        mDbConnection = null;
        mDbFilename = null;
    }
    
}
