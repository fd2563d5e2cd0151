/*
 * Holds one checkout line: display text and value, a key, an amount, and a fee type derived from
 * the key. No setter fills feeType; setFeeType must run after the key is set, or getFeeType
 * returns null. The total and subtotal checks classify the line by its trimmed key, ignoring case.
 */
package com.kr4.ticketsauce.model.saleorder;

import java.math.BigDecimal;

public class TSACheckoutLineItem {
    private String text;
    private String value;
    private String key;
    private BigDecimal amount;
    private TSALineItemType feeType;

    public String getText() {
        return this.text;
    }

    public void setText(String thisText) {
        this.text = thisText;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String thisValue) {
        this.value = thisValue;
    }

    /**
     * A key containing custom_fee, such as "custom_fee_3", maps to CUSTOM_FEE. Any other key is
     * upper-cased and matched by constant name, so "fees" gives FEES and "tax" gives UNKNOWN. A
     * null or empty key leaves feeType unchanged.
     */
    public void setFeeType(){
        if(this.key != null && !this.key.isEmpty()) {
            if(this.key.contains("custom_fee")) {
                this.feeType = TSALineItemType.CUSTOM_FEE;
            } else {
                try {

                    this.feeType = TSALineItemType.valueOf(this.key.toUpperCase());
                } catch (IllegalArgumentException e) {

                    this.feeType = TSALineItemType.UNKNOWN;
                }
            }
        }
    }

    public TSALineItemType getFeeType() {
        return this.feeType;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String thisKey) {
        this.key = thisKey;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(BigDecimal thisAmount) {
        this.amount = thisAmount;
    }

    public boolean isTotalLineItem() {
        if(this.key != null) {
            // The key is trimmed here but not in setFeeType, so " total " counts as a total line
            // while its fee type becomes UNKNOWN.
            return this.key.trim().equalsIgnoreCase("total");
        } else {
            return false;
        }
    }

    public boolean isSubtotalLineItem() {
        if(this.key != null) {
            return this.key.trim().equalsIgnoreCase("subtotal");
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "TSACheckoutLineItem{" + "\n" +
                "text='" + text + '\'' + ", \n" +
                "value='" + value + '\'' + ", \n" +
                "key='" + key + '\'' + ", \n" +
                "amount=" + amount + ", \n" +
                "feeType=" + feeType +
                '}';
    }
}
