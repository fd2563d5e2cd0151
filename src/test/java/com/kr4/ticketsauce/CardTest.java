/*
 * Drives the card payment screen under Robolectric. Each test opens a sale order with the
 * SaleOrderTest helpers, picks one ticket, taps Pay With Card and reaches CaptureCardInfoActivity
 * through cardScreen. The card is then typed with enter, or swiped with cardSwiped. The tests wait
 * for the screen to finish and check three things: its result intent, the toast it showed, and the
 * card info stored on the current order in TSASaleOrderStore. That store holds the order shared by
 * the order, card and checkout screens. Event 102 gets an in-app payment descriptor and goes on to
 * checkout; event 101 sends the card to Stripe, which fails here.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.widget.EditText;

import com.kr4.ticketsauce.activities.saleorder.CaptureCardInfoActivity;
import com.kr4.ticketsauce.model.saleorder.TSACreditCardInfo;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.store.TSASaleOrderStore;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

import static com.kr4.ticketsauce.CheckoutTest.confirm;
import static com.kr4.ticketsauce.SaleOrderTest.chooseCount;
import static com.kr4.ticketsauce.SaleOrderTest.openOrder;
import static com.kr4.ticketsauce.SaleOrderTest.returnTo;
import static com.kr4.ticketsauce.SaleOrderTest.tap;
import static com.kr4.ticketsauce.SaleOrderTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card capture and tokenization through the event's gateway, then checkout with the card. */
public class CardTest extends AppTest {

    /** Opens the card screen from an order of one ticket of the type. */
    private static Activity cardScreen(Activity order, String item, String cardTotal) {
        // Picks one ticket, then waits until the button label carries the card total, for example
        // "$17.00" for one Standing Room ticket, so the tap only happens once the total has been
        // calculated.
        chooseCount(order, item, "1");
        waitForText(order, "Pay With Card (" + cardTotal + ")");
        tap(order, "Pay With Card");
        // The activity started by the order screen must be the card capture screen; anything else
        // fails here before the card fields are looked up.
        Activity card = startNext(order);
        assertEquals(CaptureCardInfoActivity.class, card.getClass());
        return card;
    }

    /**
     * Only the number varies between calls: the expiry is always 12/2030 and the CVC 123. Clicking
     * dialogOK submits what the widget holds.
     */
    private static void enter(Activity card, String number) {
        CardInputWidget widget = card.findViewById(R.id.card_input_widget);
        widget.setCardNumber(number);
        widget.setExpiryDate(12, 2030);
        widget.setCvcCode("123");
        card.findViewById(R.id.dialogOK).performClick();
    }

    @Test
    public void authnetCardIsTokenizedAndPaysTheOrder() {
        Activity order = openOrder("102", "211", "2111", true);
        Activity card = cardScreen(order, "Standing Room", "$17.00");
        // Pressing OK on an empty widget must raise the INVALID_CARD_DATA toast and leave the
        // screen open rather than finishing it.
        card.findViewById(R.id.dialogOK).performClick();
        assertEquals(card.getString(R.string.INVALID_CARD_DATA), ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());

        enter(card, "4111111111111111");
        // Tokenization finishes the screen later, so the test waits for isFinishing before it
        // reads the result intent, which must carry VALID true.
        waitFor(card::isFinishing);
        assertTrue(shadowOf(card).getResultIntent().getBooleanExtra("VALID", false));
        TSACreditCardInfo info = TSASaleOrderStore.getInstance().getCurrentOrder().getCreditCardInfo();
        // The descriptor returned for this event's gateway is stored on the order's credit card
        // info, where checkout later reads it.
        assertEquals("COMMON.ACCEPT.INAPP.PAYMENT", info.getAuthNetDataDescriptor());
        // Hands the card screen's result back to the order screen, which then starts checkout as
        // its next activity.
        returnTo(order, card);

        Activity checkout = startNext(order);
        String shown = AppHost.screenText(checkout);
        // Checkout shows the card masked to its last four digits with its expiry, so "**** 1111"
        // and "12/2030" come from the number and date typed in enter.
        assertTrue(shown, shown.contains("Pay With Card") && shown.contains("**** 1111") && shown.contains("12/2030"));
        ((EditText) checkout.findViewById(R.id.emailAddressText)).setText("card.buyer@example.com");
        checkout.findViewById(R.id.submitOrderLine).performClick();
        // A card order gets two dialogs in turn: the confirmation that mentions charging the card,
        // then the completion notice.
        assertEquals("Do you wish to submit this order and charge the credit card?", confirm(checkout, "LogoutDialogFragment"));
        assertEquals("Your order has been completed successfully!", confirm(checkout, "OrderCompleteFragment"));
    }

    @Test
    public void aSwipedCardFillsTheWidgetAndIsTokenized() {
        Activity order = openOrder("102", "211", "2111", true);
        CaptureCardInfoActivity card = (CaptureCardInfoActivity) cardScreen(order, "Standing Room", "$17.00");
        // This swiped number differs from the accepted one only in its last digit, which breaks
        // the Luhn check digit, so the screen shows an error dialog and stays open.
        card.cardSwiped(new TSACreditCardInfo(Card.create("4111111111111112", 12, 2030, null)));
        assertTrue(confirm(card, "ErrorDialogFragment").startsWith("The swiped card information did not pass"));
        assertFalse(card.isFinishing());

        card.cardSwiped(new TSACreditCardInfo(Card.create("4111111111111111", 12, 2030, null)));
        // A valid swipe fills the widget. The swiped card has no CVC (null), and the widget then
        // reads "000" in its place.
        Card filled = ((CardInputWidget) card.findViewById(R.id.card_input_widget)).getCard();
        assertEquals("4111111111111111 12/2030 000",
                filled.getNumber() + " " + filled.getExpMonth() + "/" + filled.getExpYear() + " " + filled.getCVC());
        // No OK press is made here: a valid swipe alone is enough for the screen to tokenize and
        // finish with VALID true.
        waitFor(card::isFinishing);
        assertTrue(shadowOf(card).getResultIntent().getBooleanExtra("VALID", false));
    }

    /**
     * Stripe's service is not reachable from here: the card is attached to the order and sent to
     * the real Stripe SDK for a token, whose failure the screen reports without a valid result.
     */
    @Test
    public void stripeCardIsSentToStripeAndItsFailureReported() {
        Activity order = openOrder("101", "111", "1111", true);
        Activity card = cardScreen(order, "General Admission", "$27.75");
        enter(card, "4242424242424242");
        TSASaleOrder saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();
        // The number is attached to the current order as soon as OK is pressed, before the token
        // request has any answer.
        assertEquals("4242424242424242", saleOrder.getCreditCardInfo().getCardNumber());
        waitFor(card::isFinishing);
        assertEquals("Unable to generate Stripe token. Please contact support.", ShadowToast.getTextOfLatestToast());
        // On token failure the screen finishes with a toast but sets no result intent, so the
        // order screen receives no VALID flag.
        assertEquals(null, shadowOf(card).getResultIntent());
    }
}
