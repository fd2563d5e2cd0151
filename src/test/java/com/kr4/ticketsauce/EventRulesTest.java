/*
 * Covers three things: the attendance text that TSAEventStatus builds, how TSAEventStore caches
 * and looks up the selected event, activity and instance, and how TSAAuthenticateAPI renews a
 * session without saved credentials. The store tests begin from the select helper's full selection
 * and then change it one level at a time. The renewal test relies on both callbacks running before
 * the assertions.
 */
package com.kr4.ticketsauce;

import com.google.gson.Gson;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.model.checkin.TSAEventStatus;
import com.kr4.ticketsauce.model.user.UserEventPermission;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the event list, dashboard and session rest on: the attendance text, the store's cached selection, renewal without credentials. */
public class EventRulesTest extends AppTest {

    /**
     * Builds a status holding only the two counts and renders it with the permissions parsed from
     * JSON. A null permissions string is passed on as null rather than parsed.
     */
    private static String status(int redeemed, int total, String permissions) {
        TSAEventStatus status = new TSAEventStatus();
        status.setRedeemed((double) redeemed);
        status.setTotal((double) total);
        return status.getStatusStringWithPermissions(permissions == null ? null : new Gson().fromJson(permissions, UserEventPermission.class));
    }

    @Test
    public void attendanceTextShowsCountsOnlyToThoseAllowedAndAlwaysAPercent() {
        String display = "{\"can_display_check_in\":true}";
        // 25 of 40 is 0.625, shown with two decimals as 62.50%. The display flag adds the raw
        // counts in front.
        assertEquals("Attendance: 25/40 62.50%", status(25, 40, display));
        // A permission without can_display_check_in still gets the percentage but not the counts.
        assertEquals("Attendance: 62.50%", status(25, 40, "{\"can_checkin\":true}"));
        // With no permissions at all, the text is only the placeholder, with no percentage.
        assertEquals("??", status(25, 40, null));
        // Zero redeemed is still a normal result: the counts plus 0.00%, not the placeholder.
        assertEquals("Attendance: 0/40 0.00%", status(0, 40, display));
    }

    @Test
    public void storeCachesTheSelectedIdsAndRestoresOnlyAFullSelection() {
        // Event 101, activity 111 and instance 1111 give the full three-level selection, so the
        // level is 2.
        select("101", "111", "1111");
        TSAEventStore store = TSAEventStore.getInstance();
        assertTrue(store.canRestoreState());
        assertEquals(Integer.valueOf(2), store.getLevel());

        // Clearing only the instance nulls its cached id but keeps the other two ids. The level
        // falls to 1, and restoring is then refused.
        store.setSelectedInstance(null);
        assertEquals("101/111/null", store.getCachedEventId() + "/" + store.getCachedActivityId() + "/" + store.getCachedInstanceId());
        assertFalse(store.canRestoreState());
        assertEquals(Integer.valueOf(1), store.getLevel());

        // Instance 1112 without an activity still reports level 2, so the level follows the
        // deepest selection, not the chain above it.
        store.setSelectedInstance(store.getEventActivityInstanceById("1112"));
        store.setSelectedActivity(null);
        assertFalse(store.canRestoreState());
        assertEquals("the instance alone still counts as the deepest level", Integer.valueOf(2), store.getLevel());
        // With nothing below the event, the level is 0, but the cached event id survives.
        store.setSelectedInstance(null);
        assertEquals(Integer.valueOf(0), store.getLevel());
        assertEquals("101", store.getCachedEventId());
    }

    @Test
    public void storeFindsAnInstanceOfAnotherActivityUnlessTheActivityIsNamed() {
        select("101", "111", "1111");
        TSAEventStore store = TSAEventStore.getInstance();
        // The one-argument lookup searches every activity of the event, so it finds 1121 of
        // activity 112 while 111 is selected.
        assertEquals("Sat, Jun 6, 2026 1:00 PM", store.getEventActivityInstanceById("1121").getDateSummary());
        // Naming an activity confines the search to it, so 1121 under 111 is null.
        assertNull(store.getEventActivityInstanceById("111", "1121"));
        assertEquals("1121", store.getEventActivityInstanceById("112", "1121").getId());
        // Ids from another event are not found by either lookup.
        assertNull(store.getEventActivityInstanceById("2111"));
        assertNull(store.getEventActivityById("211"));
    }

    @Test
    public void renewalWithoutCredentialsFailsAtOnceWithoutAToken() {
        TSAAuthenticateAPI auth = TSAAuthenticateAPI.getInstance();
        List<String> failures = new ArrayList<>();
        // Each callback only records what happened, so the final list shows both the order and the
        // outcome of the calls.
        auth.reauthenticate(new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                failures.add("signed in");
            }

            @Override
            public void failure(RetrofitError error) {
                failures.add(error.getMessage());
            }
        });
        auth.setUsername(MANAGER); // in memory only: renewal reads the keystore
        auth.setPassword(MANAGER_PASSWORD);
        // Even with a username and password set in memory, the conditional renewal fails like the
        // plain one.
        auth.reauthenticateIfNeeded(new Callback<Boolean>() {
            @Override
            public void success(Boolean renewed, Response response) {
                failures.add("renewed " + renewed);
            }

            @Override
            public void failure(RetrofitError error) {
                failures.add(error.getMessage());
            }
        });
        // Both messages are already in the list, in call order, so both failures were reported
        // synchronously, before any network work.
        assertEquals("[Username or password are not set, Cannot reauth.]", failures.toString());
        assertNull(auth.getAccessToken());
        assertFalse(auth.isAuthenticated());
    }
}
