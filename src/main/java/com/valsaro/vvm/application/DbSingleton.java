/*
 * Keeps one shared SQLiteDatabase connection for the whole process and hands it to every caller of
 * getInstance. The connection is tied to the filename it was opened with. Asking for a different
 * file closes the held one and opens the new one, so this class never holds more than one open
 * database. Both methods are synchronized on the class, so a file switch cannot interleave with a
 * close from another thread.
 */
package com.valsaro.vvm.application;

import android.database.sqlite.SQLiteDatabase;

import com.valsaro.vvm.application.utils.PathHelperForWindows;

/**
 * Singleton implementation for database access.
 * */
public final class DbSingleton {

    private static final String TAG = DbSingleton.class.getSimpleName();
    /**
     * Null until the first getInstance call, and null again after close.
     */
    private static SQLiteDatabase mDbConnection = null; // Connection object.
    /**
     * The filename the held connection was opened with, compared against every request.
     */
    private static String mDbFilename = null; // Database filename.

    // Cannot be publicly instantiated.
    private DbSingleton() {

    }

    /**
     * Returns the instance of the database object.
     * */
    public static synchronized SQLiteDatabase getInstance(String filename) {

        // If we are a debug build, use the alternate db path.
        if (VVM.isDebugBuild()) {
            filename = PathHelperForWindows.alternateDBFilePath(filename);
        }

		VVMLog.d(TAG,
				"Database instance requested, mDbConnection is "
						+ mDbConnection + " and mDbFilename is " + mDbFilename
						+ " and filename is " + filename);

        // Example: holding "a.db" and asked for "b.db", this closes a.db, and the null check below
        // then opens b.db. Asking again for "a.db" skips both blocks and returns the cached
        // connection.
        if (mDbConnection != null && !filename.equals(mDbFilename)) {

            VVMLog.e("VVM", "DbSingleton: db " + filename
                    + " requested, but holding " + mDbFilename);

            // Close database connection.
            close();
        }

        if (mDbConnection == null) {

            // Connection not populated. Create it.
            mDbConnection = SQLiteDatabase.openOrCreateDatabase(filename, null);
            mDbFilename = filename; // Save the filename for validation purposes.
            VVMLog.d(TAG, "Conection created, mDbFilename is "+mDbFilename);
        }

        return mDbConnection;
    }

    /**
     * Closes the database connection.
     * */
    public static synchronized void close() {
        // Both fields are reset together, so the next getInstance opens a fresh connection
        // whatever filename it is given.
        mDbConnection.close(); // close db connection
        mDbConnection = null; // Clear the connection object
        mDbFilename = null; // Clear the filename object
    }
}
