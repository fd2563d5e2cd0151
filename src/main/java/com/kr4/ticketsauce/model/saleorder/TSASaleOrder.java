/*
 * Holds one ticket sale at the point of sale. Gson fills it from snake_case keys: the ticket types
 * offered for an event, the customer's name and email, the currency, and the server-computed card
 * and cash totals. Setters record the payment choice, card data, cash tendered, charity and promo
 * code. setRequiredField decides which customer fields validate() enforces. validate() returns the
 * first error message or null, and getSubmitOrderMap and getSubmitSaleItemList build the request
 * body and the price list. Filtering helpers derive views of saleItems: items shown in app sales,
 * split into seated and non-seated. When the modernism flag is set, submission switches to a
 * per-instance list built by generateModernismSaleItems or refreshModernismSaleItems. Several
 * methods read the selected event or instance from the TSAEventStore singleton, so that store must
 * be populated before they run.
 */
package com.kr4.ticketsauce.model.saleorder;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.kr4.ticketsauce.model.JsonPrefillSerializer;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAGatewayType;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleItemPrice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TSASaleOrder {

    public static final String TAG = "TSASaleOrder";

    /**
     * Read from the JSON key ticket_types. Most methods iterate this list without a null check, so
     * it must be set before they are called; propagateCurrencySymbols and hasTickets are the
     * exceptions.
     */
    @SerializedName("ticket_types")
    private List<TSASaleItem> saleItems;

    //payment type: 0 is card payment, 1 is cash payment
    public static final int PAYMENT_TYPE_CARD = 0;
    public static final int PAYMENT_TYPE_CASH = 1;

    @SerializedName("first_name")
    private String customerFirstName;
    @SerializedName("last_name")
    private String customerLastName;
    @SerializedName("email")
    private String customerEmailAddress;
    private TSACreditCardInfo creditCardInfo;
    private BigDecimal amountTendered;
    /**
     * Defaults to 0, which is PAYMENT_TYPE_CARD, until setPaymentType or setCreditCardInfo changes
     * it.
     */
    private int paymentType;

    private String eventId;

    /**
     * Price breakdowns for each payment method. The string getters, validate and getChangeDue read
     * their totals from these.
     */
    private TSASaleOrderTotalWrapper creditTotal;
    private TSASaleOrderTotalWrapper cashTotal;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("currency_symbol")
    private String currencySymbol;

    @SerializedName("currency")
    private String currencyCode;

    /**
     * getSubmitOrderMap sends the charity whenever both fields are non-null. hasCharity also
     * requires an amount above zero.
     */
    private BigDecimal selectedCharityAmount;
    private String selectedCharityId;

    private String activityId;
    private String instanceId;

    /**
     * Per-instance copies of the ticket types. getSubmitSaleItemList submits these instead of the
     * displayed items when isModernism is true.
     */
    private List<TSASaleItem> modernismSaleItems;
    private Boolean isModernism = false;

    //Fullpage checkout
    private Prefill prefillObject;

    // seating chart token
    private String reservationToken;

    // Required Fields
    private boolean firstNameRequired, lastNameRequired, emailAddressRequired;

    public TSASaleOrder(){
    }
    /**
     * For each purchasable ticket type, we will assign a currency symbol (initially acquired
     * as part of the Event)
     */
    public void propagateCurrencySymbols(){
        // A null or empty list does nothing. The raw field is copied, so a null symbol reaches the
        // items as null, whereas getCurrencySymbol would turn it into an empty string.
        if(saleItems != null && saleItems.size() > 0){

            for(TSASaleItem item : saleItems){
                item.setCurrencySymbol(currencySymbol);
            }
        }
    }

    /**
     * Uses the credit total's subtotal even when paying cash. The result is symbol plus amount,
     * e.g. "€" and 12.50 give "€12.50". The literal "$0.00" is returned only when no credit total
     * has been set.
     */
    public String getSubtotalString(){
        String totalAmount = "$0.00";
        if(creditTotal != null){
            totalAmount = getCurrencySymbol() + creditTotal.getSubtotal().toString();
        }
        return totalAmount;
    }

    /**
     * Same shape as getSubtotalString, but built from the TOTAL line items of the card breakdown,
     * e.g. "$" and 42.50 give "$42.50".
     */
    public String getCreditTotalAsString(){
        String totalAmount = "$0.00";
        if(creditTotal != null){
            totalAmount = creditTotal.getTotal().toString();
            totalAmount = getCurrencySymbol() + totalAmount;
        }
        return totalAmount;
    }

    /**
     * Mirrors getCreditTotalAsString, using the cash breakdown instead.
     */
    public String getCashTotalAsString(){
        String totalAmount = "$0.00";
        if(cashTotal != null){
            totalAmount = cashTotal.getTotal().toString();
            totalAmount = getCurrencySymbol() + totalAmount;
        }
        return totalAmount;
    }

    public int getItemIndexForItem(TSASaleItem item){
        // Index into the non-seating items, the list SaleItemPriceListActivity reads it from.
        // Returns -1 when the item is not there.
        return getAllNonSeatingSaleItems().indexOf(item);
    }

    /**
     * Returns true if there is at least one Ticket Type with a quantity greater than zero
     * @return
     */
    public boolean hasTickets(){
        if(saleItems != null && saleItems.size() > 0) {
            for (TSASaleItem item : saleItems) {
                if(item.hasTickets()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a charity has been selected and the charity amount is greater than 0.
     * @return
     */
    public boolean hasCharity(){
        // compareTo ignores scale, so 0.00 and 0 both count as zero and give false, while 0.01
        // gives true.
        return (selectedCharityId != null && selectedCharityAmount != null && selectedCharityAmount.compareTo(BigDecimal.valueOf(0.0)) > 0);
    }

    /**
     * Returns true if a charity has been selected (and charity amount is greater than 0) and/or
     * at least one purchasable ticket quantity is greater than 0.
     *
     * @return
     */
    public boolean hasItems(){
        return (hasTickets() || hasCharity());
    }

    /**
     * A key missing from the list leaves that field optional. Email becomes required when either
     * "email_address" or "email" appears.
     */
    public void setRequiredField(List<String> required_fields){

        this.firstNameRequired = required_fields.contains("first_name");
        this.lastNameRequired = required_fields.contains("last_name");
        this.emailAddressRequired = (required_fields.contains("email_address") || required_fields.contains("email"));

    }

    /**
     * Flattens each item's price maps into one list. Modernism orders draw on modernismSaleItems,
     * where a null list gives an empty result. Other orders draw only on the items returned by
     * getAvailableItems.
     */
    public List<Map<String, Object>> getSubmitSaleItemList(){
        List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();

        //Check to see if this is a modernism activity with individual ticket types
        if(this.isModernism){
            if (modernismSaleItems != null) {
                for (TSASaleItem item : modernismSaleItems) {
                    itemList.addAll(item.getPriceSubmitArray());
                }
            }
        }
        else {
            if (getAvailableItems().size() > 0) {

                for (TSASaleItem item : getAvailableItems()) {
                    itemList.addAll(item.getPriceSubmitArray());
                }
            }


        }

        return itemList;
    }

    /**
     * The customer name and email keys are always present, even when their values are null. The
     * other keys appear only when their conditions hold.
     */
    public Map<String, Object> getSubmitOrderMap(){

        Map<String, Object> map = new HashMap<>();

        map.put("first_name", customerFirstName);
        map.put("last_name", customerLastName);
        map.put("email", customerEmailAddress);

        // This check is looser than hasCharity, so a zero charity amount is still sent as long as
        // both fields are set.
        if(this.selectedCharityId != null && this.selectedCharityAmount != null) {
            map.put("charity_id", this.selectedCharityId);
            map.put("charity_amount", this.selectedCharityAmount);
        }

        if(this.promoCode != null){
            // The blank test trims, but the untrimmed code is what gets sent.
            if(!promoCode.trim().equals("")){
                map.put("promo_code", promoCode);
            }
        }

        // The token is added whenever any sale item is seated, whether or not it is displayed.
        if (this.hasSeatingChart()) {
            map.put("seats_reservation_token", this.reservationToken);
        }

        if(paymentType == PAYMENT_TYPE_CARD){
            // The gateway comes from the store's selected event, not from eventId, so the store
            // must select this order's event first. Each branch dereferences creditCardInfo, which
            // validate requires for card payments.
            TSAGatewayType gatewayType = TSAEventStore.getInstance().getSelectedEvent().getGateway().getGatewayType();
            switch (gatewayType) {
                case STRIPE:
                    map.put("token", this.creditCardInfo.getToken());
                    break;
                case AUTHNET:
                    map.put("authNetDataDescriptor", this.creditCardInfo.getAuthNetDataDescriptor());
                    map.put("authNetDataValue", this.creditCardInfo.getToken());
                    break;
                default:
                    map.put("cc_number", this.creditCardInfo.getCardNumber());
                    map.put("cc_expire_month", this.creditCardInfo.getExpMonth());
                    map.put("cc_expire_year", this.creditCardInfo.getExpYear());
                    break;
            }
        }
        else{
            // Cash orders carry only this flag in place of card data.
            map.put("cash", true);
        }

        return map;
    }

    /**
     * Checks run in a fixed order: first name, last name, required email, email format, then
     * payment. Each later check is guarded by error == null, so only the first failure is
     * returned, and null means the order passed.
     */
    public String validate(){

        String error = null;

        if(this.firstNameRequired) {
            if (this.customerFirstName == null || this.customerFirstName.trim().equals("")) {
                error = "Please enter first name";
            }
        }

        if(error == null && this.lastNameRequired) {
            if (this.customerLastName == null || this.customerLastName.trim().equals("")) {
                error = "Please enter last name";
            }
        }

        if(error == null && this.emailAddressRequired){
            if(this.customerEmailAddress == null || this.customerEmailAddress.trim().equals("")) {
                error = "Please enter an email address";
            }
        }

        // Format is checked for any non-blank email, even when the email is optional.
        if(error == null && this.customerEmailAddress != null){
            if(!this.customerEmailAddress.trim().equals("") && ! isValidEmailAddress(this.customerEmailAddress)){
                error = "Please enter a valid email address";
            }
        }

        // A paymentType other than 0 or 1 skips both payment checks.
        if(error == null && paymentType == PAYMENT_TYPE_CARD){
            if(creditCardInfo == null){
                error = "Please collect credit card information";
            }
        }
        else if(error == null && paymentType == PAYMENT_TYPE_CASH){
            if(amountTendered == null){
                error = "Please enter cash tendered";
            }
        }

        // Reached only when amountTendered is non-null, and cashTotal must already be set or
        // this throws. compareTo of -1 means short, so equal passes: 20.00 tendered against 20.00
        // passes, 19.99 fails.
        if(error == null && paymentType == PAYMENT_TYPE_CASH) {
            if (amountTendered.compareTo(cashTotal.getTotal()) == -1) {
                error = "Cash tendered must be greater than or equal to the order cash total";
            }

        }

        return error;
    }

    public static boolean isValidEmailAddress(String email) {
        return Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}").matcher(email).matches();
    }

    /**
     * Builds the list from every sale item, displayed or not. Each activity-instance ticket type
     * with the same ticket type id adds its own entry, so one item can yield several. Each call
     * replaces the list.
     */
    public void generateModernismSaleItems(){
        //Separate each ticket type id out to it's own ticket type instance
        TSAEventActivityInstance instance = TSAEventStore.getInstance().getSelectedInstance();

        // When the store's selected instance differs from instanceId, the method logs and returns,
        // leaving modernismSaleItems as it was.
        if(!instance.getId().equals(this.instanceId)){
            Log.e(TAG, "Inconsistent state. Invalid activity instance id");
            return;
        }

        modernismSaleItems = new ArrayList<TSASaleItem>();

        for(TSASaleItem t : this.saleItems){

            for(ActivityInstanceTicketType aitt : instance.getActivityInstanceTicketTypes()) {

                if (aitt.getActivityInstanceId().equals(this.instanceId) && aitt.getTicketTypeId().equals(t.getItemID())) {
                    TSASaleItem sale_item = new TSASaleItem(t, aitt);
                    modernismSaleItems.add(sale_item);
                }
            }

        }

    }

    /**
     * Rebuilds the modernism ticket types from the available items, keeping the
     * previously selected items (those with a count greater than zero) at the front of the list.
     * @param prevOrder
     */
    public void refreshModernismSaleItems(TSASaleOrder prevOrder){
        // Only instanceId is read from prevOrder. Items already counted in this order's current
        // list go first, then fresh entries for the available items. If the store has no such
        // instance, or it has no ticket types, the new list holds just the preselected items.
        List<TSASaleItem> preselectedItems = new ArrayList<>();

        //record any selected ticket items
        if(modernismSaleItems != null){
            for(TSASaleItem selectedItem : modernismSaleItems){
                if(selectedItem.getItemCount() > 0){
                    preselectedItems.add(selectedItem);
                }
            }
        }

        //re-create the modernism ticket types from the refreshed items
        TSAEventActivityInstance activityInstance = TSAEventStore.getInstance().getEventActivityInstanceById(prevOrder.instanceId);
        for(TSASaleItem t : this.getAvailableItems()){

            if (activityInstance != null && activityInstance.getActivityInstanceTicketTypes() != null) {

                for (ActivityInstanceTicketType aitt : activityInstance.getActivityInstanceTicketTypes()) {

                    if (aitt.getActivityInstanceId().equals(prevOrder.instanceId) && aitt.getTicketTypeId().equals(t.getItemID())) {
                        TSASaleItem sale_item = new TSASaleItem(t, aitt);
                        preselectedItems.add(sale_item);
                    }
                }
            }
        }

        //assign new ticket list
        modernismSaleItems = preselectedItems;

    }

    /**
     * Gathers the prices of every seated sale item, displayed or not, into one new item. For
     * example, seated items with 2 and 3 prices give one item with 5. The method returns null when
     * there are no seated prices.
     */
    public TSASaleItem getCombinedSeatingItem(){

            TSASaleItem combinedItem = new TSASaleItem();
            List<TSASaleItemPrice> seatedPrices = new ArrayList<>();
            for (TSASaleItem item : this.saleItems) {
                if (item.isSeatedItem()) {
                    seatedPrices.addAll(item.getPrices());
                }
            }
            combinedItem.setPrices(seatedPrices);

            if(combinedItem.getPrices().size() > 0){
                return combinedItem;
            }

        return null;
    }

    /**
     * Scans all sale items and returns the first one whose seating category key matches, or null
     * when none does.
     */
    public TSASaleItem getSeatingItemForCategoryKey(int categoryKey){

        for (TSASaleItem item : this.saleItems) {
            if (item.getSeatingCategoryKey() == categoryKey) {
                return item;
            }
        }

        return null;
    }

    /**
     * Only displayed seated items are reset. Their price counts are zeroed in place and their
     * picked seats cleared.
     */
    public void resetSeatingItems(){
        List<TSASaleItem> seatedItems = this.getAllSeatingItems();
        for(TSASaleItem s : seatedItems){
            s.clearSelectedSeats();
            for (TSASaleItemPrice p : s.getPrices()){
                p.setCount(0);
            }
        }
    }

              /*
                GETTERS AND SETTERS
                -------------------
               */

    public String getCurrencySymbol() {
        // Maps null to an empty string, so the concatenations in the string getters never print
        // "null".
        return currencySymbol == null ? "" : currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Returns a new list on each call, so adding to or removing from it leaves saleItems
     * unchanged.
     */
    public List<TSASaleItem> getAvailableItems() {
        List<TSASaleItem> availableItems = new ArrayList<>();

        //filter out sale items that are not meant to be shown
        for(TSASaleItem item : saleItems) {
            if (item.shouldDisplayInAppSales()) {
                availableItems.add(item);
            }
        }

        return availableItems;
    }

    /**
     * Together with getAllSeatingItems, this splits the available items, and each one lands in
     * exactly one of the two lists.
     */
    public List<TSASaleItem> getAllNonSeatingSaleItems(){

        List<TSASaleItem> nonSeatingItems = new ArrayList<>();

        for(TSASaleItem i : getAvailableItems()){
            if(!i.isSeatedItem()){
                nonSeatingItems.add(i);
            }
        }

        return nonSeatingItems;
    }

    public List<TSASaleItem> getAllSeatingItems(){

        List<TSASaleItem> seatingItems = new ArrayList<>();

        for(TSASaleItem i : getAvailableItems()){
            if(i.isSeatedItem()){
                seatingItems.add(i);
            }
        }

        return seatingItems;
    }

    /**
     * Unlike getAllSeatingItems, this reads all sale items, not only displayed ones, and keeps the
     * seated items that have tickets.
     */
    public List<TSASaleItem> getSelectedSeatedItems() {
        List<TSASaleItem> seatedItems = new ArrayList<>();
        for (TSASaleItem item : saleItems) {
            if (item.isSeatedItem() && item.hasTickets()) {
                seatedItems.add(item);
            }
        }
        return seatedItems;
    }

    /**
     * Joins each selected seated item's labels with commas and no trailing comma, e.g. labels L1
     * and L2 give "L1,L2". With nothing selected it returns "".
     */
    public String getConcatenatedSelectSeatLabels() {

        StringBuilder labels = new StringBuilder();
        for (int i =0; i < getSelectedSeatedItems().size(); i++) {
            labels.append(getSelectedSeatedItems().get(i).getSelectedSeatLabels());
            if(i != getSelectedSeatedItems().size()-1){
                labels.append(",");
            }
        }
        return labels.toString();

    }

    public void setSaleItems(List<TSASaleItem> saleItems){
        this.saleItems = saleItems;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getCustomerEmailAddress() {
        return customerEmailAddress;
    }

    public void setCustomerEmailAddress(String customerEmailAddress) {
        this.customerEmailAddress = customerEmailAddress;
    }

    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        this.customerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return customerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        this.customerLastName = customerLastName;
    }

    public TSACreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    /**
     * Also switches the payment type to card. A later switch to cash has to go through
     * setPaymentType after this call.
     */
    public void setCreditCardInfo(TSACreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
        this.setPaymentType(PAYMENT_TYPE_CARD);
    }

    public BigDecimal getAmountTendered() {
        return amountTendered;
    }

    public void setAmountTendered(BigDecimal amountTendered) {
        this.amountTendered = amountTendered;
    }

    public int getPaymentType(){
        return paymentType;
    }
    public void setPaymentType(int paymentType){
        this.paymentType = paymentType;
    }

    public TSASaleOrderTotalWrapper getCreditTotal(){
        return creditTotal;
    }
    /**
     * Stamps a fee type on each line item, which the wrapper's getTotal, getSubtotal and hasPromo
     * then filter on.
     */
    public void setCreditTotal(TSASaleOrderTotalWrapper creditTotal){
        this.creditTotal = creditTotal;

        for(TSACheckoutLineItem i : creditTotal.getLineItems()){
            i.setFeeType();
        }
    }
    public TSASaleOrderTotalWrapper getCashTotal() {
        return cashTotal;
    }

    /**
     * Same fee-type stamping as setCreditTotal, for the cash breakdown.
     */
    public void setCashTotal(TSASaleOrderTotalWrapper cashTotal) {
        this.cashTotal = cashTotal;
        for(TSACheckoutLineItem i : cashTotal.getLineItems()){
            i.setFeeType();
        }
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString(){
        if(saleItems != null){
            return "Sale Order: " + saleItems.size() + " items";
        }
        return "Sale Order: <NO ITEMS>";
    }

    /**
     * Tendered minus the cash total, e.g. 50.00 - 42.50 = 7.50. It is negative when short and
     * null when nothing was tendered.
     */
    public BigDecimal getChangeDue(){

        BigDecimal amountDue = null;

        if(amountTendered != null){
            // When an amount was tendered, cashTotal must already be set.
            amountDue = amountTendered.subtract(cashTotal.getTotal());
        }

        return amountDue;
    }

    public String getSelectedCharityId() {
        return selectedCharityId;
    }

    public void setSelectedCharityId(String selectedCharityId) {
        this.selectedCharityId = selectedCharityId;
    }

    public BigDecimal getSelectedCharityAmount() {
        return selectedCharityAmount;
    }

    public void setSelectedCharityAmount(BigDecimal selectedCharityAmount) {
        this.selectedCharityAmount = selectedCharityAmount;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public List<TSASaleItem> getModernismSaleItems() {
        return modernismSaleItems;
    }

    public void setModernismSaleItems(List<TSASaleItem> modernismSaleItems) {
        this.modernismSaleItems = modernismSaleItems;
    }

    public Boolean getModernism() {
        return isModernism;
    }

    public void setModernism(Boolean modernism) {
        isModernism = modernism;
    }

    public Prefill getPrefillObject() {
        return prefillObject;
    }

    //TODO:This method is poorly named
    public String getPrefillObjectAsJson(){

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Prefill.class, new JsonPrefillSerializer());
        final Gson gson = builder.create();

        return gson.toJson(this.prefillObject);
    }

    public void setPrefillObject(Prefill prefillObject) {
        this.prefillObject = prefillObject;
    }

    /**
     * Returns true when any sale item is seated, displayed or not. getSubmitOrderMap relies on
     * this to decide whether to send the reservation token.
     */
    public Boolean hasSeatingChart() {
        for (TSASaleItem item : saleItems) {
            if (item.isSeatedItem()) {
                return true;
            }
        }
        return false;
    }

    public String getReservationToken() {
        return reservationToken;
    }

    public void setReservationToken(String reservationToken) {
        this.reservationToken = reservationToken;
    }

    public static int getPaymentTypeCard() {
        return PAYMENT_TYPE_CARD;
    }

    public static int getPaymentTypeCash() {
        return PAYMENT_TYPE_CASH;
    }
}
