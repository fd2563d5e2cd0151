/*
 * Drives CheckoutActivity for three cases: a cash order with a promo code, a card checkout opened
 * before any card total exists, and a cancelled checkout. confirm waits for a dialog fragment by
 * tag, returns its message and presses OK; CardTest uses it too. The cash test first fixes the
 * totals and change, then validates the buyer fields, submits, and finally checks the saved order
 * through the check-in search and ticket-status APIs against the same server. Each test reads the
 * current order from TSASaleOrderStore, which the order and checkout screens share.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.kr4.ticketsauce.activities.saleorder.CheckoutActivity;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAOrderSearchResult;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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

/** Checkout: promo codes, required fields, cash and change, submit, cancel. */
public class CheckoutTest extends AppTest {

    /** Waits for the dialog fragment with the tag, answers its message and presses its OK button. */
    static String confirm(Activity activity, String tag) {
        // A one-element array lets the lambda hand the found dialog out, because a lambda cannot
        // assign a local variable.
        Dialog[] dialog = new Dialog[1];
        waitFor(() -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            // All three checks are needed in order: the fragment must exist, its dialog must be
            // created, and that dialog must be showing. The assignment in the middle captures the
            // dialog for the lines below.
            return f != null && (dialog[0] = f.getDialog()) != null && dialog[0].isShowing();
        });
        String message = ((TextView) dialog[0].findViewById(R.id.dialogMessage)).getText().toString();
        // charity_ok is the OK button's id in each of these dialogs, whatever its tag.
        dialog[0].findViewById(R.id.charity_ok).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog or
        // showing the next one, before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An order of two general admission tickets whose Pay With Cash button was tapped. */
    private static Activity cashOrder() {
        Activity order = openOrder("101", "111", "1111", true);
        chooseCount(order, "General Admission", "2");
        // Two General Admission tickets make a cash total of $53.00; waiting for that label
        // ensures the total exists before the tap.
        waitForText(order, "Pay With Cash ($53.00)");
        tap(order, "Pay With Cash");
        return order;
    }

    @Test
    public void cashOrderWithPromoIsSubmittedAndFoundBySearch() {
        Activity checkout = startNext(cashOrder());
        TSASaleOrder order = TSASaleOrderStore.getInstance().getCurrentOrder();
        TextView cash = checkout.findViewById(R.id.cashTenderedText);
        TextView change = checkout.findViewById(R.id.changeDue);
        // Cash tendered starts at 55.00, and change is 55.00 − 53.00 = $2.00.
        assertEquals("55.00", cash.getText().toString());
        assertEquals("$2.00", change.getText().toString());

        type(checkout, R.id.promoCodeText, "BOGUS");
        checkout.findViewById(R.id.promoCodeButton).performClick();
        waitFor(() -> "Invalid promo code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(order.getPromoCode());
        // A rejected code raises a toast, sets no promo on the order and clears the field.
        assertEquals("", ((TextView) checkout.findViewById(R.id.promoCodeText)).getText().toString());

        type(checkout, R.id.promoCodeText, "SAVE10");
        checkout.findViewById(R.id.promoCodeButton).performClick();
        // A valid code must reach both totals; the test waits until each reports hasPromo.
        waitFor(() -> order.getCashTotal().hasPromo() && order.getCreditTotal().hasPromo());
        assertEquals("50.35", order.getCreditTotal().getTotal().toString());
        // The card total becomes 50.35, while change of $7.00 from 55.00 puts the cash total at
        // 48.00.
        assertEquals("$7.00", change.getText().toString());

        // Exact cash for the cash total passes though the card total is higher.
        cash.setText("48");
        checkout.findViewById(R.id.submitOrderLine).performClick();
        // Validation stops at the first missing field, so first name is reported before the other
        // fields are looked at.
        assertEquals("Please enter first name", confirm(checkout, "ErrorDialogFragment"));
        type(checkout, R.id.firstNameText, "Ada");
        type(checkout, R.id.lastNameText, "Byron");
        type(checkout, R.id.emailAddressText, "ada@");
        checkout.findViewById(R.id.submitOrderLine).performClick();
        // "ada@" has no domain part and is rejected.
        assertEquals("Please enter a valid email address", confirm(checkout, "ErrorDialogFragment"));
        type(checkout, R.id.emailAddressText, "ada.byron@example.com");
        checkout.findViewById(R.id.submitOrderLine).performClick();
        // Change is recalculated from the exact 48 tendered to $0.00 once submit passes
        // validation.
        assertEquals("$0.00", change.getText().toString());
        // A cash order's confirmation does not mention charging a card, unlike the card flow in
        // CardTest.
        assertEquals("Do you wish to submit this order?", confirm(checkout, "LogoutDialogFragment"));
        assertEquals("Your order has been completed successfully!", confirm(checkout, "OrderCompleteFragment"));
        assertTrue(checkout.isFinishing());
        // Completing the order finishes checkout and clears the current order from the store.
        assertNull(TSASaleOrderStore.getInstance().getCurrentOrder());

        // Searches the server for "Byron" on the same event, activity and instance the order was
        // sold for, confirming the submitted order was stored with its promo code and both
        // tickets.
        TSAOrderSearchResult found = AppTest.<TSAApiResponse<TSAOrderSearchResult>>await(cb -> TSACheckinAPI.getInstance()
                .getOrderSearchAPI().searchForOrderBySearchString("101", "111", "1111", "Byron", cb)).getData();
        List<TSAOrder> orders = found.getOrders();
        assertEquals(1, orders.size());
        assertEquals("Ada Byron", orders.get(0).getFullName());
        assertEquals("SAVE10", orders.get(0).getPromoCode());
        assertEquals(2, orders.get(0).getTickets().size());
        // Its tickets redeem as a scan does.
        String ticketId = orders.get(0).getTickets().get(0).getTicketID();
        // Sets the first ticket redeemed through the same call a scan uses; a null error means the
        // server accepted it.
        assertNull(SearchTest.ask(api -> api.setTicketStatus("SearchTest", new TSAQrCodeScan(ticketId),
                TSAEventStore.getInstance().getSelectedInstance(), true)).error);
        assertTrue(ScanTest.serverTicket("101", ticketId).isRedeemed());
    }

    @Test
    public void aCardCheckoutOpenedBeforeTheTotalIsCalculatedGetsIt() {
        openOrder("101", "111", "1111", true);
        // Only the order screen has run, so no credit total has been calculated yet.
        assertNull(TSASaleOrderStore.getInstance().getCurrentOrder().getCreditTotal());
        // Checkout is started directly for event 101; it must compute the missing total itself,
        // show Pay With Card and stay open.
        Activity checkout = start(CheckoutActivity.class, CheckoutActivity.getIntent(RuntimeEnvironment.getApplication(), "101"));
        waitForText(checkout, "Pay With Card");
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void cancelReturnsToTheOrderWithoutPayment() {
        Activity order = cashOrder();
        Activity checkout = startNext(order);
        checkout.findViewById(R.id.headerBack).performClick();
        // The back button asks before cancelling, and pressing OK sets RESULT_ORDER_CANCELLED.
        assertEquals("Are you sure you want to cancel checkout?", confirm(checkout, "CancelCheckoutDialogFragment"));
        assertEquals(CheckoutActivity.RESULT_ORDER_CANCELLED, shadowOf(checkout).getResultCode());
        // Cancelling clears the amount tendered but keeps the current order, so the order screen
        // can carry on.
        assertNull(TSASaleOrderStore.getInstance().getCurrentOrder().getAmountTendered());
        returnTo(order, checkout);
        assertFalse(order.isFinishing());
    }
}
