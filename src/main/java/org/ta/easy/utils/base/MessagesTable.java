/*
 * Defines the messages table, which holds rows of title, text, time, type, image link and order
 * id, and publishes it under a content URI. onCreate builds the current schema. Its primary key is
 * the pair of message text and time, so the same text at the same time is stored only once.
 * onUpgrade recreates the table for selected target versions, and each of those drops discards
 * every stored message.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {
    private static final String TAG = "MessageTable";
    protected static final String TABLE_NAME = "messages";
    private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = "taxi.effect740.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String TITLE = "title";
        String MESSAGE = "message";
        String TIME = "time";
        String TYPE = "type";
        @Deprecated
        String SERVICE = "taxi";
        String IMG_LNK = "ilink";
        String ORDER_ID = "ord";
    }

    MessagesTable(){super(TABLE_NAME, true);}

    /**
     * Lists seven columns and leaves out rowid and the deprecated service column.
     */
    public static String[] getProjection() {
        return new String[] {Columns.ID, Columns.TITLE, Columns.MESSAGE, Columns.TIME,
                Columns.TYPE, Columns.ORDER_ID, Columns.IMG_LNK};
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // srv_id and ord default to 0, so inserts may omit them, but time must always be given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                "[" + Columns.ID + "]  INTEGER NOT NULL DEFAULT (0)," +
                "[" + Columns.TITLE + "] TEXT," +
                "[" + Columns.MESSAGE + "] TEXT," +
                "[" + Columns.TIME + "] INTEGER NOT NULL," +
                "[" + Columns.TYPE + "] INTEGER(1), " +
                "[" + Columns.IMG_LNK + "] TEXT," +
                "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , " +
                "[" + Columns.TIME + "] COLLATE BINARY));");
    }

    /**
     * Chooses the steps by target version alone. A target that is not listed, such as 3 or 24,
     * leaves the table untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through so each version runs all later schema changes
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            // Target 2 falls through into case 4, so its table is dropped twice and ends with the
            // case 4 schema, which includes ilink.
            case 2:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
            case 4:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
                // Stops here, so targets 2 and 4 end with an autoincrement srv_id and no key on
                // message and time.
                break;
            // From target 5 on, no case breaks. Target 5 runs five drop-and-create pairs, 11 runs
            // four, 15 runs three, 16 or 21 run two, and 22 or 23 run one, and all of them end
            // with the last schema below.
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // The deprecated service column exists only in this intermediate table, which the
                // following cases replace.
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.SERVICE + "] INTEGER NOT NULL," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // srv_id is unique in this intermediate schema, so two messages with the same id
                // could not both be stored in it.
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
            case 15:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "]  INTEGER NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
            case 16:
            case 21:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // From this schema on, the pair of message and time is the primary key, and srv_id
                // has no key role and may repeat.
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "] INTEGER NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL, " +
                        "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , " +
                        "[" + Columns.TIME + "] COLLATE BINARY));");
            case 22:
            case 23:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // Matches onCreate, including the defaults of 0 for srv_id and ord, so upgraded
                // and freshly created databases end with the same schema.
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ("+
                        "["+ Columns.ID + "] INTEGER NOT NULL DEFAULT (0)," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                        "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , " +
                        "[" + Columns.TIME + "] COLLATE BINARY));");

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
