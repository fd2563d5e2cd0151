package com.kr4.ticketsauce.model.saleorder;

import com.google.gson.annotations.SerializedName;

/**
 * Charity record. The event's charity list carries id, name and description; the order totals
 * carry id and the donated value.
 */
public class TSACharity {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("value")
    private String value;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }
}
