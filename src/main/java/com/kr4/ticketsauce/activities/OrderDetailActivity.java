/*
 * Shows one order's name, paid date, promo code and ID, plus one row per ticket, and opens the
 * ticket detail screen when a ticket row is tapped. The order arrives as an intent extra, and the
 * event, activity and instance are looked up in TSAEventStore by ID. Tickets come from the order
 * itself, while results of check-in requests, including redeem requests, arrive through
 * TSACheckinAPI callbacks registered between onResume and onPause. Pressing back returns the order
 * to the caller as the result.
 */
package com.kr4.ticketsauce.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.listrows.GraytextListRow;
import com.kr4.ticketsauce.listrows.TicketListRow;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.utils.Utils;
import com.kr4.ticketsauce.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends TSATicketListActivity implements HeaderView.HeaderClickListener,
        AdapterView.OnItemClickListener,
        TicketListRow.TicketIconClickListener {

    public static final String TAG = "TSAEventActivity";
    public static final String ORDER = "OrderListRow";

    private TextView orderName;
    private TextView orderDate;
    private TextView orderPromo;
    private TextView orderID;

    private TSAEvent event;
    private TSAEventActivity eventActivity;
    private TSAEventActivityInstance eventActivityInstance;

    private TSAOrder order;
    private boolean loading;

    /**
     * The order is sent whole as an extra; the three IDs are resolved again in onCreate.
     */
    public static Intent getIntent(Context context, String eventID, String eventActivityID, String eventActivityInstanceID, TSAOrder order) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(OrderDetailActivity.ORDER, order);
        intent.putExtra(EVENT_ID, eventID);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityID);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, eventActivityInstanceID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String eventID = getIntent().getExtras().getString(EVENT_ID);
        String eventActivityID = getIntent().getExtras().getString(EVENT_ACTIVITY_ID);
        String eventActivityInstanceID = getIntent().getExtras().getString(EVENT_ACTIVITY_INSTANCE_ID);
        order = (TSAOrder) getIntent().getExtras().get(ORDER);

        event = TSAEventStore.getInstance(this).getEventByID(eventID);
        eventActivity = TSAEventStore.getInstance(this).getEventActivityById(eventActivityID);
        eventActivityInstance = TSAEventStore.getInstance(this).getEventActivityInstanceById(eventActivityInstanceID);

        // Only the order and event are required; a missing activity or instance is passed on as a
        // null ID when a ticket is opened.
        if (order == null || event == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_order_detail);

        headerView = findViewById(R.id.headerView);
        orderName = findViewById(R.id.orderName);
        orderDate = findViewById(R.id.orderDate);
        orderPromo = findViewById(R.id.orderPromo);
        orderID = findViewById(R.id.orderID);

        headerView.setHeaderClickListener(this);

        listView = findViewById(R.id.listView);

        listAdapter = new ListRowAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        orderName.setText(Utils.toTitleCase(order.getFullName()));

        if (order.getPromoCode() == null || order.getPromoCode().trim().equals("")) {
            orderPromo.setText("<none>");
        } else {
            orderPromo.setText(order.getPromoCode());
            orderPromo.setTextColor(getResources().getColor(R.color.brand_primary));
        }

        // Each hyphen becomes a non-breaking hyphen (U+2011), so the order ID does not wrap at a
        // hyphen.
        orderID.setText(order.getOrderID().replaceAll("-", "\u2011"));
        orderDate.setText(order.getPaidDate());
    }

    @Override
    public void onPause() {
        super.onPause();

        TSACheckinAPI.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ID returned on registering decides the start state: a redeem request just redraws
        // the rows, any other request shows the loading row, and with none the tickets are read
        // from the order if the list is still empty.
        String requestID = TSACheckinAPI.getInstance().registerListener(this);

        if (requestID != null && requestID.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            setupListRows();
        } else if (requestID != null) {
            loading = true;
            setupListRows();
        } else if (tickets == null || tickets.size() == 0) {
            loadTickets();
        } else {
            setupListRows();
        }
    }

    private void setupListRows() {

        List<ListRow> rows = new ArrayList<ListRow>();

        // The loading row takes precedence over any tickets already held.
        if (loading) {
            GraytextListRow row = new GraytextListRow("Loading tickets...");
            row.setLoading(true);
            rows.add(row);
        } else if (tickets != null && tickets.size() > 0) {
            for (TSATicket ticket : tickets) {
                TicketListRow row = new TicketListRow(ticket, eventActivityInstance, this);
                rows.add(row);
            }
        } else {
            GraytextListRow row = new GraytextListRow("No tickets found, tap to refresh");
            rows.add(row);
        }

        listAdapter.setRows(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each ticket gets one row, in order, so the position indexes tickets directly. A tap on
        // the placeholder or loading row reloads instead.
        if (tickets != null && (tickets.size() != 0 && !loading) ) {
            TSATicket ticket = tickets.get(position);

            TSACheckinStore.getInstance().setSelectedTicket(ticket);

            startActivity(TicketDetailActivity.getIntent(this, event.getId(), eventActivity == null ? null : eventActivity.getId(),
                    eventActivityInstance == null ? null : eventActivityInstance.getId(), ticket.getTicketID()));

        } else {
            // A tap on the loading or "No tickets found" row reloads the tickets from the order.
            loadTickets();
        }
    }

    private void loadTickets() {
        // Reads tickets straight from the order, with no network request.
        tickets = order.getTickets();
        setupListRows();
    }

    @Override
    public void onLoaderSuccess(String requestID, Object result) {
        // Any success ends the loading state; a ticket lookup replaces the ticket list, and redeem
        // results, matched by ID prefix, go to redeemSuccess.
        loading = false;

        if (requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER)) {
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
    public void onLoaderFailure(String requestID, String errorMessage, Object jsonObj) {
        // A failed ticket lookup clears loading and redraws, which shows the tap-to-refresh row if
        // no tickets are held.
        if (requestID.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER)) {
            loading = false;
            Toast.makeText(this, "Error with ticket lookup, please try again later", Toast.LENGTH_LONG).show();
            setupListRows();
        } else if (requestID.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            redeemFailure(requestID);
        }
    }

    @Override
    public void backClicked() {

        // Returns the order under the same ORDER key used to launch this screen.
        Intent intent = new Intent();
        intent.putExtra(ORDER, order);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }
}
