/*
 * Wraps a ContentResolver and turns rows of the company, user, messages and settings tables into
 * the app's objects, each built from a positioned Cursor. Reads never return null: when no row
 * matches, or where a stored row fails to parse as JSON, an empty or default object is returned
 * instead. Every cursor is closed before returning. Writes hand their ContentValues straight to
 * the provider's insert.
 */
package org.ta.easy.utils.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

/**
 * Reads and writes the app's own tables through SQLiteContentProvider. Services and customers are
 * kept per service id (the caller passes the current one, the "id" preference); the settings table
 * holds the current service's settings ("setup") and info ("info") by type.
 */
public class BaseHelper {

    private static final String TAG = "BaseHelper";
    private static final String INFO = "info";
    private static final String SETUP = "setup";
    private static final String TARIFFS = "tariffs";

    private final ContentResolver mResolver;

    public BaseHelper(Context context) {
        // Only the resolver is kept, not the context.
        mResolver = context.getContentResolver();
    }

    /**
     * @return the stored service with this id, an empty service (isEmpty) when none is stored
     */
    public TaxiService getCompanies(int id) {
        // The id is bound as a selection argument, and only the first matching row is read.
        Cursor cursor = mResolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(),
                CompanyTable.Columns.ID + "=?", new String[]{String.valueOf(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new TaxiService(cursor);
            }
        } catch (JSONException e) {
            // A row whose stored JSON can't be parsed is logged and treated like a missing row.
            Log.e(TAG, "Stored service " + id + " can't be read", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return new TaxiService();
    }

    /**
     * @return the customer stored for the service with this id, an empty customer when none is
     * stored
     */
    public Customer getCustomer(int id) {
        Cursor cursor = mResolver.query(UserTable.CONTENT_URI, UserTable.getProjection(),
                UserTable.Columns.ID + "=?", new String[]{String.valueOf(id)}, null);
        try {
            // No JSON parsing happens here, so only a missing row gives the empty customer.
            if (cursor != null && cursor.moveToFirst()) {
                return new Customer(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return new Customer();
    }

    /**
     * @param id service id of the messages, -1 for the messages of every service
     * @return the stored messages, newest first
     */
    public List<Message> getMessages(int id) {
        List<Message> messages = new ArrayList<>();
        // -1 leaves the selection and its arguments null, so every row matches; any other id
        // filters on the ID column.
        String selection = id == -1 ? null : MessagesTable.Columns.ID + "=?";
        String[] args = id == -1 ? null : new String[]{String.valueOf(id)};
        Cursor cursor = mResolver.query(MessagesTable.CONTENT_URI, MessagesTable.getProjection(),
                selection, args, MessagesTable.Columns.TIME + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messages.add(new Message(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * @return the current service's info, an empty info when none is stored
     */
    public TaxiServiceInfo getInfo() {
        // try-with-resources accepts a null cursor and closes a real one on every path.
        try (Cursor cursor = getSettingsRow(INFO)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new TaxiServiceInfo(cursor);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored info can't be read", e);
        }
        // The cast picks the TaxiServiceInfo constructor that takes a JSONObject; a bare null
        // would match both it and the Cursor constructor.
        return new TaxiServiceInfo((JSONObject) null);
    }

    /**
     * @return the current service's settings, default settings when none are stored
     */
    public TaxiServiceSettings getSettings() {
        try (Cursor cursor = getSettingsRow(SETUP)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new TaxiServiceSettings(cursor);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored settings can't be read", e);
        }
        return new TaxiServiceSettings();
    }

    /**
     * @return the current service's tariffs, no tariffs when none are stored
     */
    public TaxiServiceTariffs getTariffs() {
        try (Cursor cursor = getSettingsRow(TARIFFS)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new TaxiServiceTariffs(cursor);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored tariffs can't be read", e);
        }
        return new TaxiServiceTariffs();
    }

    private Cursor getSettingsRow(String type) {
        // No service id is part of the selection, so the getters read the first row stored under
        // the given type.
        return mResolver.query(SettingsTable.CONTENT_URI, SettingsTable.getProjection(),
                SettingsTable.Columns.TYPE + "=?", new String[]{type}, null);
    }

    /**
     * Stores a service row (TaxiService.getContentValues); the row of the same service id is
     * replaced.
     */
    public void addCompany(ContentValues values) {
        // The Uri that insert returns is not used.
        mResolver.insert(CompanyTable.CONTENT_URI, values);
    }

    /**
     * Stores a user row; the row of the same service id (srv_id) is replaced.
     */
    public void addCustomer(ContentValues values) {
        mResolver.insert(UserTable.CONTENT_URI, values);
    }

    /**
     * Stores a settings row; the row of the same type ("val", unique) is replaced.
     */
    public void addSettings(ContentValues values) {
        mResolver.insert(SettingsTable.CONTENT_URI, values);
    }
}
