/*
 * Covers the order detail and ticket detail screens against the server. The first test opens an
 * order from a search result through a parceled intent and toggles a ticket's redemption. It then
 * returns the changed order to the search as a parceled result and checks the search row. The
 * other tests cover concurrent toggles, the loading row while tickets are being fetched, and the
 * ticket detail screen's toggling and its display of the server's refusal.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.activities.OrderDetailActivity;
import com.kr4.ticketsauce.activities.SearchActivity;
import com.kr4.ticketsauce.activities.TicketDetailActivity;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.listrows.TicketListRow;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAOrderSearchResult;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order detail (opened from the search, the changed order coming back to it) and ticket detail. */
public class OrderTicketDetailTest extends AppTest {

    /** The intent as the receiving screen gets it on a device: written to a parcel and read back. */
    private static Intent parceled(Intent intent) {
        // Writing and reading back through a parcel keeps only what survives serialization, as on
        // a device. The data position has to be reset to 0 before reading, or the read would start
        // after the written data. Recycling returns the parcel to the pool once the copy exists.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static int icon(Activity activity) {
        // Robolectric records which drawable resource an image was created from, so the icon can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.redeemIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void orderFromTheSearchShowsItsTicketsTogglesOneOpensOneAndComesBackChanged() {
        select("101", "111", "1111");
        // Searches for "jane" in event 101, activity 111 and instance 1111. The overlay
        // disappearing marks the results as loaded.
        ActivityController<SearchActivity> searchScreen = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111", "jane")).setup();
        SearchActivity search = searchScreen.get();
        waitFor(() -> search.findViewById(R.id.searchOverlay).getVisibility() == View.GONE);
        ListView searchList = search.findViewById(R.id.listView);
        // Row 3 of the adapter holds ticket 1001-1, which starts out redeemed; it is read again
        // after the order comes back.
        TicketListRow searched = (TicketListRow) ((ListRowAdapter) searchList.getAdapter()).getRows().get(3);
        assertTrue(searched.getTicket().isRedeemed());
        // The search starts the order detail for a result and is then paused, as it would be while
        // covered.
        searchList.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult opened = shadowOf(search).getNextStartedActivityForResult();
        searchScreen.pause();

        OrderDetailActivity order = start(OrderDetailActivity.class, parceled(opened.intent));
        String shown = AppHost.screenText(order);
        // The ticket numbers are displayed with a non-breaking hyphen (U+2011), unlike the plain
        // hyphen in the ids.
        assertTrue(shown, shown.contains("Jane Doe\n2026-05-01 10:15:00\n<none>\n1001\n"));
        assertTrue(shown, shown.contains("Jane Doe\nGeneral Admission\n1001\u20111\nTom Doe\nGeneral Admission\n1001\u20112\nAnn Lee\n"));
        ListView list = order.findViewById(R.id.listView);
        TicketListRow row = (TicketListRow) ((ListRowAdapter) list.getAdapter()).getRows().get(0);
        // Tapping the first row's ticket icon toggles 1001-1 from redeemed to unredeemed. The row
        // reports loading until the server answers, and the server's copy must agree afterwards.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ticketIcon).performClick();
        waitFor(() -> !row.isLoading());
        assertFalse(row.getTicket().isRedeemed());
        assertFalse(ScanTest.serverTicket("101", "1001-1").isRedeemed());

        // Position 2 opens Ann Lee's ticket detail.
        list.performItemClick(null, 2, 2);
        Activity ticket = startNext(order);
        assertTrue(AppHost.screenText(ticket), AppHost.screenText(ticket).contains("Ann Lee"));

        order.findViewById(R.id.headerBack).performClick();
        assertTrue(order.isFinishing());
        // Back returns RESULT_OK with the changed order. The result passes through a parcel, as on
        // a device, before the search receives it.
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(search).receiveResult(opened.intent, Activity.RESULT_OK, parceled(shadowOf(order).getResultIntent()));
        searchScreen.resume();
        // After resuming, the search's row 3 shows the unredeemed state that came back with the
        // order.
        TicketListRow back = (TicketListRow) ((ListRowAdapter) searchList.getAdapter()).getRows().get(3);
        assertEquals("1001-1", back.getTicket().getTicketID());
        assertFalse(back.getTicket().isRedeemed());
    }

