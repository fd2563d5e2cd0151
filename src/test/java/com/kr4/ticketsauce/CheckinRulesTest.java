/*
 * Checks the plain data rules under the check-in screens without starting any activity. It covers
 * how a QR scan's text is split into ticket id and source, how Utils.toTitleCase treats case and
 * spaces, which tickets a Gson-parsed order search result lists, and when two tickets count as the
 * same.
 */
package com.kr4.ticketsauce;

import com.google.gson.Gson;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAOrderSearchResult;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.utils.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the check-in screens rest on: scans, names, the search result's tickets, ticket identity. */
public class CheckinRulesTest {

    @Test
    public void qrCodeIsReadAsJsonWithIdAndSourceOrElseWhollyAsTheTicketId() {
        // Text that parses as JSON with both an id and a source is split into those two fields.
        TSAQrCodeScan json = new TSAQrCodeScan("{\"id\":\"1001-2\",\"source\":2}");
        assertEquals("1001-2", json.getId());
        assertEquals(Integer.valueOf(2), json.getSource());

        // Text that is not JSON becomes the id unchanged, and the source defaults to 0.
        TSAQrCodeScan plain = new TSAQrCodeScan("1001-2");
        assertEquals("1001-2", plain.getId());
        assertEquals(Integer.valueOf(0), plain.getSource());

        // Without a source the JSON is not the scan format: the whole text stays the id.
        TSAQrCodeScan noSource = new TSAQrCodeScan("{\"id\":\"1001-2\"}");
        assertEquals("{\"id\":\"1001-2\"}", noSource.getId());
        assertEquals(Integer.valueOf(0), noSource.getSource());
    }

    @Test
    public void titleCaseRaisesOnlyEachWordsFirstLetterAndCollapsesSpaces() {
        // Only each word's first letter is raised and the rest is kept as given, so "mcDONALD"
        // becomes "McDONALD", not "Mcdonald".
        assertEquals("McDONALD Inc", Utils.toTitleCase("mcDONALD inc"));
        // Leading spaces are dropped and runs of spaces shrink to one, so "  a   big day" becomes
        // "A Big Day".
        assertEquals("A Big Day", Utils.toTitleCase("  a   big day"));
        assertNull(Utils.toTitleCase(null));
        // A string of spaces only comes back as it was, not trimmed or collapsed; null also passes
        // through as null.
        assertEquals("  ", Utils.toTitleCase("  "));
    }

    @Test
    public void searchResultListsLooseTicketsThenEachPurchasersOwnOnce() {
        // Order 1001 is bought by Jane Doe and holds three tickets, one of them Tom Doe's. The
        // top-level list has 2001-1 and 1001-1, both in Jane Doe's name.
        TSAOrderSearchResult result = new Gson().fromJson("{\"orders\":[{\"Order\":{\"id\":\"1001\","
                + "\"full_name\":\"Jane Doe\",\"ticket_count\":\"3\"},\"Ticket\":[{\"id\":\"1001-1\",\"name\":\"Jane Doe\"},"
                + "{\"id\":\"1001-2\",\"name\":\"Tom Doe\"},{\"id\":\"1001-4\",\"name\":\"Jane Doe\"}]}],"
                + "\"tickets\":[{\"id\":\"2001-1\",\"name\":\"Jane Doe\"},{\"id\":\"1001-1\",\"name\":\"Jane Doe\"}]}",
                TSAOrderSearchResult.class);
        List<String> ids = new ArrayList<>();
        for (TSATicket ticket : result.getTickets()) {
            ids.add(ticket.getTicketID());
        }
        // Loose tickets come first in their given order (2001-1, 1001-1). Then come the order's
        // tickets named after its purchaser: 1001-1 is already listed and is not repeated, and Tom
        // Doe's 1001-2 is left out, leaving only 1001-4.
        assertEquals(Arrays.asList("2001-1", "1001-1", "1001-4"), ids);
        TSAOrder order = result.getOrders().get(0);
        // The order itself keeps all three tickets, and its ticket_count arrives as the string "3"
        // but is read as the integer 3.
        assertEquals(3, order.getTickets().size());
        assertEquals(3, order.getTicketCount().intValue());
    }

    @Test
    public void ticketsAreTheSameTicketByIdOnly() {
        TSATicket listed = new Gson().fromJson("{\"id\":\"1001-1\",\"name\":\"Jane Doe\",\"redeemed\":true}", TSATicket.class);
        TSATicket answered = new Gson().fromJson("{\"id\":\"1001-1\",\"redeemed\":false}", TSATicket.class);
        // Equality compares ids only, so the same ticket with a different name and redeemed flag
        // still matches.
        assertTrue(listed.equals(answered));
        assertFalse(listed.equals(new Gson().fromJson("{\"id\":\"1001-2\"}", TSATicket.class)));
        TSATicket noId = new TSATicket();
        // A ticket with no id is not equal even to itself.
        assertFalse(noId.equals(noId));
    }
}
