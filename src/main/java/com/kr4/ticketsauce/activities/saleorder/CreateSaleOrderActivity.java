/*
 * Builds and edits a sale order for the event selected in the event store, then hands it to the
 * card or cash checkout screens. onCreate reads the event, activity and instance from the store.
 * onResume takes the current order from the sale order store and registers with the sale order
 * API; it then waits on a pending request, creates a new order, or lists the order's items. Taps
 * on rows start picker screens whose answers return through onActivityResult, which changes the
 * order and asks the API for new totals; API answers arrive in onLoaderSuccess, which rebuilds the
 * rows. For Modernism events an activity/instance picker and an expiration Timer are added, and
 * the timer is cancelled before checkout and on finish or destroy.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.NumberPickerActivity;
import com.kr4.ticketsauce.activities.TSANetworkActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSASaleOrderAPI;
import com.kr4.ticketsauce.listrows.CharityItemListRow;
import com.kr4.ticketsauce.listrows.GraytextListRow;
import com.kr4.ticketsauce.listrows.SaleItemListRow;
import com.kr4.ticketsauce.listrows.SaleOrderButtonListRow;
import com.kr4.ticketsauce.listrows.SeatItemListRow;
import com.kr4.ticketsauce.listrows.SeparatorListRow;
import com.kr4.ticketsauce.listrows.TotalListRow;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.saleorder.SeatingChartBundle;
import com.kr4.ticketsauce.model.saleorder.TSACharity;
import com.kr4.ticketsauce.model.saleorder.TSASaleItem;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrderTotalWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleItemPrice;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives taps from both the item list and the subtotal list, and receives info-button taps from
 * SaleOrderButtonListRow through didRequestOrderSummary.
 */
public class CreateSaleOrderActivity extends TSANetworkActivity implements AdapterView.OnItemClickListener, SaleOrderButtonListRow.InfoButtonCallback {

    /**
     * Serves as the log tag, as the tag passed with every sale order API request, and as the value
     * of getContainerTag.
     */
    private static final String TAG = "CreateSaleOrderActivity";
    private ListView listView;
    private ListRowAdapter listAdapter;
    private ListView subtotalContainer;
    private ListRowAdapter subtotalContainerListAdapter;
    private View loadingOverlay;
    private TextView loadingText;
    /**
     * Read from the event store once in onCreate; the Modernism picker changes only the header
     * text and the order, not these three fields.
     */
    private TSAEvent event;
    private TSAEventActivity activity;
    private TSAEventActivityInstance instance;
    /**
     * The same object the sale order store holds; re-read on each onResume and replaced when a
     * create request succeeds.
     */
    private TSASaleOrder saleOrder;
    /**
     * Set by showCharityInput and read when the charity amount comes back, so the amount is
     * recorded against the charity last shown.
     */
    private TSACharity selectedCharity;
    private TSAEventStore eventStore = TSAEventStore.getInstance();
    private View mainView;

    // Activity picker elements
    private LinearLayout activityPickerContainer;
    private Button changeInstanceButton;
    private TextView selectedActivityNameTextView;
    /**
     * Ids picked in the activity picker, kept until the refreshed items arrive in onLoaderSuccess,
     * where they tag the new items and update the header.
     */
    private String modernismSelectedActivity;
    private String modernismSelectedInstance;

    // Modernism flag
    private Boolean isModernism = false;

