/*
 * Holds one stored message read from a database cursor row and turns it back into ContentValues
 * for the same table, using the same column names in both directions. The fields are set once in
 * the constructor, and only the title, text and time have getters.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;

import org.ta.easy.utils.base.MessagesTable;

/**
 * A message the service sent to the customer, as the messages table keeps it.
 */
public class Message {

    private final int _id;
    private final String _title;
    private final String _message;
    private final long _time;
    private final int _type;
    private final int _orderId;
    private final String _imageLink;

    /**
     * Reads the columns of MessagesTable.getProjection by name.
     */
    public Message(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor, so the query must include all seven columns.
        _id = cursor.getInt(cursor.getColumnIndexOrThrow(MessagesTable.Columns.ID));
        _title = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.Columns.TITLE));
        _message = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.Columns.MESSAGE));
        _time = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesTable.Columns.TIME));
        _type = cursor.getInt(cursor.getColumnIndexOrThrow(MessagesTable.Columns.TYPE));
        _orderId = cursor.getInt(cursor.getColumnIndexOrThrow(MessagesTable.Columns.ORDER_ID));
        _imageLink = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.Columns.IMG_LNK));
    }

    /**
     * Puts back every field the constructor read, id included, so a message read and written back
     * keeps its id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(MessagesTable.Columns.ID, _id);
        values.put(MessagesTable.Columns.TITLE, _title);
        values.put(MessagesTable.Columns.MESSAGE, _message);
        values.put(MessagesTable.Columns.TIME, _time);
        values.put(MessagesTable.Columns.TYPE, _type);
        values.put(MessagesTable.Columns.ORDER_ID, _orderId);
        values.put(MessagesTable.Columns.IMG_LNK, _imageLink);
        return values;
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Time the message was received, in milliseconds.
     */
    public long getTime() {
        return _time;
    }
}
