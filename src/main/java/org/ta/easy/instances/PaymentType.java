/*
 * Lists the payment methods; Order parcels this by ordinal, so the order of the constants matters.
 */
package org.ta.easy.instances;

/**
 * How the customer pays for the trip. The server codes are CASH 0, CASHLESS 1 and PAY_CARD 2.
 */
public enum PaymentType {
    CASH,
    CASHLESS,
    PAY_CARD
}
