/*
 * Shows one ticket's details and lets the user toggle its redeemed state by tapping the icon. The
 * ticket is the one selected in TSACheckinStore, and the screen closes if it does not match the
 * ticket ID extra or the session is not authenticated. A tap sends a status request and shows the
 * spinner; the outcome arrives in onLoaderSuccess or onLoaderFailure, which hide the spinner and
 * redraw from the ticket. While paused, the screen is unregistered from the API, and on resume a
 * pending request whose ID ends with this ticket's ID brings the spinner back.
 */
package com.kr4.ticketsauce.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.utils.Utils;

public class TicketDetailActivity extends TSANetworkActivity implements View.OnClickListener {
    /**
     * Intent extra key for the ID of the ticket the screen was opened for.
     */
    public static final String TSA_TICKET_ID = "TSA_TICKET_ID";
    public static final String TAG = "TicketDetailActivity";

    private TSAEventStore eventStore = TSAEventStore.getInstance();
    private TSAEvent event = eventStore.getSelectedEvent();
    private TSAEventActivity eventActivity = eventStore.getSelectedActivity();
    /**
     * Read when the instance is constructed; status requests are sent for this instance.
     */
    private TSAEventActivityInstance eventActivityInstance = eventStore.getSelectedInstance();
    private TSATicket ticket;
    private TextView nameText;
    private TextView typeText;
    private TextView dateText;
    private TextView promoCodeText;
    private TextView idText;
    private ImageView redeemIcon;
    /**
     * Set by showSpinner and cleared by hideSpinner; while it is true, icon taps are ignored, so
     * only one request runs at a time.
     */
    private boolean loading;
    private ProgressBar spinner;

    /**
     * onCreate checks the ID extra against the ticket selected in the store, so the selection must
     * be set before this screen starts.
     */
    public static Intent getIntent(Context context, String eventID, String eventActivityID, String instanceID, String ticketID) {
        Intent intent = new Intent(context, TicketDetailActivity.class);
        intent.putExtra(EVENT_ID, eventID);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityID);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, instanceID);
        intent.putExtra(TSA_TICKET_ID, ticketID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ticketID = getIntent().getExtras().getString(TSA_TICKET_ID);
        ticket = TSACheckinStore.getInstance().getSelectedTicket();
        // make sure the selected ticket is still the one this activity was started for.
        if (!ticket.getTicketID().equals(ticketID) || !TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
        } else {
            setContentView(R.layout.activity_ticket_detail);
            headerView = findViewById(R.id.headerView);
            redeemIcon = findViewById(R.id.redeemIcon);
            nameText = findViewById(R.id.nameText);
            typeText = findViewById(R.id.typeText);
            dateText = findViewById(R.id.dateText);
            promoCodeText = findViewById(R.id.promoCodeText);
            idText = findViewById(R.id.idText);
            spinner = findViewById(R.id.spinner);
            // Stays hidden until a request is sent.
            spinner.setVisibility(View.INVISIBLE);
            headerView.setHeaderClickListener(this);
            redeemIcon.setOnClickListener(this);
            setupView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops result callbacks while paused; onResume registers again.
        TSACheckinAPI.getInstance().unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
        } else {
            String pendingRequestID = TSACheckinAPI.getInstance().registerListener(this);
            // A pending request ID that ends with this ticket's ID is taken as a toggle still
            // running for it, and the waiting state is shown again.
            if ((pendingRequestID != null) && pendingRequestID.endsWith(ticket.getTicketID())) {
                showSpinner();
            }
        }

    }

    /**
     * Draws every field from the ticket; it is called at creation and again after each request
     * ends.
     */
    private void setupView() {
        if (ticket.isRedeemed()) {
            redeemIcon.setImageResource(R.drawable.icon_ticket_redeemed);
        } else {
            redeemIcon.setImageResource(R.drawable.icon_ticket);
        }
        nameText.setText(Utils.toTitleCase(ticket.getName()));
        typeText.setText(ticket.getTicketType());
        dateText.setText(ticket.getPaidDate());
        // A null, empty or blank promo code shows "none".
        if ((ticket.getPromoCode() != null) && !ticket.getPromoCode().trim().equals("")) {
            promoCodeText.setText("Promo Code: " + ticket.getPromoCode());
        } else {
            promoCodeText.setText("Promo Code: none");
        }
        // replaces - with non-breaking hyphen
        idText.setText(ticket.getTicketID().replaceAll("-", "\u2011"));
    }

    @Override
    public void onClick(View view) {
        if (view == redeemIcon) {
            if (!loading) {
                // Requests the opposite of the current flag; the flag itself changes only when the
                // server's ticket comes back.
                boolean redeem = !ticket.isRedeemed();
                showSpinner();
                TSAQrCodeScan qrCodeScan = new TSAQrCodeScan(ticket.getTicketID(), 0);
                Bugfender.i(TAG, "Manual toggle of " + qrCodeScan.getId() + " to " + redeem);
                TSACheckinAPI.getInstance().setTicketStatus(TAG, qrCodeScan, eventActivityInstance, redeem);
            }
        }
    }

    @Override
    public void onLoaderSuccess(String requestID, Object result) {
        // Only the redeemed flag is taken from the returned ticket, and the request ID is not
        // checked.
        hideSpinner();
        TSATicket returnedTicket = (TSATicket) result;
        ticket.setRedeemed(returnedTicket.isRedeemed());
        setupView();
    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage) {
        onLoaderFailure(requestID, errorMessage, null);
    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage, Object data) {
        hideSpinner();
        // Shows the server's error text as is. The ticket's redeemed flag is left unchanged, and
        // its icon shown again.
        setupView();
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
        // While waiting, the icon shows the _50 variant of the state being switched to: a redeemed
        // ticket shows icon_ticket_50, and an unredeemed one shows icon_ticket_redeemed_50.
        if (ticket.isRedeemed()) {
            redeemIcon.setImageResource(R.drawable.icon_ticket_50);
        } else {
            redeemIcon.setImageResource(R.drawable.icon_ticket_redeemed_50);
        }
        loading = true;
    }

    /**
     * Does not reset the icon; both callers follow it with setupView.
     */
    private void hideSpinner() {
        spinner.setVisibility(View.INVISIBLE);
        loading = false;
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }
}
