package com.kr4.ticketsauce.model.saleorder;

import com.google.gson.annotations.SerializedName;

//0 => hidden
//1 => visible - public display
//2 => hidden - wielded on when ticketType not is not in sale
//3 => visible - show with access code only
public enum TicketVisibility {
    /**
     * Gson matches the JSON strings "0" to "3" through SerializedName, and value holds the same
     * number as an int. An unlisted string becomes null.
     */
    @SerializedName("0")
    HIDDEN(0),
    @SerializedName("1")
    VISIBLE_PUBLIC_DISPLAY(1),
    @SerializedName("2")
    HIDDEN_WHEN_NOT_IN_SALE(2),
    @SerializedName("3")
    VISIBLE_WITH_ACCESS_CODE(3);

    private final int value;

    public int getValue() {
        return value;
    }

    TicketVisibility(int value){
        this.value =value;
    }
}
