/*
 * Defines a database view that joins the services and user tables on srv_id, giving one row of
 * connection and account fields, and publishes it under a content URI. onCreate builds the view,
 * and onUpgrade rebuilds it only when the target version is 11.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings("unused")
public class AuthorityView extends SQLiteTableProvider {
    private static final String TAG = "AuthorityView";
    protected static final String TABLE_NAME = "authority";

    public static final String AUTHORITY = "taxi.effect740.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /**
     * Column names as used in the view. PROTOCOL matches the web column, which the statements
     * write out literally, and rowid is not among the selected columns.
     */
    public interface Columns {
        String ROWID = "rowid";
        String PROTOCOL = "web";
        String IP = "srv_ip";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
        String ID = "srv_id";
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
        String FNAME = "fname";
        String LNAME = "lname";
    }

    AuthorityView(){super(TABLE_NAME, false);}

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // The aliases a and b qualify srv_id, which both joined tables carry. Because the join is
        // an inner join, only services rows with a matching user row appear.
        _db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a." +
                Columns.ID + ", web, " + Columns.IP + ", " + Columns.FORMAT + ", " +
                Columns.DETAIL + ", " + Columns.FNAME + ", " + Columns.LNAME + ", "
                + Columns.EMAIL + ", " + Columns.PHONE + ", " + Columns.CODE +
                " FROM services as a INNER JOIN user as b ON a." + Columns.ID + " = b." + Columns.ID + ";");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the target version alone, so the old version never affects what runs.
        // Targets other than 0, 1, 2 and 11 change nothing.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;

            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;

            case 11:
                // Dropping first lets the CREATE VIEW IF NOT EXISTS below replace an older
                // definition instead of being skipped.
                db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a." +
                        Columns.ID + ", web, " + Columns.IP + ", " + Columns.FORMAT + ", " +
                        Columns.DETAIL + ", " + Columns.FNAME + ", " + Columns.LNAME + ", "
                        + Columns.EMAIL + ", " + Columns.PHONE + ", " + Columns.CODE +
                        " FROM services as a INNER JOIN user as b ON a." + Columns.ID + " = b." + Columns.ID + ";");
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
