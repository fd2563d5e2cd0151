/*
 * Checks the sale-order and sale-item rules against models built straight from JSON, with no
 * server call. The json helper feeds Gson, totals builds a server total answer from key:amount
 * pairs, and item builds a ticket type with a cap of 10, 6 available and two prices, 10.00 and
 * 5.00. Only the number-picker test starts a screen: it reads the picker's rows and the result
 * intent left after a tap. Each test builds its own objects, so no state passes between tests.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.Gson;
import com.kr4.ticketsauce.activities.NumberPickerActivity;
import com.kr4.ticketsauce.listrows.PickerListRow;
import com.kr4.ticketsauce.model.saleorder.ActivityInstanceTicketType;
import com.kr4.ticketsauce.model.saleorder.TSACheckoutLineItem;
import com.kr4.ticketsauce.model.saleorder.TSASaleItem;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrderTotalWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.kr4.ticketsauce.SaleOrderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the sale screens rest on: order validation, totals, change, the number picker, item prices. */
public class SaleRulesTest extends AppTest {

    private static <T> T json(String json, Class<T> type) {
        // Single quotes become double quotes so the JSON can be written inside Java strings
        // without escapes, which means no value here may contain an apostrophe.
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    /** A total answer of the server with the line items given as key:amount,... */
    private static TSASaleOrderTotalWrapper totals(String lines) {
        // Each pair becomes an object, so "subtotal:20.00,total:20.00" gives two details entries,
        // and the commas between pairs stay as the array's separators. Amounts may carry a minus
        // sign and a decimal point, as promo:-5.00 does.
        return json("{'tickets':[],'charities':[],'details':[" + lines.replaceAll("(\\w+):([-\\d.]+)",
                "{'key':'$1','amount':'$2'}") + "]}", TSASaleOrderTotalWrapper.class);
    }

    @Test
    public void thePriceListIndexOfAnItemBehindASeatedOneIsItsPlaceAmongTheNonSeatingItems() {
        // Both types get the same visibility and availability values, so both stay in
        // getAvailableItems and type 2 sits at index 1 there.
        String shown = "'ticket_visibility':'1','sales_availability':'0'";
        TSASaleOrder order = json("{'ticket_types':[{'id':'1'," + shown + ",'seating_category_key':1,'prices':[{'id':'11','price':'5'}]},"
                + "{'id':'2'," + shown + ",'prices':[{'id':'21','price':'5'},{'id':'22','price':'6'}]}]}", TSASaleOrder.class);
        TSASaleItem multiPrice = order.getAvailableItems().get(1);
        // Type 1 is seated and so is not in the non-seating list. assertSame passes only if
        // getItemIndexForItem counts places in that list and not in the available list.
        assertSame(multiPrice, order.getAllNonSeatingSaleItems().get(order.getItemIndexForItem(multiPrice)));
    }

    @Test
    public void validateNamesTheFirstProblemAndCashIsCheckedAgainstTheCashTotal() {
        TSASaleOrder order = new TSASaleOrder();
        // A malformed address is reported even when no field is required.
        order.setCustomerEmailAddress("ada");
        assertEquals("Please enter a valid email address", order.validate());

        // With all three fields required, a value of one space counts as missing, and each call
        // names only the first problem, in the order first name, last name, email.
        order.setRequiredField(Arrays.asList("first_name", "last_name", "email_address"));
        order.setCustomerEmailAddress(" ");
        order.setCustomerFirstName(" ");
        assertEquals("Please enter first name", order.validate());
        order.setCustomerFirstName("Ada");
        assertEquals("Please enter last name", order.validate());
        order.setCustomerLastName("Byron");
        assertEquals("Please enter an email address", order.validate());
        order.setCustomerEmailAddress("ada@example.com");
        // With the customer fields passing and no cash payment type set, the card is what is still
        // missing.
        assertEquals("Please collect credit card information", order.validate());

        order.setPaymentType(TSASaleOrder.PAYMENT_TYPE_CASH);
        assertEquals("Please enter cash tendered", order.validate());
        // With no amount tendered, no change is worked out either.
        assertNull(order.getChangeDue());
        // The credit total of 21.50 is above the cash total of 20.00, but 19.99 fails and 20.00
        // passes. So cash is compared with the cash total, equality is accepted, and the change is
        // 0.00.
        order.setCreditTotal(totals("subtotal:20.00,fees:1.50,total:21.50"));
        order.setCashTotal(totals("subtotal:20.00,total:20.00"));
        order.setAmountTendered(new BigDecimal("19.99"));
        assertEquals("Cash tendered must be greater than or equal to the order cash total", order.validate());
        order.setAmountTendered(new BigDecimal("20.00"));
        assertNull(order.validate());
        assertEquals("0.00", order.getChangeDue().toString());
    }

    @Test
    public void totalsSumOnlyTheLinesOfTheirFeeType() {
        TSASaleOrder order = new TSASaleOrder();
        order.setCurrencySymbol("$");
        // A total of 50.351 is shown as $50.36, so a third decimal of 1 rounds up and does not
        // round to the nearest cent, which would give $50.35. The subtotal string reads the credit
        // total's subtotal line.
        order.setCreditTotal(totals("subtotal:50.00,promo:-5.00,fees:4.35,custom_fee_1:1.00,odd:9.00,total:50.351"));
        TSASaleOrderTotalWrapper credit = order.getCreditTotal();
        assertEquals("$50.36", order.getCreditTotalAsString());
        assertEquals("$50.00", order.getSubtotalString());
        assertTrue(credit.hasPromo());
        // Lines keep their input order. A key with a number suffix maps to CUSTOM_FEE, and a key
        // it does not know maps to UNKNOWN.
        assertEquals("[SUBTOTAL, PROMO, FEES, CUSTOM_FEE, UNKNOWN, TOTAL]",
                credit.getLineItems().stream().map(TSACheckoutLineItem::getFeeType).collect(Collectors.toList()).toString());
    }

    /**
     * Opens the picker with the range and the tag "121", collects the row titles, then taps the 0
     * row so that the result can be checked.
     */
    private static List<String> pickerRows(int min, int max) {
        Activity picker = start(NumberPickerActivity.class,
                NumberPickerActivity.getIntent(RuntimeEnvironment.getApplication(), min, max, 3, "121"));
        ListView list = picker.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((PickerListRow) list.getItemAtPosition(i)).getTitle());
        }
        // The tap must return 0 even when the minimum is 2, and the tag from the intent is
        // returned so the caller can tell which picker answered.
        tap(picker, "0");
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra(NumberPickerActivity.VALUE, -1));
        assertEquals("121", shadowOf(picker).getResultIntent().getStringExtra(NumberPickerActivity.TAG));
        return rows;
    }

    @Test
    public void theNumberPickerOffersZeroAboveAPositiveMinimum() {
        // Zero is put ahead of a range that starts above it, and it is not doubled when the range
        // already starts at 0.
        assertEquals("[0, 2, 3, 4]", pickerRows(2, 4).toString());
        assertEquals("[0, 1, 2]", pickerRows(0, 2).toString());
    }

    private static TSASaleItem item(String fields) {
        // The given fields are added to the same object, so each test sets ticket_count or
        // visibility as it needs.
        return json("{'id':'9','quantity_max':10,'total_available':6,'prices':[{'id':'91','price':'10.00'},"
                + "{'id':'92','price':'5.00'}]," + fields + "}", TSASaleItem.class);
    }

    @Test
    public void priceLimitsSoldOutAndShownInAppSales() {
        TSASaleItem item = item("'ticket_count':0");
        item.getPrices().get(0).setCount(2);
        // Price 0 holds 2 of the 6 available. Its own limit stays 6, and price 1 gets 6 − 2 = 4,
        // so only the other prices' picks are taken off.
        assertEquals(6, item.getMaxItemsForPriceIndex(0));
        assertEquals(4, item.getMaxItemsForPriceIndex(1));
        item.setItemsAvailable(20);
        // With 20 available, the cap of 10 binds instead: 10 − 2 = 8.
        assertEquals(8, item.getMaxItemsForPriceIndex(1));
        item.setMaximumQuantity(0);
        // A maximum quantity of 0 lifts the limit to 50, even though only 20 are available.
        assertEquals(50, item.getMaxItemsForPriceIndex(1));

        assertFalse(item("'ticket_count':5").isSoldOut());
        // Sold out once ticket_count reaches total_available: 5 of 6 is not sold out, 6 of 6 is.
        assertTrue(item("'ticket_count':6").isSoldOut());
        assertTrue(item("'ticket_visibility':'3','sales_availability':'2'").shouldDisplayInAppSales());
        assertFalse(item("'ticket_visibility':'2','sales_availability':'0'").shouldDisplayInAppSales());
    }

    @Test
    public void modernismCopiesShareThePricesAndSeatsCountOnce() {
        TSASaleItem item = item("'ticket_count':0");
        item.getPrices().get(1).setCount(3);
        // The copy takes its activity instance from the second argument but works on the same
        // price objects as the item it copies.
        TSASaleItem modernism = new TSASaleItem(item, json("{'id':'77','activity_instance_id':'7'}", ActivityInstanceTicketType.class));
        modernism.getPrices().get(0).setCount(1);
        // Setting 3 on the original and 1 on the copy gives the original a count of 4, which shows
        // the two share their prices.
        assertEquals(4, item.getItemCount());
        Map<String, Object> first = modernism.getPriceSubmitArray().get(0);
        assertEquals("7", first.get("activity_instance_id"));
        assertEquals("77", first.get("activity_instance_ticket_type_id"));
        assertEquals(1, first.get("ticket_quantity"));
        // Only the copy's submit rows carry the activity-instance keys.
        assertFalse(item.getPriceSubmitArray().get(0).containsKey("activity_instance_id"));

        TSASaleItem seated = item("'seating_category_key':1");
        // s1 is added three times and s2 once, with a null price id.
        seated.addSeatedItems("s1", "A-1", "91", 1);
        seated.addSeatedItems("s1", "A-1", "91", 1);
        seated.addSeatedItems("s2", "A-2", null, 1);
        seated.addSeatedItems("s1", "A-1", "91", 1);
        // The first price (id 91) ends with a count of 2, so s1 counts once and s2, added with a
        // null price id, also lands on it.
        assertEquals(2, seated.getPrices().get(0).getCount());
        assertEquals("A-1,A-2", seated.getSelectedSeatLabels());
        // The two joins differ: labels are joined with a bare comma, seat ids with a comma and a
        // space.
        assertEquals("s1, s2", seated.getPriceSubmitArray().get(0).get("seats_id"));
    }
}
