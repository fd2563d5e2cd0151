/*
 * Bundles a promo code, a timer end timestamp and a string-keyed map of PrefillResponse entries
 * that Gson fills from snake_case JSON. The constructor sets all three through their setters.
 * getRemainingTimeInSeconds reads timerEnds as a UTC "yyyy-MM-dd HH:mm:ss" string and returns the
 * whole seconds left, which are negative once the time has passed.
 */
package com.kr4.ticketsauce.model.saleorder;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class Prefill {
    private String promoCode;
    private String timerEnds;
    /**
     * The zone is applied in getRemainingTimeInSeconds before each parse, not at construction.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    private Map<String, PrefillResponse> prefilledActivityInstanceTickets;

    public Prefill(String promoCode, String timerEnds, Map<String, PrefillResponse> prefilledTickets) {
        this.setPromoCode(promoCode);
        this.setTimerEnds(timerEnds);
        this.setPrefilledActivityInstanceTickets(prefilledTickets);
    }

    /**
     * diff starts at -1 ms, so a null timerEnds yields -1 / 1000 = 0, not -1; only a parse failure
     * returns -1. Division truncates toward zero: 90500 ms left gives 90, and 2300 ms past gives
     * -2.
     */
    public long getRemainingTimeInSeconds() {
        long diff = -1L;
        if (timerEnds != null) {
            // Without this the string would be read in the device's zone, and the result would
            // shift by that zone's offset.
            format.setTimeZone(utcTimeZone);
            try {
                Date end = format.parse(timerEnds);
                Date now = new Date();
                diff = end.getTime() - now.getTime();
            } catch (ParseException e) {
                Log.e("Prefill", "Unable to get remaining timer.");
                // Returns before the division, so this path yields -1 rather than 0.
                return -1L;
            }
        }
        return diff / 1000L;
    }
    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getTimerEnds() {
        return timerEnds;
    }

    public void setTimerEnds(String timerEnds) {
        this.timerEnds = timerEnds;
    }

    public Map<String, PrefillResponse> getPrefilledActivityInstanceTickets() {
        return prefilledActivityInstanceTickets;
    }

    public void setPrefilledActivityInstanceTickets(Map<String, PrefillResponse> prefilledActivityInstanceTickets) {
        this.prefilledActivityInstanceTickets = prefilledActivityInstanceTickets;
    }


    //Serialization object
    public class PrefillResponse {
        /**
         * PrefillResponse is a non-static inner class, so each instance belongs to an enclosing
         * Prefill; each field takes the JSON key named in its annotation.
         */
        @SerializedName("activity_instance_ticket_type_id")
        private String activityInstanceTicketTypeId;

        @SerializedName("activity_instance_date_time")
        private String activityInstanceDateTime;

        @SerializedName("activity_instance_id")
        private String activityInstanceId;

        @SerializedName("activity_name")
        private String activityName;

        /**
         * Start and end times are JSON ints. Every other field except holds is a String, even
         * numeric-looking ones such as quantity and price_each.
         */
        @SerializedName("activity_start_time")
        private int activityStartTime;

        @SerializedName("activity_end_time")
        private int activityEndTime;

        @SerializedName("ticket_type_id")
        private String ticketTypeId;

        @SerializedName("ticket_type_name")
        private String ticketTypeName;

        @SerializedName("auto_register")
        private String autoRegister;

        @SerializedName("ticket_type_price_id")
        private String ticketTypePriceId;

        @SerializedName("ticket_type_price_name")
        private String ticketTypePriceName;

        @SerializedName("price_each")
        private String priceEach;

        @SerializedName("quantity")
        private String quantity;

        @SerializedName("selective_register")
        private String selectiveRegister;

        @SerializedName("ticket_quantity")
        private String ticketQuantity;

        @SerializedName("seat_ids")
        private String seatIds;

        @SerializedName("seat_labels")
        private String seatLabels;

        /**
         * Has no SerializedName, so its key is the field name holds; each entry maps a string to
         * an array of strings.
         */
        private Map<String, String[]> holds;
    }
}
