/*
 * Exercises SQLiteContentProvider through the application's ContentResolver: insert and query on
 * table URIs, and update and delete by selection and by row URI. It also covers the read-only
 * AuthorityView join and opening a database left at version 21. Every test starts from an empty
 * database, so the join test first runs the insert test to get a service row.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertedRowComesBackAndUnknownUriIsRefused() {
        ContentValues values = new ContentValues();
        values.put(ServicesTable.Columns.ID, 7);
        values.put(ServicesTable.Columns.PROTOCOL, "https");
        values.put(ServicesTable.Columns.IP, "taxi.local");
        values.put(ServicesTable.Columns.FORMAT, "json");
        values.put(ServicesTable.Columns.DETAIL, "info");
        resolver.insert(ServicesTable.CONTENT_URI, values);

        // Only the one inserted row may come back, with its IP intact.
        try (Cursor cursor = resolver.query(ServicesTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("taxi.local", cursor.getString(cursor.getColumnIndexOrThrow(ServicesTable.Columns.IP)));
        }
        // A path under the authority that names no table must throw SQLiteException rather than
        // return an empty cursor.
        assertThrows(SQLiteException.class, () ->
                resolver.query(Uri.parse("content://" + SQLiteContentProvider.AUTHORITY + "/nothing"), null, null, null, null));
    }

    private static ContentValues user(int id, String phone) {
        ContentValues values = new ContentValues();
        values.put(UserTable.Columns.ID, id);
        values.put(UserTable.Columns.PHONE, phone);
        return values;
    }

    private int count(Uri uri, String selection, String... args) {
        // No selection arguments are passed as null, not as an empty array.
        try (Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void rowsAreChangedByUriAndById() {
        resolver.insert(UserTable.CONTENT_URI, user(1, "+380501111111"));
        resolver.insert(UserTable.CONTENT_URI, user(2, "+380502222222"));
        // Appending "2" to the table URI addresses the user whose id is 2, so the cursor holds
        // that one row only.
        Uri second = Uri.withAppendedPath(UserTable.CONTENT_URI, "2");
        try (Cursor cursor = resolver.query(second, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("+380502222222", cursor.getString(cursor.getColumnIndexOrThrow(UserTable.Columns.PHONE)));
            assertFalse(cursor.moveToNext());
        }

        ContentValues code = new ContentValues();
        code.put(UserTable.Columns.CODE, "4321");
        // Each update touches exactly one row, one by row URI and one by phone selection, so
        // afterwards two rows hold code 4321.
        assertEquals(1, resolver.update(second, code, null, null));
        assertEquals(1, resolver.update(UserTable.CONTENT_URI, code, UserTable.Columns.PHONE + "=?", new String[]{"+380501111111"}));
        assertEquals(2, count(UserTable.CONTENT_URI, UserTable.Columns.CODE + "=?", "4321"));

        // One delete by row URI and one by id selection remove both users, leaving the table
        // empty.
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, resolver.delete(UserTable.CONTENT_URI, UserTable.Columns.ID + "=?", new String[]{"1"}));
        assertEquals(0, count(UserTable.CONTENT_URI, null));
    }

    @Test
    public void authorityViewJoinsServiceAndUserAndRefusesWrites() {
        // Seeds service 7 at taxi.local. Of users 7 and 4 only user 7 has a matching service, so
        // the view must return one row joining that service's IP with that user's phone.
        insertedRowComesBackAndUnknownUriIsRefused();
        resolver.insert(UserTable.CONTENT_URI, user(7, "+380503333333"));
        resolver.insert(UserTable.CONTENT_URI, user(4, "+380504444444"));

        try (Cursor cursor = resolver.query(AuthorityView.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("taxi.local", cursor.getString(cursor.getColumnIndexOrThrow(AuthorityView.Columns.IP)));
            assertEquals("+380503333333", cursor.getString(cursor.getColumnIndexOrThrow(AuthorityView.Columns.PHONE)));
        }
        // The view refuses both insert and delete with SQLiteException.
        assertThrows(SQLiteException.class, () -> resolver.insert(AuthorityView.CONTENT_URI, user(5, "+380505555555")));
        assertThrows(SQLiteException.class, () -> resolver.delete(AuthorityView.CONTENT_URI, null, null));
    }

    @Test
    public void upgradeFromVersion21KeepsServicesCustomersCompaniesAndSettings() {
        // Builds an old database at the taxiadmin.db path with every table's onCreate and one row
        // each in services, user, companies and settings, then marks it version 21 and closes it.
        // The provider's next open of that file must keep all four rows.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (SQLiteTableProvider table : new SQLiteTableProvider[]{new ServicesTable(), new UserTable(), new MessagesTable(),
                new SettingsTable(), new CompanyTable(), new AuthorityView()}) {
            table.onCreate(old);
        }
        old.execSQL("INSERT INTO services (srv_id, web, srv_ip, srv_f, srv_info) VALUES (1, 'https', 'taxi.local', 'json', 'info')");
        old.execSQL("INSERT INTO user (srv_id, phone, code) VALUES (1, '+380501234567', '1234')");
        old.execSQL("INSERT INTO companies (srv_id, setting) VALUES (1, '{\"id_taxi\":1}')");
        old.execSQL("INSERT INTO settings (val, title) VALUES ('setup', '{}')");
        old.setVersion(21);
        old.close();

        assertEquals(1, count(ServicesTable.CONTENT_URI, null));
        assertEquals(1, count(UserTable.CONTENT_URI, UserTable.Columns.CODE + "=?", "1234"));
        assertEquals(1, count(CompanyTable.CONTENT_URI, null));
        assertEquals(1, count(SettingsTable.CONTENT_URI, null));
    }
}
