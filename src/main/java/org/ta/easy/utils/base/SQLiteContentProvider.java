/*
 * Serves a SQLite database to other components as a content provider. A static UriMatcher turns
 * each request URI into a match code, the code into a table name, and the name into a table object
 * in a static map, which runs the actual query or write. The static helper is built in onCreate,
 * so no other call works before that. A URI whose second segment is all digits replaces the
 * caller's selection with a rowid match. Writes are refused on entries whose isTable() is false,
 * and writes that change rows notify the content resolver. Database creation and upgrades are
 * passed to each table in turn, inside one transaction.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {


    /**
     * Authority of this content provider.
     */
    public static final String AUTHORITY = "taxi.effect740.provider";

    private static final String TAG = "SQLiteContentProvider";

    /**
     * All five types use the directory prefix, so getType reports the same type for services and
     * for services/5.
     */
    public static final String   SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String   USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
    public static final String   MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String   SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String   COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);

    /**
     * Column names shared by the tables: "rowid" is SQLite's implicit row key, which the id-URI
     * branches below use in their selection.
     */
    static final String GLOB_TABLES_ROWID = "rowid";
    static final String GLOB_TABLES_ID = "_id";

    /**
     * The underlying database implementation. All the table providers use the same instance.
     */
    private static SQLiteOpenHelper mHelper;

    /**
     * The set of all the tables supported by the system.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();

    static {
        // The keys come from each class's own getTableName, the same strings that
        // getTableName(uri) returns, so every URI that matches finds its entry here.
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
        SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());
    }

    /**
     * Each code is registered for both the bare table path and its "/#" form, so the match code
     * alone does not show whether an id was given; hasID decides that. AUTH is registered only
     * without "/#".
     */
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final int AUTH = 100;

    private static final String DATABASE_NAME = "taxiadmin.db";
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade on an existing database file
     * with the stored and the new version.
     */
    private static final int DATABASE_VERSION = 23;

    private Context mContext;

    private static final UriMatcher uriMatcher;
    static {
        // URIs that are not registered below get NO_MATCH, which reaches the throw in
        // getTableName.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
        uriMatcher.addURI(AUTHORITY, AuthorityView.getTableName(), AUTH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName() + "/#", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName() + "/#", COMPANIES);
    }

    /**
     * Turns a request URI into a SCHEMA key and throws SQLiteException for any URI outside the
     * registered paths.
     */
    private static String getTableName(final Uri uri) {
        final int matched = uriMatcher.match(uri);
        switch (matched) {
            case SERVICES:		return ServicesTable.getTableName();
            case USER:			return UserTable.getTableName();
            case MESSAGES:		return MessagesTable.getTableName();
            case SETTINGS:		return SettingsTable.getTableName();
            case COMPANIES:		return CompanyTable.getTableName();
            case AUTH:			return AuthorityView.getTableName();
        }
        throw new SQLiteException("Unknown URI " + uri + " with match " + matched);
    }

    /**
     * True only for exactly two path segments whose second is all digits: user/7 gives true, while
     * user and user/abc give false.
     */
    private static boolean hasID(final Uri uri) {
        return uri.getPathSegments() != null && uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }

    @Override
    public String getType(final Uri uri) {
        // AUTH has no case here, so asking for its type throws, as does any unmatched URI.
        final int matched = uriMatcher.match(uri);
        switch (matched) {
            case SERVICES:      return SERVICES_MIME_TYPE;
            case USER:          return USERS_MIME_TYPE;
            case MESSAGES:      return MESSAGES_MIME_TYPE;
            case SETTINGS:      return SETTINGS_MIME_TYPE;
            case COMPANIES:		return COMPANY_MIME_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + matched);
        }
    }

    @Override
    public boolean onCreate() {
        try {
            // The context is kept for the content resolver used in query and the write methods.
            // Because mHelper is static, every provider instance shares the last helper built.
            mContext = getContext();
            mHelper = new SQLiteOpenHelperImpl(getContext());
            return true;
        } catch (final Exception e) {
            // Any failure is rethrown as a SQLiteException that keeps only the original message.
            throw new SQLiteException(e.getMessage());
        }
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String tableName = getTableName(uri);
        final SQLiteTableProvider table = SCHEMA.get(tableName);

        if (table == null) {
            throw new SQLiteException("No such table " + tableName);
        }

        final Cursor cursor;
        // For an id URI, the caller's selection and args are dropped: user/7 becomes rowid=? with
        // args ["7"].
        if (hasID(uri)) {
            selectionArgs = new String[] { uri.getLastPathSegment() };
            selection = GLOB_TABLES_ROWID + "=?";
        }
        // Query checks no isTable(), so it is the only path open to entries such as the authority
        // view.
        cursor = table.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, sortOrder);
        // Registers the cursor on the request URI so that a later notifyChange from a write can
        // prompt it to reload.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        final String tableName = getTableName(uri);
        final SQLiteTableProvider table = SCHEMA.get(tableName);

        if (table == null) {
            throw new SQLiteException("No such table " + tableName);
        }
        // Entries whose isTable() is false accept only queries; every write method throws here
        // first.
        if (!table.isTable()) {
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + tableName);
        }

        int count = 0;
        try {
            // Observers of the table's base URI are told only when at least one row went in. Only
            // java.sql.SQLException is caught, and that case returns 0.
            count = table.bulkInsert(mHelper.getWritableDatabase(), values);
            if (count > 0) {
                mContext.getContentResolver().notifyChange(table.getBaseUri(), null);
            }
        } catch (final SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return count;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String tableName = getTableName(uri);
        final SQLiteTableProvider table = SCHEMA.get(tableName);

        if (table == null) {
            throw new SQLiteException("No such table " + tableName);
        }
        if (!table.isTable()) {
            throw new SQLiteException("The action 'insert' is unacceptable on " + tableName);
        }


        try {
            // The table's result is not read; on success the method returns the request URI
            // itself, not a URI for the new row.
            table.insert(mHelper.getWritableDatabase(), values);
            mContext.getContentResolver().notifyChange(table.getBaseUri(), null);
        } catch (final SQLException e) {
            // A failed insert notifies no one and returns null.
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
        return uri;
    }

    @Override
    public int delete(final Uri uri, String selection, String[] selectionArgs) {
        final String tableName = getTableName(uri);
        final SQLiteTableProvider table = SCHEMA.get(tableName);

        if (table == null) {
            throw new SQLiteException("No such table " + tableName);
        }
        if (!table.isTable()) {
            throw new SQLiteException("The action 'delete' is unacceptable on " + tableName);
        }

        // Same id override as in query, so delete on user/7 removes at most the row whose rowid is
        // 7.
        if (hasID(uri)) {
            selectionArgs = new String[] { uri.getLastPathSegment() };
            selection = GLOB_TABLES_ROWID + "=?";
        }

        final int count = table.delete(mHelper.getWritableDatabase(),selection,selectionArgs);
        // Unlike the insert paths, this notifies the request URI, and only when at least one row
        // was deleted.
        if (count > 0) mContext.getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final String tableName = getTableName(uri);
        final SQLiteTableProvider table = SCHEMA.get(tableName);

        if (table == null) {
            throw new SQLiteException("No such table " + tableName);
        }
        if (!table.isTable()) {
            throw new SQLiteException("The action 'update' is unacceptable on " + tableName);
        }

        // Same id override as in query and delete; the values are applied only to that row.
        if (hasID(uri)) {
            selectionArgs = new String[] { uri.getLastPathSegment() };
            selection = GLOB_TABLES_ROWID + "=?";
        }

        final int count = table.update(mHelper.getWritableDatabase(),values, selection, selectionArgs);
        // Notifies the request URI only when at least one row changed.
        if (count > 0) mContext.getContentResolver().notifyChange(uri, null);
        return count;
    }

    /* Database SQLiteOpenHelper Implementation */
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {
        SQLiteOpenHelperImpl(final Context context) {
            // Opens the file under a fixed name and version, with the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            // All tables are created in one transaction. If any onCreate throws, endTransaction
            // runs without setTransactionSuccessful, so none of the tables remain.
            database.beginTransaction();

            try {
                doTableCreate(ServicesTable.getTableName(), database);
                doTableCreate(UserTable.getTableName(), database);
                doTableCreate(MessagesTable.getTableName(), database);
                doTableCreate(SettingsTable.getTableName(), database);
                doTableCreate(CompanyTable.getTableName(), database);
                doTableCreate(AuthorityView.getTableName(), database);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            Log.i("TEST", "onUpgrade: ver:"+oldVersion+" to: "+newVersion);
            // The whole upgrade runs in one transaction; a failure in any table rolls back the
            // earlier tables' steps too.
            database.beginTransaction();

            try {
                // Each table finishes all its version steps before the next table starts.
                doTableUpgrade(ServicesTable.getTableName(), database, oldVersion, newVersion);
                doTableUpgrade(UserTable.getTableName(), database, oldVersion, newVersion);
                doTableUpgrade(MessagesTable.getTableName(), database, oldVersion, newVersion);
                doTableUpgrade(SettingsTable.getTableName(), database, oldVersion, newVersion);
                doTableUpgrade(CompanyTable.getTableName(), database, oldVersion, newVersion);
                doTableUpgrade(AuthorityView.getTableName(), database, oldVersion, newVersion);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        private void doTableCreate(final String tableName, final SQLiteDatabase database) {
            // Names with no entry in SCHEMA, or a null entry, are skipped without error.
            if (SCHEMA.containsKey(tableName)) {
                final SQLiteTableProvider table = SCHEMA.get(tableName);
                if (table != null) {
                    table.onCreate(database);
                }
            }
        }

        private void doTableUpgrade(final String tableName, final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            if (SCHEMA.containsKey(tableName)) {
                final SQLiteTableProvider table = SCHEMA.get(tableName);
                if (table != null) {
                    // oldVersion stays fixed while version runs through newVersion inclusive,
                    // starting after oldVersion, whose changes the stored database already has.
                    // Going from 21 to 23 calls (21,22), (21,23).
                    for (int version = oldVersion + 1; version <= newVersion; ++version) {
                        // The shown tables switch on this third argument, so each step runs only
                        // the case for that version, plus any fall-through. Upgrading settings
                        // from 8 to 11 calls steps 9, 10 and 11. Step 9 drops the table, rebuilds
                        // it with srv_id, then falls into case 11, which drops it again and
                        // rebuilds it with val UNIQUE. Step 10 matches no case, and step 11
                        // rebuilds the table once more.
                        table.onUpgrade(database, oldVersion, version);
                    }
                }
            }
        }
    }
}
