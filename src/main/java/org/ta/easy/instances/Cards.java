/*
 * Holds one saved card parsed from the server's JSON, read once in the constructor and unchanged
 * afterwards.
 */
package org.ta.easy.instances;

import org.json.JSONObject;

/**
 * A payment card saved for the customer on the taxi server, as one entry of the get_cards answer:
 * {"id":5,"card":"411111******1111","default":1}. The number is masked by the server.
 */
public class Cards {

    private final int mId;
    private final String mCardNumber;
    private final boolean mDefault;

    public Cards(JSONObject obj) {
        // Missing keys give id 0 and an empty number rather than throwing.
        mId = obj.optInt("id", 0);
        mCardNumber = obj.optString("card", "");
        // Only the value 1 marks the default card; 0, a missing key or any other number leave it
        // false.
        mDefault = obj.optInt("default", 0) == 1;
    }

    /**
     * The server's id of the card, sent back to make it default or delete it.
     */
    public int getId() {
        return mId;
    }

    /**
     * The masked card number.
     */
    public String getCardNumber() {
        return mCardNumber;
    }

    public boolean isDefault() {
        return mDefault;
    }
}
