/*
 * Holds the customer's details as strings, filled from a database cursor and written back through
 * getContentValues. One static instance is shared: a Customer read from the user table is passed
 * to changeClient, which copies its fields into that instance so every caller of getInstance sees
 * the new user. Missing or NULL columns read as empty strings.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;

import org.ta.easy.utils.base.UserTable;

/**
 * The app's user as the user table keeps him: phone and code (which the server takes as his
 * credentials), token, names and email. getInstance returns the current customer, and changeClient
 * switches what it holds.
 */
public class Customer {

    /**
     * Created eagerly with all fields empty, so getInstance never returns null even before any
     * user is loaded.
     */
    private static final Customer ourInstance = new Customer();

    private String _phone = "";
    private String _code = "";
    private String _token = "";
    private String _fname = "";
    private String _lname = "";
    private String _mname = "";
    private String _email = "";

    public Customer() {
    }

    /**
     * Reads the columns of UserTable.getProjection by name. A column the cursor lacks stays empty.
     */
    public Customer(Cursor cursor) {
        _phone = read(cursor, UserTable.Columns.PHONE);
        _code = read(cursor, UserTable.Columns.CODE);
        _token = read(cursor, UserTable.Columns.TOKEN);
        _fname = read(cursor, UserTable.Columns.FNAME);
        _lname = read(cursor, UserTable.Columns.LNAME);
        _mname = read(cursor, UserTable.Columns.MNAME);
        _email = read(cursor, UserTable.Columns.EMAIL);
    }

    private static String read(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) and a NULL value both read as "".
        if (index < 0 || cursor.isNull(index)) return "";
        return cursor.getString(index);
    }

    public static Customer getInstance() {
        return ourInstance;
    }

    public void changeClient(Customer customer) {
        // A null customer leaves the current data in place rather than clearing it.
        if (customer == null) return;
        // Copies field by field, so the shared object stays the same one for everyone who holds
        // it.
        this._phone = customer._phone;
        this._code = customer._code;
        this._token = customer._token;
        this._fname = customer._fname;
        this._lname = customer._lname;
        this._mname = customer._mname;
        this._email = customer._email;
    }

    /**
     * Every user column except srv_id and the picture, which the caller adds.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(UserTable.Columns.PHONE, _phone);
        values.put(UserTable.Columns.CODE, _code);
        values.put(UserTable.Columns.TOKEN, _token);
        values.put(UserTable.Columns.FNAME, _fname);
        values.put(UserTable.Columns.LNAME, _lname);
        values.put(UserTable.Columns.MNAME, _mname);
        values.put(UserTable.Columns.EMAIL, _email);
        return values;
    }

    /**
     * First, middle and last name joined by spaces, skipping the empty ones.
     */
    public String getName() {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{_fname, _mname, _lname}) {
            // Parts are trimmed and joined with single spaces: " Jo ", "" and "Roe" give "Jo Roe",
            // and all empty parts give "".
            if (part != null && !part.trim().isEmpty()) {
                if (builder.length() > 0) builder.append(' ');
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    public String getPhone() {
        return _phone;
    }

    public String getCode() {
        return _code;
    }
}
