package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {
    private static final String TAG = "UserTable";
    public static final String AUTHORITY = "taxi.effect740.provider";

    /**
     * The name of the table.
     */
    protected static final String TABLE_NAME = "user";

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

        String FNAME = "fname"; // first name
        String LNAME = "lname"; // last name
        String MNAME = "mname"; // middle name
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
        /** Blob field for picture. */
        String PICTURE = "ava";

        String TOKEN = "token";

        static final String ROWID = "rowid";
    }

    /**
     * Create a new instance of {@link UserTable}.
     */
    UserTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Leaves out srv_id and the picture blob, so rows read with this projection do not load the
     * image.
     */
    public static String[] getProjection() {
        return new String[] {
                Columns.PHONE,
                Columns.CODE,
                Columns.TOKEN,
                Columns.FNAME,
                Columns.LNAME,
                Columns.MNAME,
                Columns.EMAIL
        };
    }

    /**
     * @see SQLiteTableProvider#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // phone is NOT NULL, so inserts without it fail. srv_id is declared INTEGER PRIMARY KEY
        // and so aliases rowid.
        String QUERY = "CREATE TABLE IF NOT EXISTS [user] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                // first name last name middle name email
                + "[fname] TEXT,"
                + "[lname] TEXT,"
                + "[mname] TEXT,"
                + "[email] TEXT,"
                + "[phone] TEXT NOT NULL,"
                + "[code] CHAR(8),"
                + "[ava] BLOB,"
                + "[token] TEXT"
                + ");";
        database.execSQL(QUERY);
    }

    /**
     * @see SQLiteTableProvider#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Switches on the target version from the upgrade loop. An upgrade from below 20 to 23
        // hits both 20 and 21, so the table is dropped and rebuilt twice.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 20:
            case 21: {
                // Every stored user row, including the token, is lost at this step.
                database.execSQL("DROP TABLE IF EXISTS user;");
                // Plain CREATE is safe only because the DROP above ran first. This column list
                // must match onCreate's, or new and upgraded installs differ.
                String QUERY = "CREATE TABLE [user] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                        // first name last name middle name email
                        + "[fname] TEXT,"
                        + "[lname] TEXT,"
                        + "[mname] TEXT,"
                        + "[email] TEXT,"
                        + "[phone] TEXT NOT NULL,"
                        + "[code] CHAR(8),"
                        + "[ava] BLOB,"
                        + "[token] TEXT"
                        + ");";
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
