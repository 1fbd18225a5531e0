/*
 * Parses the service's self-description from a JSON object into strings and a phone list, and
 * keeps the object's full text so that getContentValues can write it back as one settings row. The
 * Cursor constructor reads that same text back and sends it through the JSON constructor, so both
 * ways of building an info give the same fields. Keys that are missing become empty strings, and
 * the is...Empty checks treat text made only of spaces as empty, while isPrivacyAvailable is the
 * negated form of the same check.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the service tells about itself: its name, an about text (HTML), operator phones, a privacy
 * policy and a welcome message. Stored as JSON in the settings table under the type "info".
 */
public class TaxiServiceInfo {

    /**
     * Null when the object passed in was null, and then getContentValues stores a null title.
     */
    private String _json;
    private String _name = "";
    private String _about = "";
    private final List<String> _phones = new ArrayList<>();
    private String _privacy = "";
    private String _welcome = "";

    /**
     * A null object gives an info with every field empty and no stored JSON.
     */
    public TaxiServiceInfo(JSONObject obj) {
        if (obj == null) return;
        _json = obj.toString();
        _name = obj.optString("name", "");
        _about = obj.optString("about", "");
        JSONArray phones = obj.optJSONArray("phones");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                // Each entry is trimmed and blank ones are dropped, so a phones array of " 123 "
                // and "" gives the single phone "123".
                String phone = phones.optString(i, "").trim();
                if (!phone.isEmpty()) _phones.add(phone);
            }
        }
        _privacy = obj.optString("privacy_policy", "");
        _welcome = obj.optString("welcome", "");
    }

    /**
     * Column 0 must hold the JSON text stored by getContentValues.
     */
    public TaxiServiceInfo(Cursor cursor) throws JSONException {
        // Text that is not a JSON object throws JSONException here, so a damaged stored row fails
        // to load instead of giving an empty info.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        // The type goes in "val" and the JSON in "title"; the Cursor constructor expects that
        // title text back as column 0.
        cv.put("val", "info");
        cv.put("title", _json);
        return cv;
    }

    public String getName() {
        return _name;
    }

    public boolean isNameEmpty() {
        return _name.trim().isEmpty();
    }

    public boolean isAboutEmpty() {
        return _about.trim().isEmpty();
    }

    /**
     * The about text in a scrollable-link TextView, for a dialog.
     */
    public View getAboutView(Context context) {
        TextView view = new TextView(context);
        // 16 dp is converted to pixels for the screen density and cut to an int, for example 32 px
        // at density 2.0 or 24 px at 1.5.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        // fromHtml renders the tags in the about text, and the movement method then lets the user
        // tap links inside the view.
        view.setText(Html.fromHtml(_about));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    public List<String> getPhones() {
        // Returns the list itself, not a copy, so a caller that changes it changes this info too.
        return _phones;
    }

    public boolean isPhonesEmpty() {
        return _phones.isEmpty();
    }

    public boolean isPrivacyAvailable() {
        return !_privacy.trim().isEmpty();
    }

    public String getPrivacyPolicy() {
        return _privacy;
    }

    public boolean isWelcomeEmpty() {
        return _welcome.trim().isEmpty();
    }

    public String getWelcome() {
        return _welcome;
    }
}
