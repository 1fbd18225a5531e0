/*
 * Gathers everything about a taxi order in one mutable object, shared through getInstance so that
 * different screens edit and read the same order. Setters replace null with defaults (empty
 * strings, empty lists, cash, a new "now" time), and cleanAll returns every field to those
 * defaults. To pass between components the order is written to a Parcel, and the copy rebuilt on
 * the other side is applied to the shared order with updateOrderInstance. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The order being made or followed: its route, tariff and additional services, payment type,
 * bonuses, comment, pre-order time, chosen car, and once created its id, status and driver.
 * getInstance returns the one shared order; an order read back from a Parcel is a separate object
 * until updateOrderInstance copies it into the shared one.
 */
public class Order implements Parcelable {

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Created when the class loads, so getInstance always returns the same non-null order.
     */
    private static final Order ourInstance = new Order();

    private List<AddressPush> mRoad = new ArrayList<>();
    private AddressPush mTemp;
    private String mComment = "";
    private List<Integer> mTariffAdditional = new ArrayList<>();
    private PreOrderTime mPreOrderTime = new PreOrderTime();
    private String mTariffCar = "";
    private boolean mUseBonus = false;
    private PaymentType mPaymentType = PaymentType.CASH;
    private int mIdCar = 0;
    private double mCost = 0;
    private int mIdOrder = 0;
    private OrderStatus mStatus = OrderStatus.CAR_SEARCH;
    private Driver mDriver;

    public Order() {
    }

    public static Order getInstance() {
        return ourInstance;
    }

    /**
     * Copies every field of order into the shared instance, so holders of getInstance see it.
     */
    public static void updateOrderInstance(Order order) {
        // Copying null, or the shared order onto itself, does nothing.
        if (order == null || order == ourInstance) return;
        // The route and the extras list are copied into new lists, so later edits to either list
        // do not reach the other order; the route points, temp address, time and driver remain the
        // same objects.
        ourInstance.mRoad = new ArrayList<>(order.mRoad);
        ourInstance.mTemp = order.mTemp;
        ourInstance.mComment = order.mComment;
        ourInstance.mTariffAdditional = new ArrayList<>(order.mTariffAdditional);
        // PreOrderTime is mutable, so setDate or setTime on the given order's time also changes
        // the shared order's time.
        ourInstance.mPreOrderTime = order.mPreOrderTime;
        ourInstance.mTariffCar = order.mTariffCar;
        ourInstance.mUseBonus = order.mUseBonus;
        ourInstance.mPaymentType = order.mPaymentType;
        ourInstance.mIdCar = order.mIdCar;
        ourInstance.mCost = order.mCost;
        ourInstance.mIdOrder = order.mIdOrder;
        ourInstance.mStatus = order.mStatus;
        ourInstance.mDriver = order.mDriver;
    }