    @Test
    public void rowsToggledTogetherBothSettle() {
        select("101", "111", "1111");
        // Finds the order directly through the search API, with no search screen.
        TSAOrder found = AppTest.<TSAApiResponse<TSAOrderSearchResult>>await(cb -> TSACheckinAPI.getInstance()
                .getOrderSearchAPI().searchForOrderBySearchString("101", "111", "1111", "jane", cb)).getData().getOrders().get(0);
        OrderDetailActivity order = start(OrderDetailActivity.class, OrderDetailActivity.getIntent(
                RuntimeEnvironment.getApplication(), "101", "111", "1111", found));
        ListView list = order.findViewById(R.id.listView);
        List<ListRow> rows = ((ListRowAdapter) list.getAdapter()).getRows();
        // Both taps are made before either request finishes. The first ticket goes from redeemed
        // to unredeemed and the second the other way, and each row must end in its own new state.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ticketIcon).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.ticketIcon).performClick();
        waitFor(() -> !((TicketListRow) rows.get(0)).isLoading() && !((TicketListRow) rows.get(1)).isLoading());
        assertFalse(((TicketListRow) rows.get(0)).getTicket().isRedeemed());
        assertTrue(((TicketListRow) rows.get(1)).getTicket().isRedeemed());
    }

    @Test
    public void loadingRowIsShownAndTapsOnItOpenNoTicketAndTicketsOpenWithoutAnActivity() {
        select("101", "111", "1111");
        TSAOrder found = AppTest.<TSAApiResponse<TSAOrderSearchResult>>await(cb -> TSACheckinAPI.getInstance()
                .getOrderSearchAPI().searchForOrderBySearchString("101", "111", "1111", "jane", cb)).getData().getOrders().get(0);
        // The intent names no activity or instance, only the event.
        ActivityController<OrderDetailActivity> screen = Robolectric.buildActivity(OrderDetailActivity.class,
                OrderDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "101", null, null, found)).setup();
        OrderDetailActivity order = screen.get();
        // While the screen is paused, a ticket lookup is started under the screen's TAG. On
        // resume, the screen shows the loading row for that request still in flight.
        screen.pause();
        TSACheckinAPI.getInstance().lookupTicketsForOrder(OrderDetailActivity.TAG, "101", "1001");
        screen.resume();
        assertTrue(AppHost.screenText(order).contains("Loading tickets..."));
        ListView list = order.findViewById(R.id.listView);
        // Tapping the loading row starts nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(order).getNextStartedActivity());

        waitFor(() -> !AppHost.screenText(order).contains("Loading tickets..."));
        list.performItemClick(null, 0, 0);
        // Once the tickets are in, position 0 opens ticket 1001-1, although the screen has no
        // activity or instance.
        assertTrue(AppHost.screenText(startNext(order)).contains("1001\u20111"));
    }

    @Test
    public void ticketDetailShowsItsFieldsTogglesAndShowsTheServersRefusal() {
        select("101", "111", "1112");
        // The ticket detail screen is given the server's current copy of 1003-1 through the
        // checkin store.
        TSACheckinStore.getInstance().setSelectedTicket(ScanTest.serverTicket("101", "1003-1"));
        TicketDetailActivity detail = start(TicketDetailActivity.class, TicketDetailActivity.getIntent(
                RuntimeEnvironment.getApplication(), "101", "111", "1112", "1003-1"));
        String shown = AppHost.screenText(detail);
        assertTrue(shown, shown.contains("Maria Garcia\nVIP (")
                && shown.contains("2026-05-03 17:45:00\nPromo Code: SAVE10\n1003\u20111\n"));
        assertEquals(R.drawable.icon_ticket, icon(detail));

        // Each tap flips the redemption on the server, and the icon follows once the answer
        // arrives, first to redeemed and then back.
        detail.findViewById(R.id.redeemIcon).performClick();
        waitFor(() -> icon(detail) == R.drawable.icon_ticket_redeemed);
        assertTrue(ScanTest.serverTicket("101", "1003-1").isRedeemed());
        detail.findViewById(R.id.redeemIcon).performClick();
        waitFor(() -> icon(detail) == R.drawable.icon_ticket);
        assertFalse(ScanTest.serverTicket("101", "1003-1").isRedeemed());

        // Another door redeems it meanwhile; redeeming it here is refused and the refusal shown.
        Map<String, String> redeem = new HashMap<>();
        redeem.put("ticket_id", "1003-1");
        redeem.put("event_id", "101");
        redeem.put("status", "redeemed");
        // Redeems 1003-1 through the status API behind the screen's back, so the screen still
        // shows it unredeemed and its next tap asks to redeem it again.
        AppTest.<TSAApiResponse<List<TSATicket>>>await(cb -> TSACheckinAPI.getInstance().getStatusPutAPI()
                .setTicketStatus(redeem, cb));
        detail.findViewById(R.id.redeemIcon).performClick();
        // The spinner hiding marks the request as done. The server's refusal is shown in a toast,
        // and the icon stays unredeemed.
        waitFor(() -> detail.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
        assertEquals("Unable to redeem ticket: This ticket has already been redeemed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_ticket, icon(detail));
    }
}
