/*
 * Holds one server-computed price breakdown as a list of checkout line items, plus the charities,
 * tickets and prefill data deserialized with it. getTotal and getSubtotal sum only the line items
 * tagged TOTAL or SUBTOTAL, and hasPromo looks for a PROMO one. TSASaleOrder's setCreditTotal and
 * setCashTotal tag each line item with setFeeType before the order reads these values.
 */
package com.kr4.ticketsauce.model.saleorder;

import com.google.gson.annotations.SerializedName;
import com.kr4.ticketsauce.model.checkin.TSATicket;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TSASaleOrderTotalWrapper{

    private Boolean isCash = false;

    private List<TSACharity> charities;
    private List<TSATicket> tickets;

    /**
     * Read from the JSON key details. The type of each entry is assigned later by setFeeType.
     */
    @SerializedName("details")
    private List<TSACheckoutLineItem> lineItems;

    private Prefill prefill;

    public TSASaleOrderTotalWrapper(){

    }

    /**
     * Ignores other line types. For example, TOTAL items of 10.00 and 5.125 sum to 15.125, which
     * rounds up to 15.13. With no TOTAL items the result is 0.00.
     */
    public BigDecimal getTotal(){

        BigDecimal amount = new BigDecimal("0.00").setScale(2, BigDecimal.ROUND_DOWN);

        for(TSACheckoutLineItem i : this.lineItems){
            if(i.getFeeType() == TSALineItemType.TOTAL){
                amount = amount.add(i.getAmount());
            }
        }

        return amount.setScale(2, RoundingMode.UP);
    }

    public BigDecimal getSubtotal(){
        // Works like getTotal but sums SUBTOTAL items, e.g. 3.50 and 4.25 give 7.75.
        BigDecimal amount = new BigDecimal(0.0).setScale(2);
        for(TSACheckoutLineItem i : this.lineItems){
            if(i.getFeeType() == TSALineItemType.SUBTOTAL){
                amount = amount.add(i.getAmount());
            }
        }
        return amount.setScale(2, RoundingMode.UP);
    }

    public List<TSACheckoutLineItem> getLineItems(){
        return lineItems;
    }

    /**
     * Returns true as soon as one line item is tagged PROMO.
     */
    public Boolean hasPromo(){
        for(TSACheckoutLineItem i : lineItems){
            if (i.getFeeType() == TSALineItemType.PROMO){
                return true;
            }
        }
        return false;
    }

    public Boolean getIsCash() {
        return isCash;
    }

    public void setIsCash(Boolean isCash) {
        this.isCash = isCash;
    }

    @Override
    public String toString() {
        return "TSASaleOrderTotalWrapper{" +
                "\nisCash=" + isCash +
                ", \ncharities=" + getCharities() +
                ", \ntickets=" + getTickets() +
                ", \nlineItems=" + lineItems +
                ", \nprefill=" + getPrefill() +
                '}';
    }

    public Prefill getPrefill() {
        return prefill;
    }

    public void setPrefill(Prefill prefill) {
        this.prefill = prefill;
    }

    public List<TSACharity> getCharities() {
        return charities;
    }

    public List<TSATicket> getTickets() {
        return tickets;
    }
}
