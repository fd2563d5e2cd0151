/*
 * Holds one check-in ticket. Gson fills it through the SerializedName mappings, or the map
 * constructor fills it from a loosely typed map. Identity rests only on the id: equals and
 * hashCode both use ticketID, so two tickets with the same id are equal even when their other
 * fields differ. Redemption state can be flipped in place with toggleRedeemed.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class TSATicket implements Serializable {

    @SerializedName(value="id")
    private String ticketID;
    private String name;
    /**
     * Either read by Gson as a number, or parsed from a string by the map constructor.
     */
    private Double price;
    private Boolean redeemed;

    @SerializedName(value="seat_label") private String seatLabel;
    private String text;
    private String value;

    @SerializedName(value="ticket_type") private String ticketType;
    @SerializedName(value="promo_code") private String promoCode;
    @SerializedName(value="paid_date") private String paidDate;
    private Integer quantity;

    @SerializedName(value="price_each") private BigDecimal priceEach;

    public TSATicket(){

    }

    /**
     * Reads the JSON-style keys and casts each value directly, so a value of another type (for
     * example a numeric id) throws ClassCastException. A missing key leaves its field null.
     * seatLabel, text, value, quantity and priceEach are not set here.
     */
    public TSATicket(Map<String, Object> ticketAsMap) {
        this.ticketID = (String) ticketAsMap.get("id");
        this.name = (String) ticketAsMap.get("name");
        // The cast sits outside the try, so a non-String price (such as a Double) throws here
        // instead of reaching the fallback.
        String price_str = (String) ticketAsMap.get("price");
        // A null or unparsable string such as "abc" makes Double.valueOf throw, and price becomes
        // 9999 rather than null.
        try {
            this.price = Double.valueOf(price_str);
        } catch (Exception e) {
            this.price = new Double(9999);
        }

        this.redeemed = (Boolean) ticketAsMap.get("redeemed");
        this.ticketType = (String) ticketAsMap.get("ticket_type");
        this.promoCode = (String) ticketAsMap.get("promo_code");
        this.paidDate = (String) ticketAsMap.get("paid_date");
    }

    public String getTicketID() {
        return ticketID;
    }

    public void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(Boolean redeemed) {
        this.redeemed = redeemed;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(String paidDate) {
        this.paidDate = paidDate;
    }

    @Override
    public String toString() {
        return "Ticket: "+this.name;
    }

    /**
     * Unboxes redeemed, so this throws NullPointerException when redeemed is null; true becomes
     * false and false becomes true.
     */
    public void toggleRedeemed() {
        this.redeemed = !this.redeemed;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids decide equality. A null id on either side gives false, so a ticket without an
        // id is not equal even to itself.
        if (obj instanceof TSATicket) {
            TSATicket otherTicket = (TSATicket)obj;
            String id_one = this.getTicketID();
            String id_two = otherTicket.getTicketID();
            if (id_one != null && id_two != null) {
                return id_one.equals(id_two);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id; every ticket with a null id hashes to 0.
        return this.getTicketID() != null ? this.getTicketID().hashCode() : 0;
    }

    public String getSeatLabel() {
        return this.seatLabel;
    }

    public void setSeatLabel(String seatLabel) {
        this.seatLabel = seatLabel;
    }

    public String getText() {
        return this.text;
    }

    public String getValue() {
        return this.value;
    }

    public Integer getQuantity() {
        return this.quantity;
    }
}