    /**
     * onCreate takes the event from the event store, not from this extra.
     */
    public static Intent getIntent(Context context, String eventID) {
        Intent intent = new Intent(context, CreateSaleOrderActivity.class);
        intent.putExtra(EVENT_ID, eventID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        event = eventStore.getSelectedEvent();
        activity = eventStore.getSelectedActivity();
        instance = eventStore.getSelectedInstance();
        // Computed before the null check below so that a missing event gives false rather than a
        // NullPointerException.
        isModernism = event != null && event.isModernism();

        // A logged-out user closes the screen only when the event has a gateway; an event without
        // one stays open while unauthenticated, although onResume still closes it.
        if (event == null || (!TSAAuthenticateAPI.getInstance().isAuthenticated() && event.getGateway() != null)) {
            // no event selected or user has been logged out, close this screen
            finish();
            return;
        }

        setContentView(R.layout.activity_create_sale_order);

        headerView = findViewById(R.id.headerView);
        // The header reports clicks to this screen, which supplies the handler through its parent
        // class.
        headerView.setHeaderClickListener(this);

        loadingOverlay = findViewById(R.id.loadingOverlay);

        listView = findViewById(R.id.listView);
        listAdapter = new ListRowAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        subtotalContainer = findViewById(R.id.subtotal_container);
        subtotalContainerListAdapter = new ListRowAdapter(this);
        subtotalContainer.setAdapter(subtotalContainerListAdapter);
        subtotalContainer.setOnItemClickListener(this);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingText = findViewById(R.id.loadingText);

        mainView = findViewById(R.id.ticketListView);

        // Setup the activity picker if this is Modernism
        activityPickerContainer = findViewById(R.id.activity_picker_container);

        // In Modernism mode the activity and instance from the store must be non-null, since both
        // are dereferenced here to fill the header.
        if (isModernism) {
            changeInstanceButton = findViewById(R.id.change_instance_button);
            selectedActivityNameTextView = findViewById(R.id.currently_selected_instance);
            String activityName = activity.getName();
            String dateInfo = instance.getDateSummary();
            selectedActivityNameTextView.setText(activityName + "\n" + dateInfo);

            final Context activityContext = this;

            changeInstanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker's choice comes back in onActivityResult under
                    // REQUEST_ACTIVITY_OR_INSTANCE_CHANGE.
                    Intent pickerIntent = ActivityPickerActivity.getIntent(activityContext);
                    startActivityForResult(pickerIntent, ActivityPickerActivity.REQUEST_ACTIVITY_OR_INSTANCE_CHANGE);
                }
            });
        } else {
            activityPickerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering again in onResume means API answers are delivered
        // only while this screen is in the foreground.
        TSASaleOrderAPI.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            // user has been logged out, close this screen
            finish();
            return;
        }

        saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();

        // In the pending case the rows are not rebuilt here; that is left to the handler that
        // receives the pending answer in onLoaderSuccess.
        if (TSASaleOrderAPI.getInstance().registerListener(this) != null) {
            // a request is still pending, show a loading indicator
            showLoadingView(getString(R.string.calculating));
        } else {
            if (saleOrder == null) {
                // The created order is saved to the sale order store, so later resumes take the
                // else branch and rebuild the rows from that order.
                createNewSaleOrder();
            } else {
                // sale order exists, show our list items
                setupListRows(false);
            }
        }
    }

    /**
     * The modernism sale items are generated once per order; the picker refresh replaces them and
     * passes fromPickerRefresh as true.
     */
    private void setupListRows(Boolean fromPickerRefresh) {
        // For a non-Modernism order with two general items and some seating items, the list gets
        // two SaleItemListRows, then one combined SeatItemListRow, then any charity row.
        List<ListRow> listRows = new ArrayList<ListRow>();
            // An order with no available items shows only the gray row, with no charity row; the
            // subtotal rows are still built below.
            if (saleOrder.getAvailableItems().isEmpty()) {
                listRows.add(new GraytextListRow("No Tickets Available"));
            } else {
                if (isModernism) {
                    // setModernismExpirationTimer checks this flag, so the expiration timer can
                    // only start once this line has run.
                    saleOrder.setModernism(true);

                    // determine if instance contains Activity Instance Ticket Types to ask for.
                    if (instance.hasActivityInstanceTicketTypes()) {
                        // Items are generated only on the first build, so later rebuilds keep the
                        // counts already chosen; a picker refresh passes true because
                        // refreshModernismSaleItems has already replaced the items.
                        if (!fromPickerRefresh && saleOrder.getModernismSaleItems() == null) {
                            saleOrder.generateModernismSaleItems();
                        }
                        if (saleOrder.getModernismSaleItems() != null) {
                            for (TSASaleItem item : saleOrder.getModernismSaleItems()) {
                                listRows.add(new SaleItemListRow(item));
                            }
                        }
                    } else {
                        Log.e(TAG, "modernism event without valid AITTs.");
                        // The screen closes, but the remaining lines still run and set the rows
                        // before it goes.
                        finish();
                    }
                } else {
                    // Seated items are left out of these rows because all of them appear together
                    // in the single combined seat row added next.
                    for (TSASaleItem saleItem : saleOrder.getAllNonSeatingSaleItems()) {
                        if (!saleItem.isSeatedItem()) {
                            listRows.add(new SaleItemListRow(saleItem));
                        }
                    }
                    TSASaleItem combinedSeatItem = saleOrder.getCombinedSeatingItem();
                    if (combinedSeatItem != null) {
                        listRows.add(new SeatItemListRow(combinedSeatItem));
                    }
                }

                // With several charities one generic row leads to the charity picker; with one
                // charity the row names it, using the first entry of the list.
                if (event.hasCharities()) {
                    // show multi-charity row if necessary
                    if (event.hasMultipleCharities()) {
                        listRows.add(new CharityItemListRow());
                    } else {
                        TSACharity charity = event.getCharities().get(0);
                        if (charity != null) {
                            listRows.add(new CharityItemListRow(charity));
                        }
                    }
                }
            }
        // Replaces every row, so each rebuild reflects the order's current items and counts.
        listAdapter.setRows(listRows);

        // The subtotal and button texts are read from the order again on each rebuild, so they
        // show the totals from the most recent calculation.
        setupSubtotalContainer();
    }

    /**
     * Rows are a separator, the subtotal, then a card button and a cash button; each button
     * carries its tag, and this screen as the callback for its info button.
     */
    private void setupSubtotalContainer() {
        List<ListRow> subtotalContainerRows = new ArrayList<>();
        subtotalContainerRows.add(new SeparatorListRow());
        subtotalContainerRows.add(new TotalListRow("Subtotal:", saleOrder.getSubtotalString()));

        // Card and cash totals are separate values, filled by separate calculate-total requests
        // sent one after the other.
        String creditButtonText = saleOrder.getCreditTotalAsString();
        String cashButtonText = saleOrder.getCashTotalAsString();

        subtotalContainerRows.add(new SaleOrderButtonListRow("Pay With Card" + " (" + creditButtonText + ")", BUTTON_TAG_CARD, this));
        subtotalContainerRows.add(new SaleOrderButtonListRow("Pay With Cash" + " (" + cashButtonText + ")", BUTTON_TAG_CASH, this));

        subtotalContainerListAdapter.setRows(subtotalContainerRows);
    }

    /**
     * The overlay stays up until onLoaderSuccess or onLoaderFailure hides it. A non-Modernism
     * order is created without activity or instance ids.
     */
    private void createNewSaleOrder() {
        showLoadingView("Loading...");

        if(isModernism) {
            // The same API call, with true as its second argument, is made after the activity
            // picker returns.
            TSASaleOrderAPI.getInstance().createSaleOrder(TAG, false, event.getId(), activity.getId(), instance.getId());
        } else {
            TSASaleOrderAPI.getInstance().createSaleOrder(TAG, false, event.getId(), null, null);
        }
    }

    private void showLoadingView(String text) {
        loadingText.setText(text);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Linear search by item id over the non-seating items; it returns null when no item matches,
     * such as for an id that belongs only to a seating item.
     */
    private TSASaleItem getItemForId(String itemId) {
        for (TSASaleItem item : saleOrder.getAllNonSeatingSaleItems()) {
            if (item.getItemID().equals(itemId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Request codes for the screens this class launches itself; they must differ from each other
     * and from the other screens' request codes that are switched on in onActivityResult.
     */
    private static final int REQUEST_CODE_NUMBER_PICKER = 9201;
    private static final int REQUEST_CODE_CARD_DATA = 9202;
    private static final int REQUEST_CHARITY_AMOUNT = 9203;
    private static final int REQUEST_CODE_MULTI_TICKET = 9204;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Both list views share this listener, so the adapter view decides which adapter the
        // position refers to.
        if (adapterView == listView) {
            ListRow row = listAdapter.getRows().get(i);
            if (row instanceof SaleItemListRow) {
                TSASaleItem saleItem = ((SaleItemListRow) listAdapter.getRows().get(i)).getSaleItem();

                // show alert if sale item is sold out, otherwise continue to price list
                if (saleItem.isSoldOut()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage("This item is sold out.").setPositiveButton("Ok", null);
                    alert.show();
                } else {

                    // A single price opens a number picker bounded by the item's minimum quantity
                    // and its maximum for price index 0, and starting at the current count; for
                    // example, with a minimum of 0, a maximum of 8 and a count of 2 it opens at 2.
                    // The item id is sent as the picker tag.
                    if (saleItem.getPrices().size() == 1) {
                        TSASaleItemPrice price = saleItem.getPrices().get(0);
                        int maximumCount = saleItem.getMaxItemsForPriceIndex(0);
                        int number = price.getCount();

                        Intent intent = NumberPickerActivity.getIntent(this, saleItem.getMinimumQuantity(), maximumCount, number, saleItem.getItemID());
                        startActivityForResult(intent, REQUEST_CODE_NUMBER_PICKER);
                    } else if (saleItem.getPrices().size() > 1) {
                        int itemIndex = saleOrder.getItemIndexForItem(getItemForId(saleItem.getItemID()));
                        Intent intent = SaleItemPriceListActivity.getIntent(this, event.getId(), itemIndex);
                        startActivityForResult(intent, REQUEST_CODE_MULTI_TICKET);
                    }
                }
            } else if (row instanceof CharityItemListRow) {
                // The id chosen in the charity picker comes back under REQUEST_CHARITY and is
                // passed to showCharityInput.
                if (event.hasMultipleCharities()) {
                    Intent charityPicker = CharityPickerActivity.getIntent(this);
                    startActivityForResult(charityPicker, CharityPickerActivity.REQUEST_CHARITY);
                } else if (event.getCharities().get(0) != null) {
                    // otherwise just show the input amount dialog
                    showCharityInput(null);
                }
            } else if (row instanceof SeatItemListRow) {
                // Passes the order's current reservation token to the seating chart; on return,
                // the order's seats are cleared and rebuilt from the result.
                Intent intent = SeatingChartActivity.getIntent(this, event.getId(), saleOrder.getReservationToken());
                startActivityForResult(intent, SeatingChartActivity.REQUEST_SEATING_CHART);
            }
        } else if (adapterView == subtotalContainer) {
            ListRow row = subtotalContainerListAdapter.getRows().get(i);
            if (row instanceof SaleOrderButtonListRow) {
                SaleOrderButtonListRow buttonRow = ((SaleOrderButtonListRow) row);
                // Both payment buttons refuse an order without items before doing anything else.
                if (!saleOrder.hasItems()) {
                    Toast.makeText(this, "Please select at least one ticket", Toast.LENGTH_LONG).show();
                } else if (buttonRow.getButtonTag() == BUTTON_TAG_CARD) {
                    // The card path goes to the card capture screen first; checkout starts only
                    // when that screen returns a VALID extra.
                    getCardData();
                } else {
                    // cash payment: no Credit Card Info, only the payment Type
                    saleOrder.setCreditCardInfo(null);
                    saleOrder.setPaymentType(TSASaleOrder.PAYMENT_TYPE_CASH);

                    // Send to checkout activity
                    Intent intent = CheckoutActivity.getIntent(this, event.getId());
                    // Modernism countdown timer cancel so we don't fire the expiration dialog.
                    if (isModernism && modernismExpirationTimer != null) {
                        modernismExpirationTimer.cancel();
                    }
                    // Checkout answers with RESULT_ORDER_CANCELLED to restart the modernism timer from
                    // the prefill, or RESULT_ORDER_EXPIRED to close this screen.
                    startActivityForResult(intent, CheckoutActivity.REQUEST_CHECKOUT);
                }
            }
        }
    }

    /**
     * A null id selects the first charity of the event. An id the event does not know leaves
     * selectedCharity as it was, and the input screen then names that earlier charity.
     */
    private void showCharityInput(String charityId) {
        if (charityId == null) {
            selectedCharity = event.getCharities().get(0);
        } else {
            TSACharity charity = event.getCharityWithId(charityId);
            if (charity != null) {
                selectedCharity = charity;
            }
        }

        // The entered amount returns under REQUEST_CHARITY_AMOUNT.
        Intent intent = CharityInputActivity.getIntent(this, selectedCharity.getName());
        hideKeyboard();
        startActivityForResult(intent, REQUEST_CHARITY_AMOUNT);
    }

    /**
     * Always requests the card total first; onLoaderSuccess follows a card answer with a cash
     * request. With no order, nothing is sent.
     */
    private void calculateTotalFromAPI() {
        if (saleOrder != null) {
            TSASaleOrderAPI.getInstance().calculateSaleOrderTotal(TAG, saleOrder, TSASaleOrder.PAYMENT_TYPE_CARD);
        }
    }

    /**
     * The keyboard is hidden before the card capture screen opens.
     */
    private void getCardData() {
        hideKeyboard();
        getCardDataFromInputWidget();
    }

    private void getCardDataFromInputWidget() {
        Intent intent = CaptureCardInfoActivity.getIntent(this);
        // The result is read under REQUEST_CODE_CARD_DATA, where a VALID extra leads to checkout.
        startActivityForResult(intent, REQUEST_CODE_CARD_DATA);
    }

    // Modernism timer
    private Timer modernismExpirationTimer;
    /**
     * Schedules a single task after timeRemaining seconds; for example, 300 gives a delay of
     * 300000 ms. Nothing is scheduled unless the order carries the Modernism flag set in
     * setupListRows.
     */
    private void setModernismExpirationTimer(long timeRemaining) {
        // Set overall timer in Modernism
        if (saleOrder.getModernism()) {
            Log.i(TAG, "Got an expiration timer of " + timeRemaining + " seconds");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    showExpirationDialog();
                }
            };

            // A cancelled Timer cannot be scheduled again, so any earlier timer is cancelled and a
            // new one is made, leaving at most one pending expiration.
            if (modernismExpirationTimer != null) {
                modernismExpirationTimer.cancel();
            }
            modernismExpirationTimer = new Timer();
            // Callers pass only values of zero or more; zero runs the task at once on the timer
            // thread.
            modernismExpirationTimer.schedule(task, timeRemaining * 1000);
        }
    }

    private void showExpirationDialog() {
        // Pressing OK closes this screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Order has expired")
                .setMessage("The allowed time to complete this transaction has expired. You will be returned to the Dashboard.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        // This runs on the Timer's background thread, so the dialog is built and shown on the UI
        // thread, and only while this screen is still open; the timer thread is left free to end.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // A pending expiration task must not show its dialog after this screen has closed.
        if (modernismExpirationTimer != null) {
            modernismExpirationTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nor after it is destroyed without finish (a rotation, say).
        if (modernismExpirationTimer != null) {
            modernismExpirationTimer.cancel();
        }
    }

    @Override
    public void onLoaderSuccess(String requestId, Object response) {
        switch (requestId) {
            case TSASaleOrderAPI.REQUEST_ID_CREATE_SALE_ORDER:
                hideLoadingView();

                // The new order is given the currency symbols, the event, activity and instance
                // ids, and the event's required fields before it is stored.
                saleOrder = (TSASaleOrder) ((TSAApiResponse) response).getData();
                saleOrder.propagateCurrencySymbols();
                saleOrder.setEventId(event.getId());
                saleOrder.setActivityId(activity.getId());
                saleOrder.setInstanceId(instance.getId());
                saleOrder.setRequiredField(event.getRequiredFields());

                // Storing the order is what lets onResume reuse it instead of creating another
                // one.
                TSASaleOrderStore.getInstance().setCurrentOrder(saleOrder);

                setupListRows(false);

                break;

            case TSASaleOrderAPI.REQUEST_ID_CALCULATE_TOTAL:
                // A change such as a new ticket count runs this case twice: first the card answer,
                // which sends the cash request, and then the cash answer, which hides the overlay
                // and rebuilds the rows.
                TSASaleOrderTotalWrapper wrapper = (TSASaleOrderTotalWrapper) response;
                // Modernism overall timer setup.
                if (event.registrationTimerEnabled() && (wrapper.getPrefill() != null) && (wrapper.getPrefill().getRemainingTimeInSeconds() >= 0)) {
                    setModernismExpirationTimer(wrapper.getPrefill().getRemainingTimeInSeconds());
                }

                if (wrapper.getIsCash()) {
                    hideLoadingView();
                    setupListRows(false);
                } else {
                    // request the cash total as well
                    TSASaleOrderAPI.getInstance().calculateSaleOrderTotal(TAG, saleOrder, TSASaleOrder.PAYMENT_TYPE_CASH);
                }
                break;

            case TSASaleOrderAPI.REQUEST_ID_MODERNISM_GET_ITEMS:
                hideLoadingView();

                // Items from the temporary order are tagged with the picked ids and moved into the
                // current order; the rows are then rebuilt with true so the items are not
                // generated again.
                TSASaleOrder tempSo = (TSASaleOrder) ((TSAApiResponse) response).getData();
                tempSo.setActivityId(modernismSelectedActivity);
                tempSo.setInstanceId(modernismSelectedInstance);
                saleOrder.refreshModernismSaleItems(tempSo);

                setupListRows(true);

                // The picked activity and instance are looked up in the event store only to update
                // the header text; if either is missing, a toast is shown instead.
                TSAEventActivity updateModernismActivity = eventStore.getEventActivityById(modernismSelectedActivity);
                TSAEventActivityInstance updateModernismInstance = updateModernismActivity != null
                        ? eventStore.getEventActivityInstanceById(updateModernismActivity.getId(), modernismSelectedInstance)
                        : null;
                // Modernism activity picker update
                if (isModernism && (updateModernismActivity != null) && (updateModernismInstance != null)) {
                    String pickedActivityName = updateModernismActivity.getName();
                    String pickedInstanceDate = updateModernismInstance.getDateSummary();
                    selectedActivityNameTextView.setText(pickedActivityName + "\n" + pickedInstanceDate);
                } else {
                    Toast.makeText(this, "Unable to get instances.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onLoaderFailure(String requestId, String message) {
        // Delegates to the three-argument form, so both failure paths behave the same.
        onLoaderFailure(requestId, message, null);
    }

    @Override
    public void onLoaderFailure(String requestId, String message, Object data) {
        // Every failed request, including calculate-total requests, hides the overlay, shows the
        // creation-failure toast and closes the screen.
        hideLoadingView();

        Log.e(TAG, "Error: " + message);
        Toast.makeText(this, "Unable to create sale order, please try again later", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Checkout is started as for cash, so the REQUEST_CHECKOUT result handling applies to
            // card payments too.
            case REQUEST_CODE_CARD_DATA:
                // Ensure that checkout activity has a card to submit.
                if (data != null && data.hasExtra("VALID")) {
                    Intent intent = CheckoutActivity.getIntent(this, event.getId());
                    // Modernism countdown timer cancel so we don't fire the expiration dialog.
                    if (isModernism && modernismExpirationTimer != null) {
                        modernismExpirationTimer.cancel();
                    }
                    startActivityForResult(intent, CheckoutActivity.REQUEST_CHECKOUT);
                }
                break;

            case REQUEST_CODE_MULTI_TICKET:
                // Totals are recalculated whatever the price list screen returned.
                calculateTotalFromAPI();
                if (data != null && data.hasExtra("VALID")) {
                    Intent intent = CheckoutActivity.getIntent(this, event.getId());
                    // Checkout is started with startActivity here, so its outcome does not come
                    // back under REQUEST_CHECKOUT.
                    startActivity(intent);
                }
                break;

            case REQUEST_CODE_NUMBER_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    // The tag is the item id that was sent to the picker; a missing value counts
                    // as 0, and only the count of the first price is changed.
                    String tag = data.getExtras().getString(NumberPickerActivity.TAG);
                    int value = data.getExtras().getInt(NumberPickerActivity.VALUE, 0);
                    if (tag != null) {
                        TSASaleItem changedItem = getItemForId(tag);
                        if (changedItem != null) {
                            changedItem.getPrices().get(0).setCount(value);
                            calculateTotalFromAPI();
                        }
                    }
                }
                break;

            case REQUEST_CHARITY_AMOUNT:
                if (data != null && data.hasExtra(CharityInputActivity.ADDED_VALUE)) {
                    // The amount is recorded with the id of the charity selected in
                    // showCharityInput, and totals are then recalculated.
                    BigDecimal value = (BigDecimal) data.getExtras().get(CharityInputActivity.ADDED_VALUE);
                    if (value != null) {
                        saleOrder.setSelectedCharityId(selectedCharity.getId());
                        saleOrder.setSelectedCharityAmount(value);
                        calculateTotalFromAPI();
                    }
                }
                break;

            case ActivityPickerActivity.REQUEST_ACTIVITY_OR_INSTANCE_CHANGE:
                // activity picker
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("selectedActivity") && data.hasExtra("selectedInstance")) {
                    String pickedActivityId = data.getStringExtra("selectedActivity");
                    String pickedInstanceId = data.getStringExtra("selectedInstance");
                    modernismSelectedActivity = pickedActivityId;
                    modernismSelectedInstance = pickedInstanceId;

                    TSASaleOrderAPI.getInstance().createSaleOrder(TAG, true, event.getId(), pickedActivityId, pickedInstanceId);
                }
                break;

            case CheckoutActivity.REQUEST_CHECKOUT:
                // Returned from Checkout activity
                if (resultCode == CheckoutActivity.RESULT_ORDER_CANCELLED) {
                    // Only an order with a prefill object restarts the timer; any other result
                    // leaves the screen open with the timer stopped.
                    if (saleOrder.getPrefillObject() != null) {
                        setModernismExpirationTimer(saleOrder.getPrefillObject().getRemainingTimeInSeconds());
                    }
                } else if (resultCode == CheckoutActivity.RESULT_ORDER_EXPIRED) {
                    finish();
                }
                break;

            case CharityPickerActivity.REQUEST_CHARITY:
                // charity picker
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(CharityPickerActivity.CHARITY_ID_KEY) != null) {
                    showCharityInput(data.getStringExtra(CharityPickerActivity.CHARITY_ID_KEY));
                }
                break;

            case OrderSummaryActivity.ORDER_SUMMARY_REQUEST_CODE:
                // order summary
                if (resultCode == OrderSummaryActivity.ORDER_SUMMARY_RESULT_CONTINUE && data != null) {
                    // A result without the payment-type extra is treated as a card payment.
                    int paymentType = data.getIntExtra(OrderSummaryActivity.ORDER_SUMMARY_PAYMENT_TYPE_KEY, TSASaleOrder.PAYMENT_TYPE_CARD);
                    if (paymentType == TSASaleOrder.PAYMENT_TYPE_CASH) {
                        // no Credit Card Info, only the payment Type
                        saleOrder.setCreditCardInfo(null);
                        saleOrder.setPaymentType(TSASaleOrder.PAYMENT_TYPE_CASH);

                        // Send to checkout activity
                        Intent intent = CheckoutActivity.getIntent(this, event.getId());
                        // Modernism countdown timer cancel so we don't fire the expiration dialog.
                        if (isModernism && modernismExpirationTimer != null) {
                            modernismExpirationTimer.cancel();
                        }
                        startActivityForResult(intent, CheckoutActivity.REQUEST_CHECKOUT);
                    } else if (paymentType == TSASaleOrder.PAYMENT_TYPE_CARD) {
                        // get credit card info
                        getCardData();
                    } else {
                        Toast.makeText(this, "Unable to process order", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case SeatingChartActivity.REQUEST_SEATING_CHART:
                // seating chart
                saleOrder.resetSeatingItems();

                // SEAT_RESULT_SEATS_SELECTED is the success code from the seating chart. Any other
                // result still recalculates totals from the cleared seats.
                if (resultCode == SeatingChartActivity.SEAT_RESULT_SEATS_SELECTED && data != null) {
                    String reservationToken = data.getStringExtra("reservationToken");
                    if (reservationToken != null) {
                        saleOrder.setReservationToken(reservationToken);
                        // Each selected seat adds a quantity of one to the seating item whose
                        // category key matches, using the seat's id, label and price id.
                        Map<String, SeatingChartBundle.Seat> selectedSeats = (Map<String, SeatingChartBundle.Seat>) data.getSerializableExtra("selectedSeats");
                        int categoryKey;
                        for(String seatKey : selectedSeats.keySet()) {
                            Log.d(TAG, "Got seat: " + seatKey);
                            SeatingChartBundle.Seat seat = selectedSeats.get(seatKey);
                            if(seat != null) {
                                try {
                                    // A category key such as "12" becomes 12. A key that cannot be
                                    // parsed ends the handler at once, keeping the seats added so
                                    // far and sending no recalculation.
                                    categoryKey = Integer.parseInt(seat.category.key);
                                } catch (Exception e) {
                                    Log.d(TAG, "Unable to get seating items. Invalid parsing. " + e.getLocalizedMessage());
                                    return;
                                }
                                TSASaleItem item = saleOrder.getSeatingItemForCategoryKey(categoryKey);
                                // Seats whose category has no seating item, or whose item has no
                                // first price, are skipped.
                                if (item != null && item.getPrices().get(0) != null) {
                                    Log.d("SEATS.IO", "adding " + seat.uuid + " with label " + seat.label);
                                    item.addSeatedItems(seat.uuid, seat.label, seat.ticketTypePriceId, 1);
                                }
                            }
                        }
                        calculateTotalFromAPI();
                    }
                } else {
                    Log.e(TAG, "SEAT_SELECTED activity result without valid data.");
                    // Recalculate totals anyway.
                    calculateTotalFromAPI();
                }
                break;
        }
    }

    @Override
    public void didRequestOrderSummary(int buttonTag) {
        // The button tag is passed on as the summary's payment type, and
        // ORDER_SUMMARY_RESULT_CONTINUE brings the chosen type back.
        if (!saleOrder.hasItems()) {
            Toast.makeText(this, "Please select at least one ticket", Toast.LENGTH_LONG).show();
        } else {
            // Any tag other than the card tag opens the summary as a cash payment.
            if (buttonTag == BUTTON_TAG_CARD) {
                startActivityForResult(OrderSummaryActivity.getIntent(this, TSASaleOrder.PAYMENT_TYPE_CARD), OrderSummaryActivity.ORDER_SUMMARY_REQUEST_CODE);
            } else {
                startActivityForResult(OrderSummaryActivity.getIntent(this, TSASaleOrder.PAYMENT_TYPE_CASH), OrderSummaryActivity.ORDER_SUMMARY_REQUEST_CODE);
            }
        }
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }

    /**
     * Tags compared with getButtonTag to tell the card button from the cash button.
     */
    public static final int BUTTON_TAG_CARD = 0;
    public static final int BUTTON_TAG_CASH = 1;
}
