/*
 * Runs the checkout screen for the current sale order of the selected event, reading both from
 * their stores. It asks TSASaleOrderAPI for the card total and, for a cash order, then for the
 * cash total, and fills the form, order summary and promo field from the answer. The customer's
 * name, email, promo code and cash tendered are copied into the shared TSASaleOrder, which is
 * validated and then submitted after a confirmation dialog. API answers reach onLoaderSuccess and
 * onLoaderFailure only while the activity is registered, between onResume and onPause. When the
 * event enables a registration timer, a Timer shows an expiry dialog, and finish and onDestroy
 * cancel that timer.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.TSANetworkActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSASaleOrderAPI;
import com.kr4.ticketsauce.fragments.TSADialogFragment;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.saleorder.TSACreditCardInfo;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrderTotalWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckoutActivity extends TSANetworkActivity {
    private static final int REQUEST_CODE_CARD_DATA = 9001;
    private static final String TAG = "CheckoutActivity";

    public static final int REQUEST_CHECKOUT = 10000;

    /**
     * Result codes handed back through finishWithResult, which also returns the launching intent
     * as the result data.
     */
    public static final int RESULT_ORDER_CANCELLED = 10001;
    public static final int RESULT_ORDER_CANCELLED_WITH_PAYMENT_INTENT = 10002;
    public static final int RESULT_ORDER_EXPIRED = 10003;

    private TSAEvent event;
    private TSASaleOrder saleOrder;

    private View loadingView;
    private TextView loadingLabel;
    private View checkoutView;
    private View payWithCash;
    private View payWithCard;
    private EditText promoText;
    private Button promoButton;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailAddressText;
    private EditText cashTenderedText;
    private TextView changeDue;
    private View cardInfo;
    private ImageView cardTypeImage;
    private TextView cardNumberLabel;
    private TextView cardExpirationLabel;
    private View submitOrderLine;
    private TextView readerAttached;
    private OrderSummaryAdapter orderSummaryAdapter;
    private RecyclerView summaryRecyclerView;

    /**
     * Package-private flag read by getCardData and setupReaderStatus; the reader card-data path
     * runs only when it is true.
     */
    boolean readerConnected;
    private boolean readerError;
    private boolean swiping;

    // NULL if not using an expiration timer for this order.
    private Timer modernismExpirationTimer;

    /**
     * Builds the launch intent with the event id stored under the inherited EVENT_ID key. onCreate
     * takes the event and the order from TSAEventStore and TSASaleOrderStore rather than from this
     * extra.
     */
    public static Intent getIntent(Context context, String eventId) {
        Intent i = new Intent(context, CheckoutActivity.class);
        i.putExtra(EVENT_ID, eventId);
        return i;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getExtras().getString(EVENT_ID);
        // The screen needs a selected event, a current order belonging to that same event, and a
        // signed-in user. If any is missing it finishes before setContentView, so no view field is
        // ever assigned for that instance.
        event = TSAEventStore.getInstance().getSelectedEvent();
        saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();
        if (event == null || saleOrder == null || !event.getId().equals(saleOrder.getEventId()) ||
            !TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_checkout);

        headerView = findViewById(R.id.headerView);
        headerView.setHeaderClickListener(this);

        loadingView = findViewById(R.id.loadingView);
        loadingLabel = findViewById(R.id.loadingLabel);
        checkoutView = findViewById(R.id.checkoutView);
        payWithCash = findViewById(R.id.payWithCash);
        payWithCard = findViewById(R.id.payWithCard);
        promoText = findViewById(R.id.promoCodeText);
        promoButton = findViewById(R.id.promoCodeButton);
        firstNameText = findViewById(R.id.firstNameText);
        lastNameText = findViewById(R.id.lastNameText);
        emailAddressText = findViewById(R.id.emailAddressText);
        cashTenderedText = findViewById(R.id.cashTenderedText);
        cardInfo = findViewById(R.id.cardInfo);
        cardTypeImage = findViewById(R.id.cardTypeImage);
        cardNumberLabel = findViewById(R.id.cardNumberLabel);
        cardExpirationLabel = findViewById(R.id.cardExpirationLabel);
        submitOrderLine = findViewById(R.id.submitOrderLine);
        changeDue = findViewById(R.id.changeDue);
        readerAttached = findViewById(R.id.readerAttached);
        summaryRecyclerView = findViewById(R.id.order_summary_rv);

        promoText.setImeActionLabel("Apply", KeyEvent.KEYCODE_ENTER);

        // Listeners are attached before the cash field is prefilled below. Setting text in code
        // fires neither the key listener nor the focus listener.
        setupInput();
        setUpModernismExpirationTimer();

        // A card order, or a cash order whose cash total is not known yet, gets no prefilled
        // amount and keeps the field empty.
        if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CASH && saleOrder.getCashTotal() != null) {
            // Round up to the nearest dollar amount that is a multiple of 5.
            int autoAmount = ((saleOrder.getCashTotal().getTotal().setScale(0, BigDecimal.ROUND_UP).intValue() + 4) / 5) * 5;
            cashTenderedText.setText(String.valueOf(autoAmount));
        }

        // processCashTendered then turns the prefilled text into a two-decimal amount, so "15"
        // becomes "15.00", and sets the change due.
        setupOrderSummary();
        processCashTendered();
    }

    protected void onResume() {
        super.onResume();

        // If we returned and are not authenticated, something went horribly wrong. Just abort.
        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        }

        // The id returned on registering is compared with the two request ids. A match restores
        // that request's loading message and waits for its callback instead of sending a second
        // request.
        String reqId = TSASaleOrderAPI.getInstance().registerListener(this);
        if (reqId != null && reqId.equals(TSASaleOrderAPI.REQUEST_ID_CALCULATE_TOTAL)) {
            showLoadingView("Calculating order total...");
        } else if (reqId != null && reqId.equals(TSASaleOrderAPI.REQUEST_ID_SUBMIT_SALE_ORDER)) {
            showLoadingView("Submitting order...");
        } else if (saleOrder.getCreditTotal() == null) {
            doCalculateTotal();
        } else {
            setupView();
        }
    }

    protected void onPause() {
        super.onPause();

        // Unregistering means answers that arrive while paused are not delivered here. onResume
        // picks them up again through the id check.
        TSASaleOrderAPI.getInstance().unregisterListener(this);
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }

    /**
     * Flattens the total for the chosen payment type into one list for OrderSummaryAdapter. A
     * labelled Separator heads tickets and donations, an unlabelled one heads the line items, and
     * one more closes the list. Empty groups are left out, so 2 tickets, no donations and 1 line
     * item give [Tickets, t1, t2, separator, item, separator].
     */
    private void setupOrderSummary() {
        List<Object> items = new ArrayList<>();

        TSASaleOrderTotalWrapper wrapper;
        if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CARD) {
            wrapper = saleOrder.getCreditTotal();
        } else {
            wrapper = saleOrder.getCashTotal();
        }
        // An order opened before its total is calculated has nothing to list yet; onResume asks
        // for the total and its answer builds the summary.
        if (wrapper == null) {
            return;
        }

        if (wrapper.getTickets().size() > 0) {
            items.add(new Separator("Tickets"));
            items.addAll(wrapper.getTickets());
        }
        if (wrapper.getCharities().size() > 0) {
            items.add(new Separator("Donations"));
            items.addAll(wrapper.getCharities());
        }
        if (wrapper.getLineItems().size() > 0) {
            items.add(new Separator());
            items.addAll(wrapper.getLineItems());
        }
        items.add(new Separator());
        orderSummaryAdapter = new OrderSummaryAdapter(items);
        summaryRecyclerView.setAdapter(orderSummaryAdapter);
    }

    private void setupInput() {
        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPromoCode();
            }
        });

        // Both key listeners return false, so Enter still reaches the field's default handling
        // after the code is applied.
        promoText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                            applyPromoCode();
                            break;
                    }
                }
                return false;
            }
        });

        submitOrderLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });

        // The cash amount is recomputed when the field loses focus or on Enter, so the change due
        // follows what was typed.
        cashTenderedText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    processCashTendered();
                }
            }
        });

        cashTenderedText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                            processCashTendered();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows only the panel for the order's payment type. For a card order it shows the card prompt
     * until card info is present, then the card summary. It also reconciles the promo field with
     * the calculated total.
     */
    private void setupView() {
        hideLoadingView();
        TSASaleOrderTotalWrapper wrapper = null;

        if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CARD) {
            headerView.setTitle("Pay With Card");
            payWithCash.setVisibility(View.GONE);
            if (saleOrder.getCreditCardInfo() == null) {
                payWithCard.setVisibility(View.VISIBLE);
                cardInfo.setVisibility(View.GONE);
            } else {
                TSACreditCardInfo creditCardInfo = saleOrder.getCreditCardInfo();
                payWithCard.setVisibility(View.GONE);
                cardInfo.setVisibility(View.VISIBLE);
                cardNumberLabel.setText(creditCardInfo.getRedactedCardNumber());
                cardExpirationLabel.setText(creditCardInfo.getExpMonth() + "/" + creditCardInfo.getExpYear());
                // Maps the numeric card type to a logo. A value outside 0 to 4 leaves the image as
                // it was.
                if (creditCardInfo.getCardType() == 4) {
                    cardTypeImage.setImageResource(R.drawable.cc_amex);
                } else if (creditCardInfo.getCardType() == 3) {
                    cardTypeImage.setImageResource(R.drawable.cc_discover);
                } else if (creditCardInfo.getCardType() == 2) {
                    cardTypeImage.setImageResource(R.drawable.cc_mastercard);
                } else if (creditCardInfo.getCardType() == 1) {
                    cardTypeImage.setImageResource(R.drawable.cc_visa);
                } else if (creditCardInfo.getCardType() == 0) {
                    cardTypeImage.setImageResource(R.drawable.cc_unknown);
                }
            }
        } else {
            headerView.setTitle("Pay With Cash");
            payWithCash.setVisibility(View.VISIBLE);
            payWithCard.setVisibility(View.GONE);
            cardInfo.setVisibility(View.GONE);
        }

        if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CARD) {
            wrapper = saleOrder.getCreditTotal();
        } else {
            wrapper = saleOrder.getCashTotal();
        }

        // A promo code kept on the order but missing from the calculated total is treated as
        // rejected: it is cleared from the order and the user is told with a toast.
        if (saleOrder.getPromoCode() != null && wrapper.hasPromo()) {
            this.promoText.setText(saleOrder.getPromoCode());
        } else if (saleOrder.getPromoCode() != null) {
            saleOrder.setPromoCode(null);
            promoText.setText("");
            Toast toast = Toast.makeText(this, "Invalid promo code", Toast.LENGTH_LONG);
            toast.show();
        } else {
            promoText.setText("");
        }

        setupReaderStatus();
    }

    private void setupReaderStatus() {
        if (readerConnected) {
            readerAttached.setVisibility(View.VISIBLE);
        } else {
            readerAttached.setVisibility(View.GONE);
        }
    }

    /**
     * Arms the expiry only when the event enables it and the prefill data reports a remaining time
     * of zero or more seconds. A value of 0 fires at once; 90 seconds becomes a delay of 90000 ms.
     */
    private void setUpModernismExpirationTimer() {
        if (event.registrationTimerEnabled() && saleOrder.getPrefillObject() != null && saleOrder.getPrefillObject().getRemainingTimeInSeconds() >= 0) {
            long remaining = saleOrder.getPrefillObject().getRemainingTimeInSeconds();
            Log.i(TAG, "Got an expiration timer of " + remaining + " seconds");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    showExpirationDialog();
                }
            };
            // Cancelling an earlier timer first keeps at most one expiry pending for this
            // activity.
            if (modernismExpirationTimer != null) {
                modernismExpirationTimer.cancel();
            }

            modernismExpirationTimer = new Timer();
            modernismExpirationTimer.schedule(timerTask, (remaining * 1000));
        }
    }

    /**
     * Copies the form into the order before validating, since validate works on the order and not
     * on the views. It returns null when the order is acceptable, otherwise a message shown in an
     * error dialog.
     */
    private void validateAndSubmit() {
        saleOrder.setCustomerFirstName(firstNameText.getText().toString());
        saleOrder.setCustomerLastName(lastNameText.getText().toString());
        saleOrder.setCustomerEmailAddress(emailAddressText.getText().toString());

        // Cash typed without leaving the field or pressing Enter is still parsed here, so
        // validation sees the current amount.
        if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CASH) {
            processCashTendered();
        }

        String validationError = saleOrder.validate();
        if (validationError == null) {
            String message = "Do you wish to submit this order?";
            if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CARD) {
                message = "Do you wish to submit this order and charge the credit card?";
            }

            new TSADialogFragment("Submit Order?", message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            submitOrder();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing.
                        }
                    })
                    .show(getSupportFragmentManager(), "LogoutDialogFragment");
        } else {
            new TSADialogFragment("Error", validationError, null, null)
                    .show(getSupportFragmentManager(), "ErrorDialogFragment");
        }
    }

    /**
     * Parses the typed cash into a two-decimal amount on the order, rounding down, so "12.349"
     * becomes 12.34. Empty text counts as 0.00. Any exception, such as text that is not a number,
     * clears both the field and the amount tendered.
     */
    private void processCashTendered() {
        try {
            String txt = cashTenderedText.getText().toString();
            if (txt == null || txt.equals("")) {
                txt = "0.00";
            }
            Double.parseDouble(txt);
            BigDecimal price = new BigDecimal(txt).setScale(2, BigDecimal.ROUND_DOWN);
            saleOrder.setAmountTendered(price);
            cashTenderedText.setText(saleOrder.getAmountTendered().toString());
            BigDecimal change = saleOrder.getChangeDue();
            // A negative change, meaning less than the total was tendered, shows nothing rather
            // than a negative amount.
            if (change.doubleValue() < 0) {
                changeDue.setText("");
            } else {
                changeDue.setText(saleOrder.getCurrencySymbol() + change.toString());
            }
        } catch (Exception ex) {
            cashTenderedText.setText("");
            saleOrder.setAmountTendered(null);
        }
    }

    /**
     * The answer comes back through onLoaderSuccess or onLoaderFailure under
     * REQUEST_ID_SUBMIT_SALE_ORDER, and the loading view stays up until then.
     */
    private void submitOrder() {
        showLoadingView("Submitting order...");
        TSASaleOrderAPI.getInstance().submitSaleOrder(getContainerTag(), saleOrder);
    }

    /**
     * Blank input means no code. A total is recalculated only when the code changes: replacing or
     * removing an existing code, or adding one where none was set. Re-entering the same code, or
     * leaving a blank field with no code set, does nothing.
     */
    private void applyPromoCode() {
        hideKeyboard();
        String code = promoText.getText().toString();
        if (code.trim().equals("")) {
            code = null;
        }
        String existingCode = saleOrder.getPromoCode();
        if (existingCode != null && !existingCode.equals(code)) {
            saleOrder.setPromoCode(code);
            doCalculateTotal();
        } else if (existingCode == null && code != null && !code.trim().equals("")) {
            saleOrder.setPromoCode(code);
            doCalculateTotal();
        }
    }

    private void removePromoCode() {
        saleOrder.setPromoCode(null);
        doCalculateTotal();
    }

    private void doCalculateTotal() {
        showLoadingView("Calculating order total...");
        // The card total comes first: an order proposes it on submit. A cash order then also
        // gets its cash total.
        TSASaleOrderAPI.getInstance().calculateSaleOrderTotal(getContainerTag(), saleOrder, TSASaleOrder.PAYMENT_TYPE_CARD);
    }

    /**
     * Card data is read only when a reader is connected; otherwise the call just hides the
     * keyboard.
     */
    public void getCardData() {
        hideKeyboard();
        if (readerConnected) {
            getCardDataFromUnimag();
        }
    }

    private void getCardDataFromUnimag() {
    }

    /**
     * The OK button ends the screen with RESULT_ORDER_EXPIRED, handing the launching intent back
     * as the result.
     */
    private void showExpirationDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Order has expired")
                .setMessage("The allowed time to complete this transaction has expired. You will be returned to the Dashboard.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                    public void onClick(DialogInterface dialog, int which) {
                       finishWithResult(RESULT_ORDER_EXPIRED);
                    }
                });
        // A TimerTask runs on the Timer's own background thread, so the dialog is built and shown
        // on the UI thread, and only while this screen is still open; the timer thread is left
        // free to end.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The loading view and the checkout form are shown alternately, so the form cannot be used
     * while a request is running.
     */
    private void showLoadingView(String message) {
        loadingView.setVisibility(View.VISIBLE);
        loadingLabel.setText(message);
        checkoutView.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
        checkoutView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderSuccess(String requestId, Object response) {
        // The first total answer is always for the card, because doCalculateTotal requests that
        // type. A cash order whose answer is not a cash total asks again for the cash total and
        // returns, keeping the loading view up. Only the second answer rebuilds the screen.
        if (requestId.equals(TSASaleOrderAPI.REQUEST_ID_CALCULATE_TOTAL)) {
            if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CASH && !((TSASaleOrderTotalWrapper) response).getIsCash()) {
                TSASaleOrderAPI.getInstance().calculateSaleOrderTotal(getContainerTag(), saleOrder, TSASaleOrder.PAYMENT_TYPE_CASH);
                return;
            }
            setupView();
            // As in onCreate: the summary and the change due follow the new totals.
            setupOrderSummary();
            processCashTendered();
        } else if (requestId.equals(TSASaleOrderAPI.REQUEST_ID_SUBMIT_SALE_ORDER)) {
            String message = "Your order has been completed successfully!";
            // Change is mentioned only when it is at least one cent, so an exact cash payment
            // shows the plain message.
            if (saleOrder.getPaymentType() == TSASaleOrder.PAYMENT_TYPE_CASH && saleOrder.getChangeDue() != null &&
                    saleOrder.getChangeDue().doubleValue() >= 0.01) {
                message = "Your order has been completed successfully!\r\n Change Due: " + saleOrder.getCurrencySymbol() + saleOrder.getChangeDue().toString();
            }
            new TSADialogFragment("Order Complete!", message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the current order in the store means the completed order is
                            // not picked up again by this screen's onCreate check.
                            TSASaleOrderStore.getInstance().setCurrentOrder(null);
                            finish();
                        }
                    },
                    null)
                    .show(getSupportFragmentManager(), "OrderCompleteFragment");
        }
    }

    @Override
    public void onLoaderFailure(String requestId, String error) {
        onLoaderFailure(requestId, error, null);
    }

    @Override
    public void onLoaderFailure(String requestId, String error, Object extra) {
        // Both failures restore the form first. A failed total leaves nothing valid to show, so
        // its dialog's OK closes the screen. A failed submit keeps the order as entered so it can
        // be sent again.
        hideLoadingView();
        if (requestId.equals(TSASaleOrderAPI.REQUEST_ID_CALCULATE_TOTAL)) {
            new TSADialogFragment("Error", "Unable to calculate total",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }, null)
                    .show(getSupportFragmentManager(), "ErrorDialogFragment");
        } else if (requestId.equals(TSASaleOrderAPI.REQUEST_ID_SUBMIT_SALE_ORDER)) {
            new TSADialogFragment("Error", "Unable to submit sale order", null, null)
                    .show(getSupportFragmentManager(), "ErrorDialogFragment");
            setupView();
        }
    }

    @Override
    public void backClicked() {
        // While a swipe is in progress, back only cancels the swipe and returns to the form.
        // Otherwise it asks before leaving.
        if (swiping) {
            hideLoadingView();
            swiping = false;
            Toast toast = Toast.makeText(this, "Swipe cancelled", Toast.LENGTH_LONG);
            toast.show();
        } else {
            new TSADialogFragment("Cancel Checkout?", "Are you sure you want to cancel checkout?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clear out our payment info so the user needs to re-enter it.
                            saleOrder.setCreditCardInfo(null);
                            saleOrder.setAmountTendered(null);
                            finishWithResult(RESULT_ORDER_CANCELLED);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing;
                        }
                    })
                    .show(getSupportFragmentManager(), "CancelCheckoutDialogFragment");
        }
    }

    private void finishWithResult(int result) {
        setResult(result, getIntent());
        finish();
    }

    /**
     * Every path that closes this screen, including expiry, cancel and order completion, goes
     * through finish, so the pending expiry is cancelled here.
     */
    @Override
    public void finish() {
        super.finish();
        if (modernismExpirationTimer != null) {
            modernismExpirationTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without finish (a rotation, say): the task must not show its dialog for this
        // gone screen; a new one starts its own timer in onCreate.
        if (modernismExpirationTimer != null) {
            modernismExpirationTimer.cancel();
        }
    }
}
