/*
 * Shares ticket redemption toggling among screens that show tickets as TicketListRow entries in a
 * ListRowAdapter. A tap on a ticket's icon marks its row as loading and asks the checkin API for
 * the opposite redeemed state, labelled with the subclass's container tag. The subclass forwards
 * the outcome to redeemSuccess or redeemFailure. These recover the ticket ID from the request ID,
 * update the cached ticket in tickets, clear the row's loading state and redraw.
 */
package com.kr4.ticketsauce.activities;

import android.widget.ListView;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.listrows.TicketListRow;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.checkin.TSATicket;

import java.util.List;

public abstract class TSATicketListActivity extends TSANetworkActivity implements TicketListRow.TicketIconClickListener {
    protected ListView listView;
    protected ListRowAdapter listAdapter;
    protected List<TSATicket> tickets;

    // use these for ticket redemption/clearing
    @Override
    public void iconClickedForTicket(TSATicket ticket, TSAEventActivityInstance activityInstance) {
        // A ticket that has no row on screen sends no request.
        TicketListRow rowToChange = findRowForTicket(ticket);
        if (rowToChange != null) {
            rowToChange.setLoading(true);
            TSAQrCodeScan qrCodeScan = new TSAQrCodeScan(ticket.getTicketID(), 0);
            TSACheckinAPI.getInstance().setTicketStatus(this.getContainerTag(), qrCodeScan, activityInstance, !ticket.isRedeemed());
            // The redraw is what shows the row's loading state.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan comparing each row's ticket with equals; it returns null when no ticket row
     * matches.
     */
    public TicketListRow findRowForTicket(TSATicket ticket) {
        List<ListRow> rows = listAdapter.getRows();
        for (ListRow row : rows) {
            if (row instanceof TicketListRow) {
                TicketListRow ticketRow = (TicketListRow) row;
                if (ticketRow.getTicket().equals(ticket)) {
                    return ticketRow;
                }
            }
        }
        return null;
    }

    public TSATicket findTicketByID(String ticketID) {
        if ((tickets != null) && (tickets.size() > 0)) {
            for (TSATicket ticket : tickets) {
                if (ticketID.equals(ticket.getTicketID())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    /**
     * Takes the part after the last colon: "prefix:abc" gives "abc", "a:b:c" gives "c", and a
     * string without a colon gives null.
     */
    public String getTicketIDFromRequestID(String requestID) {
        String [] parts = requestID.split(":");
        if ((parts != null) && (parts.length > 1)) {
            return parts[parts.length - 1];
        }
        return null;
    }

    protected void redeemSuccess(String requestID, Object result) {
        String ticketID = getTicketIDFromRequestID(requestID);
        TSATicket cachedTicket = findTicketByID(ticketID);
        TSATicket serverTicket = (TSATicket) result;
        // the list may have been replaced while the request was pending
        if (cachedTicket != null) {
            cachedTicket.setRedeemed(serverTicket.isRedeemed());
        }
        TicketListRow rowToChange = findRowForTicket(cachedTicket);
        if (rowToChange != null) {
            rowToChange.setLoading(false);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves the redeemed flag as it was and only ends the row's loading state.
     */
    protected void redeemFailure(String requestID) {
        String ticketID = getTicketIDFromRequestID(requestID);
        TSATicket cachedTicket = findTicketByID(ticketID);
        TicketListRow rowToChange = findRowForTicket(cachedTicket);
        if (rowToChange != null) {
            rowToChange.setLoading(false);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public abstract String getContainerTag();
}
