package com.kr4.ticketsauce.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's permissions for one event. A key missing from the JSON reads as false.
 */
public class UserEventPermission {

    @SerializedName("can_create_order")
    private boolean canCreateOrder;
    @SerializedName("can_checkin")
    private boolean canCheckin;
    @SerializedName("can_display_check_in")
    private boolean canDisplayCheckIn;

    public boolean canCreateOrder() {
        return canCreateOrder;
    }

    public boolean canCheckin() {
        return canCheckin;
    }

    public boolean canDisplayCheckIn() {
        return canDisplayCheckIn;
    }
}
