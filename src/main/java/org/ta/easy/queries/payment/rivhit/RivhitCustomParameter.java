/*
 * Carries a service id, a phone and a name between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor move the three fields in the same order, the int and
 * then the two strings, and the two must stay matched.
 */
package org.ta.easy.queries.payment.rivhit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer's own fields that go with a card saved through Rivhit, so the saved card is tied
 * to this taxi service and phone: the service id, the phone and the customer's name (the card
 * holder offered by the card screen).
 */
public class RivhitCustomParameter implements Parcelable {

    /**
     * Parcelable needs this field; Android calls createFromParcel to rebuild an instance that
     * writeToParcel wrote.
     */
    public static final Creator<RivhitCustomParameter> CREATOR = new Creator<RivhitCustomParameter>() {
        @Override
        public RivhitCustomParameter createFromParcel(Parcel in) {
            return new RivhitCustomParameter(in);
        }

        @Override
        public RivhitCustomParameter[] newArray(int size) {
            return new RivhitCustomParameter[size];
        }
    };

    private final int mIdTaxi;
    private final String mPhone;
    private final String mName;

    /**
     * A null phone or name becomes an empty string, so objects built here never give null from
     * getName or toString.
     */
    public RivhitCustomParameter(int idTaxi, String phone, String name) {
        mIdTaxi = idTaxi;
        mPhone = phone == null ? "" : phone;
        mName = name == null ? "" : name;
    }

    protected RivhitCustomParameter(Parcel in) {
        mIdTaxi = in.readInt();
        mPhone = in.readString();
        mName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIdTaxi);
        dest.writeString(mPhone);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        // Only the id and the phone are formatted; the name is left out. For example, id 7 and
        // phone 555 give id_taxi=7;phone=555.
        return "id_taxi=" + mIdTaxi + ";phone=" + mPhone;
    }
}
