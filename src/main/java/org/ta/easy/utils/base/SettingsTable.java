package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * This table's for configuring.
 */
public class SettingsTable extends SQLiteTableProvider {
    private static final String TAG = "SettingsTable";
    public static final String AUTHORITY = "taxi.effect740.provider";

    /**
     * The name of the table.
     */
    protected static final String TABLE_NAME = "settings";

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
        @Deprecated
        String ID = "srv_id";
        /**
         * Type of the settings entry.
         */
        String TYPE = "val";
        /** JSON text field. */
        String JSON = "title";

        /** Autocreated rowid use */
        String ROWID = "rowid";
    }

    /**
     * Create a new instance of {@link SettingsTable}.
     */
    SettingsTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Only the JSON text column is returned; "val" is left out.
     */
    public static String[] getProjection() {
        return new String[] {
                SettingsTable.Columns.JSON
        };
    }

    /**
     * @see SQLiteTableProvider#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // "val" is UNIQUE, so a second row with the same type fails on insert. Columns.ID names
        // srv_id, which this schema has no column for.
        String QUERY = "CREATE TABLE IF NOT EXISTS [settings] ([val] CHAR (10) NOT NULL UNIQUE,"
                + "[title] TEXT);";
        database.execSQL(QUERY);
    }

    /**
     * @see SQLiteTableProvider#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // No break after case 1, so targets 0 and 1 also run the version-7 create. IF NOT EXISTS
        // makes that a no-op when the table is already there.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
            case 7: {
                String QUERY = "CREATE TABLE IF NOT EXISTS [settings] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                        + "[title] TEXT);";
                database.execSQL(QUERY);
            } break;
            case 9: {
                // No IF EXISTS here: the table must exist, or execSQL throws and the whole upgrade
                // transaction rolls back.
                database.execSQL("DROP TABLE settings;");
                String QUERY = "CREATE TABLE IF NOT EXISTS [settings] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                        + "[val] CHAR (10) NOT NULL ,"
                        + "[title] TEXT);";
                database.execSQL(QUERY);
            }
            // falls through
            case 11: {
                // Any upgrade reaching 9 or 11 ends here, dropping every settings row and leaving
                // the same schema onCreate builds.
                database.execSQL("DROP TABLE IF EXISTS settings;");
                String QUERY = "CREATE TABLE IF NOT EXISTS [settings] ([val] CHAR (10) NOT NULL UNIQUE,"
                        + "[title] TEXT);";
                database.execSQL(QUERY);
            } break;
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