    protected Order(Parcel in) {
        // mTariffAdditional is already an empty list from its field initializer when the loop
        // below fills it.
        mRoad = in.createTypedArrayList(AddressPush.CREATOR);
        mTemp = in.readParcelable(AddressPush.class.getClassLoader());
        mComment = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            mTariffAdditional.add(in.readInt());
        }
        mPreOrderTime = in.readParcelable(PreOrderTime.class.getClassLoader());
        mTariffCar = in.readString();
        mUseBonus = in.readByte() != 0;
        // Payment type and status travel as enum ordinals, so reordering the constants of
        // PaymentType or OrderStatus changes what a parcel decodes into.
        mPaymentType = PaymentType.values()[in.readInt()];
        mIdCar = in.readInt();
        mCost = in.readDouble();
        mIdOrder = in.readInt();
        int status = in.readInt();
        // -1 stands for a null status, matching writeToParcel.
        mStatus = status == -1 ? null : OrderStatus.values()[status];
        // A null driver or temp address round-trips as null through writeParcelable and
        // readParcelable.
        mDriver = in.readParcelable(Driver.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeTypedList(mRoad);
        dest.writeParcelable(mTemp, flags);
        dest.writeString(mComment);
        // The count comes first so that the constructor knows how many ints to read.
        dest.writeInt(mTariffAdditional.size());
        for (Integer id : mTariffAdditional) {
            dest.writeInt(id);
        }
        dest.writeParcelable(mPreOrderTime, flags);
        dest.writeString(mTariffCar);
        dest.writeByte((byte) (mUseBonus ? 1 : 0));
        dest.writeInt(mPaymentType.ordinal());
        dest.writeInt(mIdCar);
        dest.writeDouble(mCost);
        dest.writeInt(mIdOrder);
        dest.writeInt(mStatus == null ? -1 : mStatus.ordinal());
        dest.writeParcelable(mDriver, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Back to an empty order: no route, no extras, paid in cash, for now.
     */
    public void cleanAll() {
        // Fresh lists are made instead of clearing the old ones, so a list obtained earlier from
        // getRoad or getTariffAdditional keeps its contents.
        mRoad = new ArrayList<>();
        mTemp = null;
        mComment = "";
        mTariffAdditional = new ArrayList<>();
        mPreOrderTime = new PreOrderTime();
        mTariffCar = "";
        mUseBonus = false;
        mPaymentType = PaymentType.CASH;
        mIdCar = 0;
        mCost = 0;
        mIdOrder = 0;
        // Status goes back to CAR_SEARCH, the first stage, and the driver to none.
        mStatus = OrderStatus.CAR_SEARCH;
        mDriver = null;
    }

    /**
     * The route itself, not a copy: removing from it changes the order.
     */
    public List<AddressPush> getRoad() {
        return mRoad;
    }

    /**
     * Throws IndexOutOfBoundsException when the route has no point at index.
     */
    public AddressPush getRoad(int index) {
        return mRoad.get(index);
    }

    public boolean isRoadExist(int index) {
        // Returns false for a negative or too large index and for a null slot, where getRoad(int)
        // would throw.
        return index >= 0 && index < mRoad.size() && mRoad.get(index) != null;
    }

    public void setRoad(List<AddressPush> road) {
        // Keeps a copy, so later changes to the caller's list do not alter the route; null becomes
        // an empty route.
        mRoad = road == null ? new ArrayList<AddressPush>() : new ArrayList<>(road);
    }

    /**
     * The address picked on the map and not yet put into the route.
     */
    public AddressPush getTemp() {
        return mTemp;
    }

    public void setTemp(AddressPush temp) {
        mTemp = temp;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment == null ? "" : comment;
    }

    /**
     * Ids of the chosen additional services, the list itself.
     */
    public List<Integer> getTariffAdditional() {
        return mTariffAdditional;
    }

    public void setTariffAdditional(List<Integer> tariffAdditional) {
        // The same copy rule applies here, and null gives an empty list.
        mTariffAdditional = tariffAdditional == null ? new ArrayList<Integer>() : new ArrayList<>(tariffAdditional);
    }

    public PreOrderTime getPreOrderTime() {
        return mPreOrderTime;
    }

    public void setPreOrderTime(PreOrderTime preOrderTime) {
        // Null resets to a new "now" time instead of being stored, which keeps toString free of a
        // null check.
        mPreOrderTime = preOrderTime == null ? new PreOrderTime() : preOrderTime;
    }

    /**
     * Car type of the chosen tariff, empty when none is chosen.
     */
    public String getTariffCar() {
        return mTariffCar;
    }

    public void setTariffCar(String tariffCar) {
        mTariffCar = tariffCar == null ? "" : tariffCar;
    }

    public boolean isUseBonus() {
        return mUseBonus;
    }

    public void setUseBonus(boolean useBonus) {
        mUseBonus = useBonus;
    }

    public PaymentType getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        // Null falls back to cash, the default.
        mPaymentType = paymentType == null ? PaymentType.CASH : paymentType;
    }

    /**
     * Id of the car the customer chose, 0 when any car will do.
     */
    public int getIdCar() {
        return mIdCar;
    }

    public void setIdCar(int idCar) {
        mIdCar = idCar;
    }

    public void setCost(double cost) {
        mCost = cost;
    }

    /**
     * Server id of the created order, 0 before it is created.
     */
    public int getIdOrder() {
        return mIdOrder;
    }

    public void setIdOrder(int idOrder) {
        mIdOrder = idOrder;
    }

    public OrderStatus getStatus() {
        return mStatus;
    }

    public void setStatus(OrderStatus status) {
        // Unlike the other setters, this stores null as it is; OrderStatus.parse gives null for an
        // unknown code, and writeToParcel encodes null as -1.
        mStatus = status;
    }

    /**
     * The driver assigned to the order, null while none is.
     */
    public Driver getDriverModel() {
        return mDriver;
    }

    public void setDriverModel(Driver driver) {
        mDriver = driver;
    }

    @Override
    public String toString() {
        return "Order{idOrder=" + mIdOrder +
                ", road=" + mRoad +
                ", tariffCar='" + mTariffCar + '\'' +
                ", tariffAdditional=" + mTariffAdditional +
                ", paymentType=" + mPaymentType +
                ", useBonus=" + mUseBonus +
                ", preOrder=" + (mPreOrderTime.isPreOrder() ? mPreOrderTime.toString() : "now") +
                ", idCar=" + mIdCar +
                ", cost=" + mCost +
                ", status=" + mStatus +
                ", comment='" + mComment + '\'' + '}';
    }
}
