package com.kr4.ticketsauce.store;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One price of a sale item (ticket type). Gson fills id, name and price; the count chosen by the
 * user and the currency symbol (propagated from the order) are set in the app.
 */
public class TSASaleItemPrice {

    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "name")
    private String name;
    @SerializedName(value = "price")
    private BigDecimal price;

    private int count;
    private String currencySymbol;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null: a missing price reads as 0.00.
     */
    public BigDecimal getPrice() {
        return price == null ? new BigDecimal("0.00") : price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addCount(int quantity) {
        this.count = this.count + quantity;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Currency symbol and price with two decimals, e.g. "$12.50".
     */
    public String getPriceString() {
        return (currencySymbol == null ? "" : currencySymbol) + getPrice().setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Price times count, two decimals.
     */
    public BigDecimal getSubtotal() {
        return getPrice().multiply(BigDecimal.valueOf(count)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * One line per price, ending in a newline, e.g. "2 x Adult (@ $12.50)\n"; TSASaleItem joins
     * them without a separator.
     */
    public String getPriceBreakdownString() {
        return count + " x " + name + " (@ " + getPriceString() + ")\n";
    }
}
