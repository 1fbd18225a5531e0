package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * Read-write table "services" served under CONTENT_URI.
 */
public final class ServicesTable extends SQLiteTableProvider {
    private static final String TAG = "ServicesTable";
    public static final String AUTHORITY = "taxi.effect740.provider";

    /**
     * The name of the table.
     */
    protected static final String TABLE_NAME = "services";

    private static final String TRIGGER = "prevent_duplicate_keys";

    /*
     * The base URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /**
     * The column names of this table.
     */
    public interface Columns {
        /** The unique ID for a row. */
        String ID = "srv_id";
        /**
         * The web protocol.
         */
        String PROTOCOL = "web";
        /**
         * The detail field of services.
         */
        String DETAIL = "srv_info";
        String IP = "srv_ip";
        /**
         * The format field of services.
         */
        String FORMAT = "srv_f";

        static final String ROWID = "rowid";
    }

    /**
     * Create a new instance of {@link ServicesTable}.
     */
    ServicesTable() {
        super(TABLE_NAME, true);
    }

    /**
     * @see SQLiteTableProvider#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // srv_id is declared INTEGER PRIMARY KEY, so SQLite makes it an alias of rowid. CHAR(n)
        // lengths are not enforced by SQLite. Column names must stay in step with Columns.
        String QUERY = "CREATE TABLE IF NOT EXISTS [services] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                        + "[web] CHAR (8) NOT NULL,"
                        + "[srv_ip] TEXT NOT NULL,"
                        + "[srv_f] CHAR(5) NOT NULL,"
                        + "[srv_info] CHAR(6) NOT NULL"
                    + ");";
        database.execSQL(QUERY);
    }

    /**
     * @see SQLiteTableProvider#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Switches on the target version passed by the upgrade loop. Only versions 0 to 2 have a
        // case, and they just log, so this table and its rows are kept across every later upgrade.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
        }
    }

    /**
     * @see SQLiteTableProvider#getBaseUri()
     */
    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    /**
     * @return The name of this table.
     */
    public static String getTableName() {
        return TABLE_NAME;
    }

}
