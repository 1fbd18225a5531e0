/*
 * Wraps one named table's create, upgrade and read and write calls on a database handed in by the
 * caller, so the table owns no connection of its own. Subclasses supply creation, upgrade and the
 * base Uri. The shared query, insert, update and delete run straight on mName. Inserts replace
 * rows whose key clashes, and a bulk insert runs in one transaction that writes all its rows or
 * none.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table (or view) of SQLiteContentProvider: creates and upgrades itself and runs the provider's
 * queries on the shared database. A view (isTable false) is read only: the provider refuses writes.
 */
public abstract class SQLiteTableProvider {

    private final String mName;
    private final boolean mIsTable;

    public SQLiteTableProvider(final String name, final boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    public boolean isTable() {
        return mIsTable;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public abstract Uri getBaseUri();

    public Cursor query(final SQLiteDatabase database, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // No grouping or having clause is used; a null projection returns all columns and a null
        // selection all rows.
        return database.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A row whose key is already stored replaces it.
     */
    public long insert(final SQLiteDatabase database, final ContentValues values) throws SQLException {
        // insertWithOnConflict answers -1 when the row could not be written; that becomes an
        // SQLException here, so callers never get -1 as a row id.
        final long rowId = database.insertWithOnConflict(mName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Insert into " + mName + " failed");
        }
        return rowId;
    }

    public int bulkInsert(final SQLiteDatabase database, final ContentValues[] values) throws SQLException {
        int count = 0;
        database.beginTransaction();
        try {
            // A throwing insert skips setTransactionSuccessful, so endTransaction rolls back every
            // row already written and the exception leaves without a count. An empty array writes
            // nothing and returns 0.
            for (final ContentValues value : values) {
                insert(database, value);
                count++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    public int update(final SQLiteDatabase database, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        // A null selection updates every row of the table; the result is the number of rows
        // changed.
        return database.update(mName, values, selection, selectionArgs);
    }

    public int delete(final SQLiteDatabase database, final String selection, final String[] selectionArgs) {
        // A null selection deletes every row; the result is the number of rows removed.
        return database.delete(mName, selection, selectionArgs);
    }
}
