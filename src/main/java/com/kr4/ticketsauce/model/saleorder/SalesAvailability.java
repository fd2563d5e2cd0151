/*
 * Where a ticket type may be sold. Gson reads the JSON strings "0", "1" and "2" into the
 * constants, and getValue returns the same number as an int.
 */
package com.kr4.ticketsauce.model.saleorder;

import com.google.gson.annotations.SerializedName;

public enum SalesAvailability {
    @SerializedName("0")
    EVERYWHERE(0),
    @SerializedName("1")
    ONLINE_ONLY(1),
    @SerializedName("2")
    BOX_OFFICE_ONLY(2);

    SalesAvailability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private final int value;
}
