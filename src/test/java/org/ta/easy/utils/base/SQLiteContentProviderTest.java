package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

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

        try (Cursor cursor = resolver.query(ServicesTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("taxi.local", cursor.getString(cursor.getColumnIndexOrThrow(ServicesTable.Columns.IP)));
        }
        assertThrows(SQLiteException.class, () ->
                resolver.query(Uri.parse("content://" + SQLiteContentProvider.AUTHORITY + "/nothing"), null, null, null, null));
    }
}
