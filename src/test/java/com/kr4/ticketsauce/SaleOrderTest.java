/*
 * Builds sale orders from the dashboard and checks the totals the server returns at each step. Its
 * static helpers are shared with other tests: openOrder reaches a ready order screen, and tap
 * finds a row by its text anywhere in the view tree. chooseCount combines tap with startNext and
 * returnTo to pick a count in a child screen and hand its result back. shownRows collects laid-out
 * row views, so a test can check that lists redraw into the same views.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.activities.DashboardActivity;
import com.kr4.ticketsauce.activities.NumberPickerActivity;
import com.kr4.ticketsauce.activities.saleorder.CharityInputActivity;
import com.kr4.ticketsauce.activities.saleorder.CreateSaleOrderActivity;
import com.kr4.ticketsauce.activities.saleorder.SaleItemPriceListActivity;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Create a sale order from the dashboard: quantities, price list, charity, totals, summary. */
public class SaleOrderTest extends AppTest {

    /** Selects the instance, opens the dashboard and taps Create Order once it is ready. */
    static CreateSaleOrderActivity openOrder(String eventId, String activityId, String instanceId, boolean charities) {
        // The create button is tapped only once it is enabled, the event's gateway is loaded and
        // its charity flag matches the expectation, so the order opens with that data in place.
        select(eventId, activityId, instanceId);
        TSAEvent event = TSAEventStore.getInstance().getSelectedEvent();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getIntent(RuntimeEnvironment.getApplication(), eventId, activityId, instanceId)).setup();
        View create = dashboard.get().findViewById(R.id.createButton);
        waitFor(() -> create.isEnabled() && event.getGateway() != null && event.hasCharities() == charities);
        create.performClick();
        // The order screen now covers the dashboard, which stops its status polling.
        dashboard.pause().stop();
        CreateSaleOrderActivity order = (CreateSaleOrderActivity) startNext(dashboard.get());
        // Returns only after the order's item list has rows, so callers can tap items straight
        // away.
        waitFor(() -> ((ListView) order.findViewById(R.id.listView)).getCount() > 0);
        return order;
    }

    /** Taps the list row or recycler row that shows the text. */
    static void tap(Activity activity, String text) {
        // Searches the whole window. On failure, the message includes the screen's text to show
        // what was there.
        if (!tap(activity.getWindow().getDecorView(), text)) {
            fail("no row \"" + text + "\" in\n" + AppHost.screenText(activity));
        }
    }

    /**
     * Walks the tree depth first and clicks the first row whose text contains the given text as a
     * substring. List rows are built fresh from the adapter, so rows not yet laid out are found
     * too, and the fresh view is passed to the item click. A recycler row is clicked directly.
     * Returns whether a click happened.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (textOf(row).contains(text)) {
                    return list.performItemClick(row, i, i);
                }
            }
        }
        // Any child of a RecyclerView counts as a row; a ListView with no matching row still falls
        // through to its own children below.
        if (view.getParent() instanceof RecyclerView && textOf(view).contains(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String textOf(View view) {
        // Joins the text of every TextView under the view, depth first, each followed by a
        // newline.
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += textOf(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void returnTo(Activity parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        // Uses the child's starting intent to find the request it answers, then delivers the
        // child's result code and data to the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void waitForText(Activity activity, String text) {
        // AppHost.waitFor returns false on timeout, and the failure then shows the screen text.
        if (!AppHost.waitFor(() -> AppHost.screenText(activity).contains(text))) {
            fail("no \"" + text + "\" in\n" + AppHost.screenText(activity));
        }
    }

    /** Opens the item's number picker from the order and picks the count. */
    static void chooseCount(Activity order, String item, String count) {
        // The item row opens a number picker. Picking the count finishes it, and its result is
        // handed back to the order.
        tap(order, item);
        Activity picker = startNext(order);
        tap(picker, count);
        returnTo(order, picker);
    }

    @Test
    public void quantitiesPricesCharityAndSummaryGiveServerTotals() {
        // The event has charities, so openOrder waits until they are known.
        CreateSaleOrderActivity order = openOrder("101", "111", "1111", true);
        String shown = AppHost.screenText(order);
        assertTrue(shown, shown.contains("General Admission") && shown.contains("VIP") && !shown.contains("Web Saver"));

        // One price: the number picker, bounded by the item's maximum.
        tap(order, "General Admission");
        Activity picker = startNext(order);
        // The picker is bounded by the item's maximum, 10 here.
        assertEquals(10, picker.getIntent().getIntExtra(NumberPickerActivity.MAX_VALUE, 0));
        tap(picker, "2");
        returnTo(order, picker);
        // Two General Admission tickets total $53.00 in cash and $55.50 by card, so the card path
        // costs 2.50 more here.
        waitForText(order, "Pay With Card ($55.50)");
        waitForText(order, "Pay With Cash ($53.00)");

        // Several prices: the price list of that item, then a picker per price.
        tap(order, "VIP");
        Activity prices = startNext(order);
        shown = AppHost.screenText(prices);
        assertTrue(shown, shown.contains("Adult") && shown.contains("Student") && !shown.contains("General"));
        // The row views are captured before picking so that the same objects can be compared
        // afterwards.
        List<View> priceRows = shownRows(prices.findViewById(R.id.listView));
        tap(prices, "Student");
        picker = startNext(prices);
        tap(picker, "1");
        returnTo(prices, picker);
        // The price rows redraw with the new count in the views they already had.
        assertEquals(priceRows, shownRows(prices.findViewById(R.id.listView)));
        prices.findViewById(R.id.headerBack).performClick();
        returnTo(order, prices);
        // Adding a Student VIP ticket raises the card total from $55.50 to $103.85 and the cash
        // total from $53.00 to $99.50.
        waitForText(order, "Pay With Card ($103.85)");
        waitForText(order, "Pay With Cash ($99.50)");

        // Two charities: the picker first, then the amount.
        tap(order, "Multiple charities available");
        // With two charities, the charity picker's result leads straight into the amount screen
        // for the chosen charity.
        Activity charities = startNext(order);
        tap(charities, "Music in Schools");
        returnTo(order, charities);
        Activity amount = startNext(order);
        assertEquals(CharityInputActivity.class, amount.getClass());
        assertTrue(AppHost.screenText(amount).contains("Music in Schools"));
        ((EditText) amount.findViewById(R.id.donation_input)).setText("5");
        amount.findViewById(R.id.charity_ok).performClick();
        returnTo(order, amount);
        // The $5 donation adds 5 to each total: 103.85 becomes 108.85, and 99.50 becomes 104.50.
        waitForText(order, "Pay With Card ($108.85)");
        waitForText(order, "Pay With Cash ($104.50)");

        // The info button of the card row opens the card summary.
        ListView buttons = order.findViewById(R.id.subtotal_container);
        // Row 2 of the subtotal list is the card payment row.
        View cardRow = buttons.getAdapter().getView(2, null, buttons);
        cardRow.findViewById(R.id.show_summary_button).performClick();
        Activity summary = startNext(order);
        shown = AppHost.screenText(summary);
        assertTrue(shown, shown.contains("Order Summary (Credit)") && shown.contains("2 x General Admission")
                && shown.contains("Music in Schools") && shown.contains("Service fee (card)\n$7.35"));
    }

    /** The row views the lists show once they have laid out. */
    private static List<View> shownRows(ListView... lists) {
        // Idling runs pending layout passes, so the children are the laid-out rows. Children are
        // taken in list order and then in position order, so equal lists mean the very same views
        // in the same places.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (ListView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void orderRowsReuseTheirOwnViewsWhenTheListsRedraw() {
        // Standing Room, the seating row and the charity row; the payment rows below them. A
        // taller screen lays out all seven.
        CreateSaleOrderActivity order = openOrder("102", "211", "2111", true);
        ListView items = order.findViewById(R.id.listView);
        ListView totals = order.findViewById(R.id.subtotal_container);
        List<View> shown = shownRows(items, totals);
        // Three item rows and four payment rows, as in the comment above.
        assertEquals(7, shown.size());
        chooseCount(order, "Standing Room", "2");
        waitForText(order, "Pay With Cash ($30.00)");
        // After the count change, every list position is still drawn by the same view object, and
        // the first item row now shows 2.
        assertEquals(shown, shownRows(items, totals));
        assertTrue(textOf(items.getChildAt(0)).contains("2"));
    }

    @Test
    public void thePriceListWithoutAnOrderCloses() {
        select("101", "111", "1111");
        // With no current order, the price list finishes as soon as it starts.
        Activity prices = start(SaleItemPriceListActivity.class,
                SaleItemPriceListActivity.getIntent(RuntimeEnvironment.getApplication(), "101", 1));
        assertTrue(prices.isFinishing());
    }

    @Test
    public void oneCharityOpensTheAmountScreenDirectly() {
        // This event has a single charity, so tapping it skips the charity picker.
        CreateSaleOrderActivity order = openOrder("102", "211", "2111", true);
        tap(order, "Young Actors Trust");
        Activity amount = startNext(order);
        assertEquals(CharityInputActivity.class, amount.getClass());
        assertTrue(AppHost.screenText(amount).contains("Young Actors Trust"));
        // A lone decimal point is no amount, and OK takes it without a crash.
        ((EditText) amount.findViewById(R.id.donation_input)).setText(".");
        amount.findViewById(R.id.charity_ok).performClick();
    }
}
