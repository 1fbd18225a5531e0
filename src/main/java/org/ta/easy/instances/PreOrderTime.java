/*
 * Keeps a Calendar and a flag that tells whether a specific time was chosen. setDate and setTime
 * each set the flag, while atNow clears it and resets the time to the current moment. toString
 * formats the calendar for the server, and the Parcel form stores the flag and the time in
 * milliseconds.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The time an order is wanted for: either "now" or a chosen date and time (a pre-order).
 */
public class PreOrderTime implements Parcelable {

    public static final Creator<PreOrderTime> CREATOR = new Creator<PreOrderTime>() {
        @Override
        public PreOrderTime createFromParcel(Parcel in) {
            return new PreOrderTime(in);
        }

        @Override
        public PreOrderTime[] newArray(int size) {
            return new PreOrderTime[size];
        }
    };

    /**
     * Format of the "advanced" field sent to the server.
     */
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Starts at the moment of construction, in the device's default time zone, with the flag
     * false.
     */
    private final Calendar mTime = Calendar.getInstance();
    private boolean mPreOrder = false;

    public PreOrderTime() {
    }

    protected PreOrderTime(Parcel in) {
        mPreOrder = in.readByte() != 0;
        mTime.setTimeInMillis(in.readLong());
    }

    /**
     * Back to "now": the time is the current moment and the order is not a pre-order.
     */
    public void atNow() {
        mPreOrder = false;
        mTime.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * Month is 1 to 12. Setting a date makes this a pre-order.
     */
    public void setDate(int year, int month, int day) {
        // Calendar months start at 0, so month 5 is stored as 4. Hour and minute are left as they
        // were, so the date and time can be set in either order. Calendar is lenient by default,
        // so a day past the end of the month rolls into the next month.
        mTime.set(year, month - 1, day);
        mPreOrder = true;
    }

    /**
     * Setting a time makes this a pre-order.
     */
    public void setTime(int hour, int minute) {
        mTime.set(Calendar.HOUR_OF_DAY, hour);
        mTime.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that the stored time is a whole minute.
        mTime.set(Calendar.SECOND, 0);
        mTime.set(Calendar.MILLISECOND, 0);
        mPreOrder = true;
    }

    public boolean isPreOrder() {
        return mPreOrder;
    }

    public long getInMilliseconds() {
        return mTime.getTimeInMillis();
    }

    /**
     * The time as the server takes it, for example "2024-05-31 18:30".
     */
    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device language; the time is shown in the
        // device's default time zone.
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(mTime.getTime());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mPreOrder ? 1 : 0));
        // The time travels as epoch milliseconds, so the instant is kept even if the reading side
        // uses another time zone.
        dest.writeLong(mTime.getTimeInMillis());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
