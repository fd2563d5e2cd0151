/*
 * Gson-mapped record that ties a ticket type to one activity instance, mapping snake_case JSON
 * keys to camelCase fields with a getter and setter for each.
 */
package com.kr4.ticketsauce.model.saleorder;

import com.google.gson.annotations.SerializedName;

public class ActivityInstanceTicketType {

    /**
     * TSASaleItem sends this as activity_instance_ticket_type_id, and activityInstanceId as
     * activity_instance_id, in its modernism submit entries.
     */
    private String id;

    @SerializedName(value="activity_instance_id")
    private String activityInstanceId;

    /**
     * These Boolean boxes stay null when the JSON omits them; getPriceSubmitArray ignores them and
     * sends fixed 0 and 1 instead.
     */
    @SerializedName(value = "auto_register")
    private Boolean autoRegister;

    @SerializedName(value = "selective_register")
    private Boolean selectiveRegister;

    /**
     * Kept as a String, so nothing here parses it or checks its range.
     */
    @SerializedName(value = "max_allowed")
    private String maxAllowed;

    @SerializedName(value ="ticket_type_id")
    private String ticketTypeId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityInstanceId() {
        return activityInstanceId;
    }

    public void setActivityInstanceId(String activityInstanceId) {
        this.activityInstanceId = activityInstanceId;
    }

    public Boolean getAutoRegister() {
        return autoRegister;
    }

    public void setAutoRegister(Boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    public Boolean getSelectiveRegister() {
        return selectiveRegister;
    }

    public void setSelectiveRegister(Boolean selectiveRegister) {
        this.selectiveRegister = selectiveRegister;
    }

    public String getMaxAllowed() {
        return maxAllowed;
    }

    public void setMaxAllowed(String maxAllowed) {
        this.maxAllowed = maxAllowed;
    }

    public String getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(String ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }
}
