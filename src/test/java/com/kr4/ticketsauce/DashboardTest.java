/*
 * Checks the dashboard of a chosen event date for different users and server states. open selects
 * the date, authenticates the user through the API and starts DashboardActivity; the permissions
 * then decide which buttons are enabled. The tests read the attendance bar, the gateway and
 * charities loaded into the selected event in TSAEventStore, and the search hand-off to
 * SearchActivity. The last test calls the organization and charity APIs directly through
 * registered listeners.
 */
package com.kr4.ticketsauce;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kr4.ticketsauce.activities.DashboardActivity;
import com.kr4.ticketsauce.activities.SearchActivity;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACharitiesAPI;
import com.kr4.ticketsauce.api.TSAEventDataApi;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAGatewayType;
import com.kr4.ticketsauce.model.saleorder.TSACharity;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of a Riverside Music Festival date (Main Stage, Sat Jun 6: 101/111/1111, unless named). */
public class DashboardTest extends AppTest {

    /** Opens the dashboard of the festival date for the user and waits until the permissions have drawn the status bar. */
    private DashboardActivity open(String user, String password, String activityId, String instanceId) {
        // The selection and the sign-in both happen before the dashboard starts, so it opens with
        // this user's permissions.
        select("101", activityId, instanceId);
        AppTest.<Map<String, Object>>await(cb -> TSAAuthenticateAPI.getInstance().authenticate(user, password, cb));
        DashboardActivity dashboard = start(DashboardActivity.class,
                DashboardActivity.getIntent(RuntimeEnvironment.getApplication(), "101", activityId, instanceId));
        waitFor(() -> dashboard.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE);
        return dashboard;
    }

    @Test
    public void managerSeesAttendanceSalesGatewayAndCharitiesAndSearches() {
        DashboardActivity dashboard = open(MANAGER, MANAGER_PASSWORD, "111", "1111");
        // Instance 1111 has four tickets, two redeemed (the event as a whole: 3 of 6).
        assertEquals("Attendance: 2/4 50.00%", ((TextView) dashboard.findViewById(R.id.statusBarText)).getText().toString());
        // The bar's progress is the same ratio as the text: 2 of 4 is 50.
        assertEquals(50, ((ProgressBar) dashboard.findViewById(R.id.progressBar)).getProgress());
        // A manager can create orders: the button is both enabled and visible.
        assertTrue(dashboard.findViewById(R.id.createButton).isEnabled());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.createButton).getVisibility());
        assertTrue(dashboard.findViewById(R.id.gvQrScan).isEnabled());

        TSAEvent event = TSAEventStore.getInstance().getSelectedEvent();
        // Gateway and charities arrive after the dashboard opens, so the test waits for both
        // before reading them.
        waitFor(() -> event.getGateway() != null && event.getCharities() != null);
        assertEquals("401", event.getGateway().getId());
        assertEquals(TSAGatewayType.STRIPE, event.getGateway().getGatewayType());
        // Charity ids are joined through List.toString, giving "[601, 602]".
        assertEquals("[601, 602]", event.getCharities().stream().map(TSACharity::getId).collect(Collectors.toList()).toString());

        EditText search = dashboard.findViewById(R.id.searchField);
        search.setText("Doe");
        // An Enter key press in the search field starts the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the typed text and all three ids of the current date.
        assertEquals("Doe", next.getStringExtra(SearchActivity.SEARCH_TEXT));
        assertEquals("101/111/1111", next.getStringExtra(TSAActivity.EVENT_ID) + "/"
                + next.getStringExtra(TSAActivity.EVENT_ACTIVITY_ID) + "/" + next.getStringExtra(TSAActivity.EVENT_ACTIVITY_INSTANCE_ID));
        // The field is cleared once the search has been handed off.
        assertEquals("", search.getText().toString());
    }

    @Test
    public void scannerCannotCreateOrders() {
        DashboardActivity dashboard = open("scanner@example.com", "scanner-pass", "111", "1111");
        // The scanner role keeps QR scanning but cannot create orders.
        assertFalse(dashboard.findViewById(R.id.createButton).isEnabled());
        assertTrue(dashboard.findViewById(R.id.gvQrScan).isEnabled());
    }

    @Test
    public void dateWithNoTicketsReadsZeroPercent() {
        // Acoustic Tent, Sat Jun 6: no tickets sold, 0 of 0.
        DashboardActivity dashboard = open(MANAGER, MANAGER_PASSWORD, "112", "1121");
        // With no tickets, 0 of 0 is shown as 0.00%.
        assertEquals("Attendance: 0/0 0.00%", ((TextView) dashboard.findViewById(R.id.statusBarText)).getText().toString());
    }

    @Test
    public void datelessEventWithNoDatePickedLoadsItsAttendance() {
        // No instance is picked, so null is passed for the instance id both here and in the intent
        // below.
        select("103", "311", null);
        DashboardActivity dashboard = start(DashboardActivity.class,
                DashboardActivity.getIntent(RuntimeEnvironment.getApplication(), "103", "311", null));
        waitFor(() -> dashboard.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE);
        // The date line shows the activity's name with "Dateless" in place of a date.
        assertEquals("General Entry\nDateless", ((TextView) dashboard.findViewById(R.id.eventDateText)).getText().toString());
    }

    @Test
    public void failedStatusStillEndsTheLoadingSpinner() {
        select("101", "111", "1111");
        // Stopping the server before the dashboard starts makes its status request fail. The
        // spinner must still go away, and scanning stays disabled.
        server.stop();
        DashboardActivity dashboard = start(DashboardActivity.class,
                DashboardActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
        waitFor(() -> dashboard.findViewById(R.id.authenticationSpinner).getVisibility() == View.GONE);
        assertFalse(dashboard.findViewById(R.id.gvQrScan).isEnabled());
    }

    @Test
    public void organizationAndCharityLookupsAnswerTheirCallerForAnEventWithoutCharities() {
        // Design Museum Day Pass: organization 203, no charities.
        select("103", "311", "3111");
        // Each Reply is registered as a listener, and its container tag routes the answer to it.
        // The test waits until both have an id set.
        SearchTest.Reply organization = new SearchTest.Reply();
        SearchTest.Reply charities = new SearchTest.Reply();
        TSAEventDataApi.getInstance().registerListener(organization);
        TSACharitiesAPI.getInstance().registerListener(charities);
        TSAEventDataApi.getInstance().queryOrganizationData(organization.getContainerTag(), "203");
        TSACharitiesAPI.getInstance().getEventCharities(charities.getContainerTag(), "103");
        waitFor(() -> organization.id != null && charities.id != null);
        assertNull(organization.error);
        // The organization lookup for 203 fills the selected event's gateway, here 401.
        assertEquals("401", TSAEventStore.getInstance().getSelectedEvent().getGateway().getId());
        // An event without charities answers with an empty list, not an error or null.
        assertEquals(0, ((List<?>) charities.result).size());
    }
}
