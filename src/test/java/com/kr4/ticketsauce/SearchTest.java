/*
 * Tests search two ways: through SearchActivity's list, and through the check-in API calls the
 * screens make. Reply hears answers for the container tag "SearchTest", and ask registers one,
 * runs a single request, waits until any callback sets its id, then unregisters it. Each test
 * therefore passes "SearchTest" as the first argument of a request. SessionTest reuses ask.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.simplenetworking.RetrofitNetworkListener;
import com.kr4.ticketsauce.activities.SearchActivity;
import com.kr4.ticketsauce.activities.TicketDetailActivity;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.listrows.TicketListRow;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSATicket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search orders and tickets; the check-in API's lookups as their callers use them. */
public class SearchTest extends AppTest {

    /** Hears the reply to one request made under its tag, as a screen does. */
    static final class Reply implements RetrofitNetworkListener {
        /**
         * Set last in each callback, so once it is non-null the result or error is already stored.
         */
        String id;
        Object result;
        String error;

        @Override
        public void onLoaderSuccess(String requestID, Object result) {
            this.result = result;
            id = requestID;
        }

        @Override
        public void onLoaderFailure(String requestID, String errorMessage) {
            error = errorMessage;
            id = requestID;
        }

        @Override
        public void onLoaderFailure(String requestID, String errorMessage, Object data) {
            // The extra data is dropped, so only the message is kept.
            onLoaderFailure(requestID, errorMessage);
        }

        @Override
        public void onAuthenticationError(String requestID) {
            // An authentication error shows up as the error "authentication", so callers tell it
            // apart only by that text.
            onLoaderFailure(requestID, "authentication");
        }

        @Override
        public String getContainerTag() {
            return "SearchTest";
        }
    }

    /**
     * Only one request should run per Reply, since the first callback ends the wait.
     */
    static Reply ask(Consumer<TSACheckinAPI> request) {
        Reply reply = new Reply();
        TSACheckinAPI.getInstance().registerListener(reply);
        request.accept(TSACheckinAPI.getInstance());
        waitFor(() -> reply.id != null);
        // Unregistering keeps later requests from landing in a Reply that has already returned.
        TSACheckinAPI.getInstance().unregisterListener(reply);
        return reply;
    }

    @Test
    public void searchListsOrdersAndTicketsTogglesATicketFromItsRowAndOpensIt() {
        select("101", "111", "1111");
        SearchActivity search = start(SearchActivity.class,
                SearchActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111", "doe"));
        waitFor(() -> search.findViewById(R.id.searchOverlay).getVisibility() == View.GONE);
        String shown = AppHost.screenText(search);
        // endsWith skips whatever the screen shows above the results. The search for "doe" gives
        // one order row with 3 tickets and one ticket row.
        assertTrue(shown, shown.endsWith(
                "ORDERS\nJane Doe\n1001\n3 Tickets\nTICKETS\nJane Doe\nGeneral Admission\n1001\u20111\n"));

        ListView list = search.findViewById(R.id.listView);
        List<ListRow> rows = ((ListRowAdapter) list.getAdapter()).getRows();
        // The last row is the ticket row for 1001-1, which starts out redeemed.
        int position = rows.size() - 1;
        TicketListRow row = (TicketListRow) rows.get(position);
        assertTrue(row.getTicket().isRedeemed());
        // getView builds the row's view afresh just to reach its icon, and clicking the icon sends
        // the status change.
        list.getAdapter().getView(position, null, list).findViewById(R.id.ticketIcon).performClick();
        // The row is marked loading as soon as the click goes out, and the mark clears when the
        // reply arrives.
        assertTrue(row.isLoading());
        waitFor(() -> !row.isLoading());
        assertFalse(row.getTicket().isRedeemed());
        // The server agrees the ticket is no longer redeemed, so the toggle went through and was
        // not only shown.
        assertFalse(ScanTest.serverTicket("101", "1001-1").isRedeemed());

        list.performItemClick(null, position, position);
        Activity detail = startNext(search);
        assertTrue(detail instanceof TicketDetailActivity);
        assertTrue(AppHost.screenText(detail), AppHost.screenText(detail).contains("1001\u20111"));
    }

    @Test
    public void ticketLookupsAnswerATicketTheMatchesOrTooMany() {
        signIn(MANAGER, MANAGER_PASSWORD);
        Reply exact = ask(api -> api.lookupExactTicket("SearchTest", "101", "1001-2"));
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_EXACT_TICKET, exact.id);
        assertEquals("Tom Doe", ((TSATicket) exact.result).getName());
        assertFalse(((TSATicket) exact.result).isRedeemed());
        // An order number is not a ticket id, so the exact lookup fails with this message.
        assertEquals("Unable to find ticket", ask(api -> api.lookupExactTicket("SearchTest", "101", "1001")).error);

        Reply found = ask(api -> api.searchForTickets("SearchTest", "101", "1001-"));
        assertNull(found.error);
        // The prefix "1001-" matches the three tickets of order 1001.
        assertEquals(3, ((List<?>) found.result).size());
        Reply tooMany = ask(api -> api.searchForTickets("SearchTest", "101", "100"));
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET, tooMany.id);
        // The shorter prefix "100" matches too many tickets, and that failure comes back under
        // REQUEST_ID_LOOKUP_TICKET.
        assertEquals(TSACheckinAPI.TOO_MANY, tooMany.error);
    }

    @Test
    public void orderLookupsAnswerTheOrderAndItsTickets() {
        signIn(MANAGER, MANAGER_PASSWORD);
        Reply byId = ask(api -> api.lookupOrder("SearchTest", "101", "1002"));
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER, byId.id);
        // The order comes back inside a list, and its ticket count agrees with the tickets it
        // carries.
        TSAOrder order = (TSAOrder) ((List<?>) byId.result).get(0);
        assertEquals("John Smith", order.getFullName());
        assertEquals(2, order.getTicketCount().intValue());
        assertEquals(2, order.getTickets().size());

        Reply tickets = ask(api -> api.lookupTicketsForOrder("SearchTest", "101", "1003"));
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, tickets.id);
        assertEquals("1003-1", ((TSATicket) ((List<?>) tickets.result).get(0)).getTicketID());

        Reply orderFound = ask(api -> api.lookupOrderOrExactTicket("SearchTest", "101", "1002"));
        // An order number gives that order's ticket list, reported as a tickets-for-order lookup.
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, orderFound.id);
        assertEquals(2, ((List<?>) orderFound.result).size());
        Reply ticketFound = ask(api -> api.lookupOrderOrExactTicket("SearchTest", "101", "1003-1"));
        // A ticket id gives the single ticket under REQUEST_ID_LOOKUP_TICKET, not under the
        // exact-ticket request id.
        assertEquals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET, ticketFound.id);
        assertEquals("Maria Garcia", ((TSATicket) ticketFound.result).getName());
    }
}
