/*
 * Maps the server's integer order status to enum constants and back. parse reads the code from an
 * answer object, and getByCode finds it by comparing each constant's own code.
 */
package org.ta.easy.instances;

import org.json.JSONObject;

/**
 * Stage of a created order as the server reports it in the "status" field of its order status
 * answer: 0 searching for a car, 1 car assigned, 2 car arrived, 3 trip, 4 done, 5 cancelled.
 */
public enum OrderStatus {
    CAR_SEARCH(0),
    CAR_ASSIGNED(1),
    CAR_ARRIVED(2),
    ORDER_IN_TRIP(3),
    ORDER_COMPLETE(4),
    ORDER_CANCELED(5);

    private final int mCode;

    OrderStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * An unknown code gives null.
     */
    public static OrderStatus getByCode(int code) {
        for (OrderStatus status : values()) {
            // A linear scan over six constants that matches by the stored code, not by ordinal.
            if (status.mCode == code) return status;
        }
        return null;
    }

    /**
     * Reads the "status" field of one order status answer. A missing or unknown status gives
     * null.
     */
    public static OrderStatus parse(JSONObject answer) {
        if (answer == null) return null;
        // A missing status defaults to -1, which matches no constant and so gives null;
        // {"status":3} gives ORDER_IN_TRIP.
        return getByCode(answer.optInt("status", -1));
    }
}
