/*
 * Searches one event's orders and tickets by a typed string and lists the results, with order and
 * ticket rows leading to detail screens. The event, activity and instance are read from the event
 * store when the object is built, and their IDs go with each lookup. onResume decides whether to
 * search by comparing the last submitted string, searchedText, with the current one, searchText,
 * so a return from a detail screen only redraws. Lookup results arrive through onLoaderSuccess or
 * onLoaderFailure and fill orders and the inherited tickets, and every change ends in
 * setupListRows rebuilding the whole adapter. Ticket icon taps go to the redemption handling of
 * the parent class.
 */
package com.kr4.ticketsauce.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.bugfender.sdk.Bugfender;
import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.fragments.TSADialogFragment;
import com.kr4.ticketsauce.listrows.GraytextListRow;
import com.kr4.ticketsauce.listrows.OrderListRow;
import com.kr4.ticketsauce.listrows.TSATitleListRow;
import com.kr4.ticketsauce.listrows.TicketListRow;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAOrderSearchResult;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends TSATicketListActivity implements AdapterView.OnItemClickListener, TicketListRow.TicketIconClickListener {

    /**
     * Used as the log tag, as the value of getContainerTag and as the tag passed with each lookup
     * request.
     */
    public static final String TAG = "SearchActivity";
    /**
     * Key for the search string, both as an intent extra and in the saved state bundle.
     */
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    /**
     * Key under which the result of request code 1 carries the modified order back to
     * onActivityResult.
     */
    public static final String ORDER = "OrderListRow";
    private EditText searchField;
    private Button searchClear;
    /**
     * String being searched or about to be; set from the intent, the saved state or the field when
     * Enter is pressed.
     */
    private String searchText;
    /**
     * Last non-blank string actually submitted; it is null until the first search runs, which
     * makes the first onResume search.
     */
    private String searchedText;
    /**
     * Orders of the last result; null means none are shown, and doSearch sets it back to null
     * before each new lookup.
     */
    private List<TSAOrder> orders;
    private TSAEventStore eventStore = TSAEventStore.getInstance();
    /**
     * Read once when the instance is constructed, before onCreate runs; a null event makes
     * onCreate finish at once.
     */
    private TSAEvent event = eventStore.getSelectedEvent();
    private TSAEventActivity eventActivity = eventStore.getSelectedActivity();
    private TSAEventActivityInstance eventActivityInstance = eventStore.getSelectedInstance();
    private View searchOverlay;

    /**
     * Starts the screen with an empty search string, so the first onResume clears the list and
     * sends no request.
     */
    public static Intent getIntent(Context context, String eventID, String eventActivityID, String instanceID) {
        return getIntent(context, eventID, eventActivityID, instanceID, "");
    }

    public static Intent getIntent(Context context, String eventID, String eventActivityID, String instanceID, String searchString) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EVENT_ID, eventID);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityID);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, instanceID);
        intent.putExtra(SEARCH_TEXT, searchString);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchText = getIntent().getExtras().getString(SEARCH_TEXT);
        if (event == null) {
            // can't do much without an event.
            finish();
        } else if ((searchText != null) && searchText.equals("***+")) {
            TSAAuthenticateAPI.getInstance().setAccessToken(null);
            finish();
        } else {
            if ((searchText != null) && searchText.equals("***++")) {
                // set a junk access token to simulate a 401 error.
                TSAAuthenticateAPI.getInstance().setAccessToken("junk");
            }
            setContentView(R.layout.activity_search);
            headerView = findViewById(R.id.headerView);
            headerView.setHeaderClickListener(this);
            searchOverlay = findViewById(R.id.searchOverlay);
            listView = findViewById(R.id.listView);
            searchField = findViewById(R.id.searchField);
            searchClear = findViewById(R.id.searchClear);
            listAdapter = new ListRowAdapter(this);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);
            // With orders and tickets still null, this draws the two titles, each followed by its
            // "No ... found" row.
            setupListRows();

            // A saved string takes precedence over the intent's, so a recreated screen searches
            // for what was last entered rather than the text it was started with.
            if (savedInstanceState != null) {
                String oldSearchText = savedInstanceState.getString(SEARCH_TEXT);
                if (oldSearchText != null) {
                    searchText = oldSearchText;
                }
            }

            searchField.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
            searchField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        searchText = searchField.getText().toString();
                        // Only the key-down event triggers the search, so one Enter press searches
                        // once; returning false lets the key event go on to other handlers.
                        doSearch();
                        return false;
                    }
                    return false;
                }
            });

            searchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only the field; searchText and the shown results stay until the next
                    // search.
                    searchField.setText("");
                }
            });

            // searchedText is still null on a fresh instance, so the field starts empty until
            // doSearch in onResume fills it.
            searchField.setText(searchedText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops result callbacks while paused; onResume registers again.
        TSACheckinAPI.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String requestID = TSACheckinAPI.getInstance().registerListener(this);
        // don't do a new search if we're already doing one.
        if ((requestID != null) && requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING)) {
            // The running lookup's outcome hides the overlay again when it arrives in
            // onLoaderSuccess or onLoaderFailure.
            showSearchOverlay();
        } else if ((searchedText != null) && searchedText.equals(searchText)) {
            // as when opening the ticket detail activity
            setupListRows();
        } else {
            // first time activity is opened with a search string
            doSearch();
        }
    }

    /**
     * Rebuilds every row from orders and tickets: an ORDERS title, then one row per order or a
     * gray "No orders found" row, then the same for TICKETS. For example, 2 orders and no tickets
     * give 5 rows: title, order, order, title, gray row. onItemClick looks up positions in this
     * list.
     */
    private void setupListRows() {
        List<ListRow> rows = new ArrayList<>();
        rows.add(new TSATitleListRow("ORDERS"));
        if ((orders != null) && (orders.size() > 0)) {
            for (TSAOrder order : orders) {
                rows.add(new OrderListRow(order));
            }
        } else {
            rows.add(new GraytextListRow("No orders found"));
        }

        rows.add(new TSATitleListRow("TICKETS"));
        if ((tickets != null) && (tickets.size() > 0)) {
            for (TSATicket ticket : tickets) {
                // Each ticket row gets this screen as its icon listener, so icon taps reach
                // iconClickedForTicket.
                rows.add(new TicketListRow(ticket, eventActivityInstance, this));
            }
        } else {
            rows.add(new GraytextListRow("No tickets found"));
        }
        listAdapter.setRows(rows);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Of this screen's own state only the entered string is saved. The results are fetched
        // again after recreation.
        savedInstanceState.putString(SEARCH_TEXT, searchText);
    }

    private void doSearch() {
        Bugfender.i(TAG, "Searching for " + searchedText);
        // Results are cleared and the placeholders drawn before anything else, so old results
        // don't remain when the string is blank or the lookup fails.
        orders = null;
        tickets = null;
        setupListRows();
        hideKeyboard();
        // A blank or whitespace-only string sends nothing and puts the last submitted string back
        // into the field; for example, "  " after a search for "1234" restores "1234".
        if (searchText.trim().equals("")) {
            // can't really do much without a search string
            searchField.setText(searchedText);
        } else {
            // Recording the submitted string here is what lets onResume tell a return from a
            // detail screen apart from a new search.
            searchedText = searchText;
            searchField.setText(searchText);
            doOrderSearchBySearchString();
        }
    }

    private void doOrderSearchBySearchString() {
        showSearchOverlay();
        // All three IDs come from the store selection captured at construction, and TAG labels the
        // request.
        TSACheckinAPI.getInstance().lookupOrderBySearchString(TAG, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), searchText);
    }

    private void doTicketSearch() {
        showSearchOverlay();
        TSACheckinAPI.getInstance().searchForTickets(TAG, event.getId(), searchText);
    }

    /**
     * INVISIBLE keeps the list's layout space while the overlay covers it.
     */
    private void showSearchOverlay() {
        searchOverlay.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
    }

    private void hideSearchOverlay() {
        searchOverlay.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderSuccess(String requestID, Object result) {
        hideSearchOverlay();
        // Both order lookups return a TSAOrderSearchResult that carries orders and tickets, and
        // both lists are replaced.
        if ((requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER)) ||
                requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING)
                ) {
            TSAOrderSearchResult searchResult = (TSAOrderSearchResult) result;
            orders = searchResult.getOrders();
            tickets = searchResult.getTickets();
            setupListRows();
        } else if ((requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) ||
                requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET_BY_LAST_NAME)) {
            // A ticket-only lookup returns a plain ticket list and replaces tickets while keeping
            // the current orders.
            tickets = (List<TSATicket>) result;
            setupListRows();
        } else if (requestID.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            redeemSuccess(requestID, result);
        }
    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage) {
        onLoaderFailure(requestID, errorMessage, null);
    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage, Object data) {
        // The TOO_MANY message is checked first, for any request type, including a redemption.
        if ((errorMessage != null) && errorMessage.equals(TSACheckinAPI.TOO_MANY)) {
            showTooManyError(requestID);
        } else if (requestID.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            redeemFailure(requestID);
        } else if (requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING)) {
            // Other failures of the search-string lookup end the wait with no message, leaving the
            // empty placeholders from doSearch; failures of other request types are ignored.
            hideSearchOverlay();
        }
    }

    protected void showSearchError(String errorText) {
        hideSearchOverlay();
        // Confirming the dialog clears both lists and redraws the empty placeholders.
        new TSADialogFragment("Error", errorText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                tickets = null;
                orders = null;
                setupListRows();
            }
        }, null).show(getSupportFragmentManager(), "SearchErrorFragment");
    }

    protected void showTooManyError(String requestID) {
        // A too-many failure of a ticket lookup is dropped when orders were already found, so the
        // order results stay on screen; in every other case the dialog is shown.
        if (requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) {
            if ((orders != null) && (orders.size() > 0)) {
                // ignore since we already found some orders.
                return;
            }
        }
        hideSearchOverlay();
        new TSADialogFragment("Error", "Too many found.  Please narrow your search.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                tickets = null;
                orders = null;
                setupListRows();
            }
        }, null).show(getSupportFragmentManager(), "SearchErrorFragment");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        List<ListRow> rows = listAdapter.getRows();
        // Taps on title and gray rows pass both type checks below and do nothing.
        if ((rows != null) && (rows.size() > position)) {
            ListRow row = rows.get(position);
            if (row instanceof TicketListRow) {
                TSATicket ticket = ((TicketListRow) row).getTicket();
                // TicketDetailActivity reads this selection from the checkin store and finishes at
                // once if its ticket ID differs from the extra.
                TSACheckinStore.getInstance().setSelectedTicket(ticket);
                Intent intent = TicketDetailActivity.getIntent(SearchActivity.this, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), ticket.getTicketID());
                startActivity(intent);
            } else if (row instanceof OrderListRow) {
                TSAOrder order = ((OrderListRow) row).getOrder();
                Intent intent = OrderDetailActivity.getIntent(this, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), order);
                // Request code 1 marks the order detail result that onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void optionClicked() {
        hideKeyboard();
        searchField.setText("");
        // Switches to QR capture for the same selection and closes this screen.
        startActivity(CaptureQRActivity.getIntent(SearchActivity.this, event.getId(), eventActivity.getId(), eventActivityInstance.getId()));
        finish();
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled results leave both lists unchanged.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            TSAOrder modifiedOrder = (TSAOrder) data.getExtras().get(ORDER);
            if (orders != null) {
                int orderPosition = 0;
                for (TSAOrder origOrder : orders) {
                    // Matches by order ID and replaces the order at the same index, so the list
                    // keeps its order and size.
                    if (origOrder.getOrderID().equals(modifiedOrder.getOrderID())) {
                        orders.set(orderPosition, modifiedOrder);
                        int ticketPosition = 0;
                        List<TSATicket> orderTickets = modifiedOrder.getTickets();
                        // Each cached ticket whose ID appears in the modified order is replaced at
                        // its index by the order's copy; for example, tickets [A, B, C] and order
                        // tickets [B', C'] give [A, B', C'].
                        for (TSATicket origTicket : tickets) {
                            for (TSATicket orderTicket : orderTickets) {
                                if (origTicket.getTicketID().equals(orderTicket.getTicketID())) {
                                    tickets.set(ticketPosition, orderTicket);
                                }
                            }
                            ticketPosition++;
                        }
                        // Runs once per matching order, after both lists are patched.
                        setupListRows();
                    }
                    orderPosition++;
                }
            } else {
                Log.e(TAG, "empty orders while returning to activity");
            }
        }
    }
}
