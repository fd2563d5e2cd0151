/*
 * Two display modes, read from the JSON strings by_activity and by_date.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

public enum TSAEventDisplayType {
    @SerializedName("by_activity")
    BY_ACTIVITY,
    @SerializedName("by_date")
    BY_DATE
}
