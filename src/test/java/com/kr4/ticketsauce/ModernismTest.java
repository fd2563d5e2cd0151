/*
 * Tests the sale order of a modernism event, event 104. The first test changes the instance
 * through the picker and checks that the items refresh while the chosen count is kept. The others
 * use orderEndingSoon to write a registration end time three seconds away into the order's
 * prefill. They then check that expiry shows its dialog once, closes the order or checkout, and
 * does not appear after the order has been left.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.kr4.ticketsauce.activities.saleorder.CheckoutActivity;
import com.kr4.ticketsauce.activities.saleorder.CreateSaleOrderActivity;
import com.kr4.ticketsauce.model.saleorder.Prefill;
import com.kr4.ticketsauce.model.saleorder.TSASaleItem;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.AppHost;

import static com.kr4.ticketsauce.SaleOrderTest.chooseCount;
import static com.kr4.ticketsauce.SaleOrderTest.openOrder;
import static com.kr4.ticketsauce.SaleOrderTest.returnTo;
import static com.kr4.ticketsauce.SaleOrderTest.tap;
import static com.kr4.ticketsauce.SaleOrderTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A modernism event's date/time change and its registration timer. */
public class ModernismTest extends AppTest {

    @Test
    public void changingTheDateRefreshesTheItemsAndKeepsThoseChosen() {
        // The last argument asks for an event without charities, which openOrder waits to confirm.
        Activity order = openOrder("104", "411", "4111", false);
        TextView selected = order.findViewById(R.id.currently_selected_instance);
        assertEquals("Architecture Walk\nSat, Feb 13, 2027 10:00 AM", selected.getText().toString());
        String shown = AppHost.screenText(order);
        assertTrue(shown, shown.contains("Walk Ticket") && !shown.contains("Home Tour Ticket"));
        chooseCount(order, "Walk Ticket", "2");
        // Two walk tickets at $36.00 each give $72.00 by card.
        waitForText(order, "Pay With Card ($72.00)");

        order.findViewById(R.id.change_instance_button).performClick();
        // The picker first lists activities; choosing one shows its instances, and the short idle
        // lets the list redraw before the next tap.
        Activity picker = startNext(order);
        tap(picker, "Architecture Walk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Back from the instances shows the activities with their details again.
        picker.findViewById(R.id.headerBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shown = AppHost.screenText(picker);
        assertTrue(shown, shown.contains("Comfortable shoes") && shown.contains("Shuttle included"));
        tap(picker, "Home Tour");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(picker, "Sun, Feb 14, 2027 11:00 AM");
        // The picker's result carries the new instance back to the order, whose header then shows
        // the new activity and date.
        returnTo(order, picker);
        waitFor(() -> selected.getText().toString().equals("Home Tour\nSun, Feb 14, 2027 11:00 AM"));
        assertTrue(AppHost.screenText(order).contains("Home Tour Ticket"));
        // The walk ticket and its count of 2 stay in the order's items even though the new
        // instance shows other tickets.
        List<TSASaleItem> items = TSASaleOrderStore.getInstance().getCurrentOrder().getModernismSaleItems();
        assertEquals("Walk Ticket", items.get(0).getName());
        assertEquals(2, items.get(0).getItemCount());
    }

    /** An order of one walk ticket whose registration timer, as the server reports it, ends in three seconds. */
    private static Activity orderEndingSoon() {
        // One walk ticket is $36.00. The end time is written between the two count choices, so the
        // second choice, which changes the total to $72.00, happens with the short timer already
        // in the prefill.
        Activity order = openOrder("104", "411", "4111", false);
        chooseCount(order, "Walk Ticket", "1");
        waitForText(order, "Pay With Card ($36.00)");
        // The end time is written as UTC text in yyyy-MM-dd HH:mm:ss form, set 3000 ms after now.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Prefill prefill = TSASaleOrderStore.getInstance().getCurrentOrder().getPrefillObject();
        prefill.setTimerEnds(utc.format(new Date(System.currentTimeMillis() + 3000)));
        chooseCount(order, "Walk Ticket", "2");
        waitForText(order, "Pay With Card ($72.00)");
        return order;
    }

    /** Waits for the expiry dialog and confirms it. */
    private static void confirmExpiry() {
        // Polls until any alert dialog exists, then checks that the latest one is the expiry
        // dialog before confirming it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Order has expired", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theRegistrationTimerClosesTheOrder() {
        Activity order = orderEndingSoon();
        confirmExpiry();
        waitFor(order::isFinishing);
        // The dialog holds no thread: the timer's thread is not left inside it.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(frame ->
                frame.getClassName().equals(CreateSaleOrderActivity.class.getName()) && frame.getMethodName().equals("showExpirationDialog")));
    }

    @Test
    public void anOrderLeftWithBackShowsNoExpiryLater() throws InterruptedException {
        Activity order = orderEndingSoon();
        // Back finishes the order. The sleep of 4000 ms outlasts the 3 s timer, and the idle runs
        // anything it posted, yet no alert dialog may appear.
        order.findViewById(R.id.headerBack).performClick();
        assertTrue(order.isFinishing());
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRotatedCheckoutShowsTheExpiryOnce() throws InterruptedException {
        Activity order = orderEndingSoon();
        tap(order, "Pay With Cash");
        // Builds the checkout from the intent the order started and recreates it at once, so one
        // checkout instance is destroyed and another is created.
        Robolectric.buildActivity(CheckoutActivity.class, shadowOf(order).getNextStartedActivity()).setup().recreate();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the first dialog appears, waiting 1.5 s and idling gives any second timer the
        // chance to show its own dialog; exactly one must have been shown.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theRegistrationTimerEndsCheckoutAndTheOrder() {
        Activity order = orderEndingSoon();
        tap(order, "Pay With Cash");
        Activity checkout = startNext(order);
        confirmExpiry();
        waitFor(checkout::isFinishing);
        // Expiry finishes the checkout with RESULT_ORDER_EXPIRED. The order closes only once that
        // result is handed back to it.
        assertEquals(CheckoutActivity.RESULT_ORDER_EXPIRED, shadowOf(checkout).getResultCode());
        assertFalse(order.isFinishing());
        returnTo(order, checkout);
        assertTrue(order.isFinishing());
    }
}
