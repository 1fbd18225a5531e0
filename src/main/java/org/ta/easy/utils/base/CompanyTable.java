/*
 * Defines the companies table, which stores one JSON settings text per srv_id and is published
 * under a content URI. onCreate creates the table. onUpgrade only creates it, if missing, when the
 * target version is 13 or 21, and leaves existing rows intact.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class CompanyTable extends SQLiteTableProvider {
    private static final String TAG = "CompaniesTable";
    protected static final String TABLE_NAME = "companies";
    private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = "taxi.effect740.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String JSON = "setting";
    }

    CompanyTable(){super(TABLE_NAME, true);}

    /**
     * Returns both columns in table order, with srv_id first.
     */
    public static String[] getProjection() {
        return new String[] {Columns.ID, Columns.JSON};
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // srv_id is an integer primary key, so each id holds at most one settings row, and a plain
        // insert of a duplicate id fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
                "[" + Columns.JSON + "] TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the target version alone. Targets other than 0, 1, 2, 13 and 21 change
        // nothing.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;

            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;

            case 13:
            case 21:
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
                        "[" + Columns.JSON + "] TEXT);");
                break;

        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
