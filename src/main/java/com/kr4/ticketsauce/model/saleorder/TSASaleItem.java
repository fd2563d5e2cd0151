/*
 * Models a purchasable ticket type with its list of TSASaleItemPrice entries. It turns the
 * per-price counts chosen by the user into totals, display strings and the submit payload. The
 * counts live in the price objects: this class sums them for getItemCount, getSubtotal and
 * hasTickets, and caps new selections through getMaxItemsForPriceIndex. For seated items,
 * addSeatedItems raises a price's count and records the seat id and label under that price id in
 * two maps, which getPriceSubmitArray then sends; clearSelectedSeats empties both maps but keeps
 * the counts.
 */
package com.kr4.ticketsauce.model.saleorder;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.kr4.ticketsauce.store.TSASaleItemPrice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TSASaleItem {

    public static final String TAG = "TSASaleItem";
    @SerializedName(value = "id")
    private String itemID;
    private String name;
    private String currencySymbol;
    @SerializedName(value = "description")
    private String itemDescription;
    @SerializedName(value = "total_available")
    private int itemsAvailable;
    @SerializedName(value = "quantity_min")
    private int minimumQuantity;
    @SerializedName(value = "quantity_max")
    private int maximumQuantity;
    @SerializedName(value = "tickets_per")
    private int itemsPer;
    @SerializedName(value = "tickets_per_description")
    private String itemsPerDescription;
    /**
     * Set to true only by the two-argument constructor; it gates the activity instance fields in
     * getPriceSubmitArray.
     */
    private Boolean isModernism = false;
    private List<TSASaleItemPrice> prices;
    //Modernism Specific field
    private ActivityInstanceTicketType activityInstanceTicketType;
    @SerializedName(value="sales_availability")
    private SalesAvailability salesAvailability;
    @SerializedName(value = "ticket_visibility")
    private TicketVisibility ticketVisibility;
    /**
     * Any value above zero marks the item as seated, and an absent JSON key leaves 0, which is
     * unseated.
     */
    @SerializedName(value = "seating_category_key")
    private int seatingCategoryKey;
    /**
     * isSoldOut compares this with itemsAvailable.
     */
    @SerializedName(value = "ticket_count")
    private int ticketCount;
    /**
     * Keyed by price id. Each seat id value is a list joined with ", ", while the label values
     * below are joined with "," and no space.
     */
    private Map<String, String> selectedSeatIds = new HashMap<>();
    private Map<String, String> selectedSeatLabels = new HashMap<>();

    public TSASaleItem() {
    }

    /**
     * This is the constructor for a swap from Modernism SaleItem to TSASaleItem
     * @param saleItem The Modernism sale item
     * @param activityInstanceTicketType The ActivityInstanceTicketType for this Modernism sale item
     */
    public TSASaleItem(TSASaleItem saleItem, ActivityInstanceTicketType activityInstanceTicketType) {
        // Shares the same prices list rather than copying it, so counts changed through either
        // item appear in both. Sales availability, visibility, seating key and ticket count are
        // not copied and keep their defaults, so the copy is unseated and shouldDisplayInAppSales
        // returns false for it.
        this.name = saleItem.name;
        this.itemID = saleItem.itemID;
        this.currencySymbol = saleItem.currencySymbol;
        this.itemDescription = saleItem.itemDescription;
        this.itemsPer = saleItem.itemsPer;
        this.itemsAvailable = saleItem.itemsAvailable;
        this.itemsPerDescription = saleItem.itemsPerDescription;
        this.maximumQuantity = saleItem.maximumQuantity;
        this.minimumQuantity = saleItem.minimumQuantity;
        this.prices = saleItem.prices;
        this.activityInstanceTicketType = activityInstanceTicketType;
        this.isModernism = true;
    }

    /**
     * Clears only the seat maps; counts that addSeatedItems already added to the prices remain.
     */
    public void clearSelectedSeats() {
        selectedSeatIds.clear();
        selectedSeatLabels.clear();
    }

    /**
     * Returns "" for no prices, the price's own string for exactly one, and the literal "multi"
     * for two or more.
     */
    public String getPriceString() {
        if (prices == null || prices.size() == 0) {
            return "";
        }

        if (prices.size() == 1) {
            return prices.get(0).getPriceString();
        }

        return "multi";
    }

    public String getItemCountString() {
        if (prices == null || prices.size() == 0) {
            return "";
        }

        return String.valueOf(getItemCount());
    }

    /**
     * Sums every price's count; unlike the string variants it needs prices to be non-null.
     */
    public int getItemCount() {
        int count = 0;
        for (TSASaleItemPrice itemPrice : prices) {
            count = count + itemPrice.getCount();
        }

        return count;
    }

    /**
     * Returns null, not "", for zero or one price. Otherwise it concatenates the breakdowns of
     * prices with a positive count, adding no separator, and gives "" when every count is zero.
     */
    public String getPriceBreakdownString() {
        if (prices == null || prices.size() <= 1) {
            return null;
        }

        String outStr = "";

        for (TSASaleItemPrice itemPrice : prices) {
            if (itemPrice.getCount() > 0) {
                outStr += itemPrice.getPriceBreakdownString();
            }
        }

        return outStr;
    }

    public String getAvailablePricesBreakdownString() {
        StringBuilder toReturn = new StringBuilder("");
        // Sorts the prices list itself, so later index-based calls such as
        // getMaxItemsForPriceIndex see the new order.
        prices.sort(new Comparator<TSASaleItemPrice>() {
            @Override
            public int compare(TSASaleItemPrice o1, TSASaleItemPrice o2) {
                return o1.getPrice().compareTo(o2.getPrice());
            }
        });
        for (int x = 0; x < prices.size(); x++) {
            if (prices.get(x) != null) {
                toReturn.append(prices.get(x).getPriceString());
                if (x < prices.size() - 1) {
                    toReturn.append(", ");
                }
            }
        }
        return toReturn.toString();
    }

    /**
     * The cap covers all prices of the item together. A maximumQuantity of 0 gives a flat 50.
     * Otherwise, a positive itemsAvailable below the maximum bounds the cap, minus the counts held
     * by the other prices. Example: max 10, available 6, others hold 2 gives 4; with available 0
     * it gives 10 - 2 = 8. The result can go negative, e.g. max 4 with 5 held elsewhere gives -1.
     */
    public int getMaxItemsForPriceIndex(int priceIndex) {
        TSASaleItemPrice toCheck = prices.get(priceIndex);

        int maxItems = this.maximumQuantity;
        int allAddedTickets = getItemCount(); //this returns a sum of all the counts of the prices
        // This price's own count is excluded, so its current selection does not reduce its own
        // limit.
        int otherPricesInCart = allAddedTickets - toCheck.getCount();

        if (this.maximumQuantity == 0) {
            maxItems = 50;
        } else {
            if (this.itemsAvailable < maxItems && this.itemsAvailable > 0) {
                maxItems = this.itemsAvailable - otherPricesInCart;
            } else {
                maxItems = maxItems - otherPricesInCart;
            }
        }

        return maxItems;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public int getItemsAvailable() {
        return itemsAvailable;
    }

    public void setItemsAvailable(int itemsAvailable) {
        this.itemsAvailable = itemsAvailable;
    }

    public int getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(int minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    public int getMaximumQuantity() {
        return maximumQuantity;
    }

    public void setMaximumQuantity(int maximumQuantity) {
        this.maximumQuantity = maximumQuantity;
    }

    public int getItemsPer() {
        return itemsPer;
    }

    public void setItemsPer(int itemsPer) {
        this.itemsPer = itemsPer;
    }

    public String getItemsPerDescription() {
        return itemsPerDescription;
    }

    public void setItemsPerDescription(String itemsPerDescription) {
        this.itemsPerDescription = itemsPerDescription;
    }

    public List<TSASaleItemPrice> getPrices() {
        return prices;
    }

    public void setPrices(List<TSASaleItemPrice> prices) {
        this.prices = prices;
    }

    public String getCurrencySymbol() {
        // A null symbol becomes "", so callers can concatenate without a null check.
        if (currencySymbol == null) {
            return "";
        }

        return currencySymbol;
    }

    /**
     * Pushes the symbol into each current price only; prices set later through setPrices do not
     * receive it, so call setPrices first.
     */
    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;

        if (prices == null || prices.size() <= 0) {
            return;
        }

        for (TSASaleItemPrice price : prices) {
            price.setCurrencySymbol(currencySymbol);
        }
    }

    public BigDecimal getSubtotal() {
        // Starting at 0.00 means an item with no prices returns 0.00. The sum is truncated with
        // RoundingMode.DOWN, e.g. 10.009 becomes 10.00.
        BigDecimal outTotal = new BigDecimal("0.00").setScale(2);

        if (prices == null || prices.size() <= 0) {
            return outTotal;
        }

        for (TSASaleItemPrice price : prices) {
            outTotal = outTotal.add(price.getSubtotal());
        }

        return outTotal.setScale(2, RoundingMode.DOWN);
    }

    public boolean hasTickets() {
        if (prices == null || prices.size() <= 0) {
            return false;
        }

        for (TSASaleItemPrice price : prices) {
            if (price.getCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one map per price with a positive count. quantity is sent as a String, while
     * ticket_quantity, added only for modernism, is the raw int.
     */
    public List<Map<String, Object>> getPriceSubmitArray() {
        List<Map<String, Object>> outList = new ArrayList<>();
        Map<String, Object> priceEntry;

        if (prices == null || prices.size() <= 0) {
            return outList;
        }

        for (TSASaleItemPrice price : prices) {
            if (price.getCount() > 0) {
                priceEntry = new HashMap<>();
                priceEntry.put("ticket_type_id", getItemID());
                priceEntry.put("ticket_type_price_id", price.getId());
                priceEntry.put("quantity", String.valueOf(price.getCount()));
                // Modernism entries need activityInstanceTicketType to be non-null, which the
                // two-argument constructor supplies.
                if(isModernism != null && isModernism) {
                    priceEntry.put("activity_instance_id", this.activityInstanceTicketType.getActivityInstanceId());
                    priceEntry.put("ticket_quantity", price.getCount()); //this is only added for modernism
                    priceEntry.put("auto_register", 0);
                    priceEntry.put("selective_register", 1);
                    priceEntry.put("activity_instance_ticket_type_id", activityInstanceTicketType.getId());
                    priceEntry.put("hold", "holding");
                }
                // Seats are looked up by this price's id; a price with no recorded seats puts null
                // values.
                if (isSeatedItem()) {
                    priceEntry.put("seats_id", selectedSeatIds.get(price.getId()));
                    priceEntry.put("seat_labels", selectedSeatLabels.get(price.getId()));
                }

                outList.add(priceEntry);
            }
        }

        return outList;
    }

    public Boolean isSeatedItem() {
        return getSeatingCategoryKey() > 0;
    }

    public int getSeatingCategoryKey() {
        return seatingCategoryKey;
    }

    /**
     * An itemsAvailable of 0 or less never counts as sold out. Otherwise the item is sold out once
     * ticketCount reaches it, e.g. 100 available and 100 counted.
     */
    public Boolean isSoldOut() {
        if (itemsAvailable > 0) {
            return itemsAvailable <= ticketCount;
        }

        return false;
    }

    /**
     * A null price id falls back to the first price's id, matching addSeatedItems using
     * prices.get(0); a null first element leaves the key null. Later seats for the same price are
     * appended, so "A1" then "A2" gives "A1, A2".
     */
    private void appendSelectedSeatId(String seatId, String priceId) {
        if (priceId == null) {
            if (this.prices.get(0) != null) {
                priceId = this.prices.get(0).getId();
            } else {
                Log.e(TAG, "Single ticket type price seating item. Unable to get price id.");
                priceId = null;
            }
        }

        if (selectedSeatIds.get(priceId) == null) {
            selectedSeatIds.put(priceId, seatId);
        } else {
            String newValue = selectedSeatIds.get(priceId) + ", " + seatId;
            selectedSeatIds.put(priceId, newValue);
        }
    }

    /**
     * Joins each price's label string with "," in HashMap order, which is unspecified, so
     * {p1:"A1,A2", p2:"B1"} may give either "A1,A2,B1" or "B1,A1,A2".
     */
    public String getSelectedSeatLabels() {
        return String.join(",", selectedSeatLabels.values().toArray(new String[0]));
    }

    /**
     * Uses the same price id fallback as appendSelectedSeatId, but joins labels with "," and no
     * space.
     */
    private void appendSelectedSeatLabel(String seatLabel, String priceId) {
        if (priceId == null) {
            if (this.prices.get(0) != null) {
                priceId = this.prices.get(0).getId();
            } else {
                Log.e(TAG, "Single ticket type price seating item. Unable to get price id.");
                priceId = null;
            }
        }

        if (selectedSeatLabels.get(priceId) == null) {
            selectedSeatLabels.put(priceId, seatLabel);
        } else {
            String newValue = selectedSeatLabels.get(priceId) + "," + seatLabel;
            selectedSeatLabels.put(priceId, newValue);
        }
    }

    /**
     * With a price id, scans every price and the last match wins; with no match, price stays null.
     * A null id uses the first price. The full quantity is added to the count while one seat id
     * and one label are recorded, and on rejection only an error is logged.
     */
    public void addSeatedItems(String seatId, String seatLabel, String priceId, int quantity) {
        TSASaleItemPrice price = null;
        if (priceId != null) {
            for (TSASaleItemPrice priceToCheck : this.prices) {
                if (priceToCheck.getId().equals(priceId)) {
                    price = priceToCheck;
                }
            }
        } else {
            price = this.prices.get(0);
        }

        // Count, seat id and label are updated together to stay in step. Each stored value is a
        // ", "-joined list of seat ids, so the seat is looked for among its parts.
        if (!Arrays.asList(String.join(", ", this.selectedSeatIds.values()).split(", ")).contains(seatId) && price != null) {
            price.addCount(quantity);
            appendSelectedSeatId(seatId, priceId);
            appendSelectedSeatLabel(seatLabel, priceId);
        } else {
            Log.e(TAG, "Attempting to add " + quantity + " to invalid ticket type price id " + priceId);
        }
    }

    /**
     * True only when visibility is public or access-code and availability is everywhere or box
     * office only. ONLINE_ONLY and a null visibility or availability return false.
     */
    public Boolean shouldDisplayInAppSales() {
        return (ticketVisibility == TicketVisibility.VISIBLE_PUBLIC_DISPLAY ||
                ticketVisibility == TicketVisibility.VISIBLE_WITH_ACCESS_CODE) &&
                (salesAvailability == SalesAvailability.EVERYWHERE ||
                        salesAvailability == SalesAvailability.BOX_OFFICE_ONLY);
    }
}
