/*
 * Wraps the form setting as a single unchanging string that can pass through a Parcel and be
 * printed; the string is only kept here, not interpreted.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The service's "user_info" value: which customer details its sign-up form asks for.
 */
public class FormStatus implements Parcelable {

    public static final Creator<FormStatus> CREATOR = new Creator<FormStatus>() {
        @Override
        public FormStatus createFromParcel(Parcel in) {
            return new FormStatus(in);
        }

        @Override
        public FormStatus[] newArray(int size) {
            return new FormStatus[size];
        }
    };

    private final String _value;

    public FormStatus(String value) {
        // A null value becomes "", so a FormStatus built from a value never holds null.
        _value = value == null ? "" : value;
    }

    protected FormStatus(Parcel in) {
        // Reads back the one string that writeToParcel wrote.
        _value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FormStatus{" + _value + '}';
    }
}
