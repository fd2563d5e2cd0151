/*
 * Covers the event list's drill-down from event to activity to instance. Back steps up one level,
 * or offers logout at the top. After a picked date, the list starts the dashboard for it. click
 * simulates a row tap, and assertDashboardFor waits for the next started intent and checks its
 * three ids. restart clears the in-memory TSAEventStore singleton, standing in for a new app
 * start, so the tests can check whether a cached selection opens the dashboard again or is dropped
 * after logout.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.kr4.ticketsauce.activities.DashboardActivity;
import com.kr4.ticketsauce.activities.EventListActivity;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick event, activity and instance; back steps up; a cached selection comes back after a restart. */
public class EventListTest extends AppTest {

    private EventListActivity openList() {
        signIn(MANAGER, MANAGER_PASSWORD);
        return start(EventListActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class));
    }

    private static void click(Activity list, int position) {
        ListView view = list.findViewById(R.id.listView);
        // Uses a row view from the adapter, with the position passed as both position and id, as a
        // real row tap supplies.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private static void back(Activity list) {
        list.findViewById(R.id.headerBack).performClick();
    }

    private static boolean shows(Activity list, String text) {
        return AppHost.screenText(list).contains(text);
    }

    private static void assertDashboardFor(Activity list, String event, String activity, String instance) {
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda; the wait lasts until any
        // activity has been started.
        waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(DashboardActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(event + "/" + activity + "/" + instance, next[0].getStringExtra(TSAActivity.EVENT_ID) + "/"
                + next[0].getStringExtra(TSAActivity.EVENT_ACTIVITY_ID) + "/" + next[0].getStringExtra(TSAActivity.EVENT_ACTIVITY_INSTANCE_ID));
    }

    /** Picks Riverside Music Festival, Main Stage, Sun Jun 7 (101/111/1112). */
    private static void pickRiversideSunday(Activity list) {
        // Event 0 is the festival. Its activities load later, so the test waits for one of their
        // names before picking activity 0 (Main Stage) and then date 1 (Sun Jun 7).
        click(list, 0);
        waitFor(() -> shows(list, "Acoustic Tent"));
        click(list, 0);
        click(list, 1);
        assertDashboardFor(list, "101", "111", "1112");
    }

    /** A new start of the app: the store's memory is gone, its preferences stay. */
    private static void restart() throws Exception {
        // Writing null to the static instance field drops the store held in memory; setAccessible
        // lets the reflective write through whatever access the field declares.
        Field instance = TSAEventStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void picksDownToAnInstanceAndBackStepsUp() {
        EventListActivity list = openList();
        click(list, 0);
        waitFor(() -> shows(list, "Acoustic Tent"));
        // At the activity level only the chosen event's activities are listed, with no other
        // event's name.
        assertTrue(shows(list, "Activities") && shows(list, "Main Stage") && !shows(list, "City Theatre"));
        click(list, 0);
        String dates = AppHost.screenText(list);
        assertTrue(dates, dates.contains("Dates") && dates.contains("Sun, Jun 7, 2026 6:00 PM") && !dates.contains("Acoustic Tent"));
        back(list);
        // One back returns to the activity list and hides the dates.
        assertTrue(shows(list, "Acoustic Tent") && !shows(list, "Sun, Jun 7"));
        back(list);
        assertTrue(shows(list, "City Theatre: Hamlet") && !shows(list, "Acoustic Tent"));
        // Neither the drill-down nor the two backs may start the dashboard.
        assertNull(shadowOf(list).getNextStartedActivity());
        pickRiversideSunday(list);
    }

    @Test
    public void oneActivityWithOneInstanceGoesStraightToTheDashboard() {
        EventListActivity list = openList();
        // Event 102 has one activity with one date, so a single tap skips both lower levels and
        // opens its dashboard.
        click(list, 1);
        assertDashboardFor(list, "102", "211", "2111");
        // The list itself stays at the event level behind the dashboard.
        assertTrue(shows(list, "Design Museum Day Pass"));
    }

    @Test
    public void cachedSelectionIsRestoredAfterARestartUntilLogout() throws Exception {
        pickRiversideSunday(openList());

        restart();
        EventListActivity restored = openList();
        // After the restart, opening the list finds the cached choice and opens its dashboard with
        // no tap.
        assertDashboardFor(restored, "101", "111", "1112");

        back(restored); // the restored list is at its top level: back offers the logout
        // Lets the logout dialog be shown before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("LogoutDialogFragment"))
                .getDialog().findViewById(R.id.charity_ok).performClick();
        // Confirming logout finishes the list.
        assertTrue(restored.isFinishing());

        restart();
        // Logout also cleared the cached selection, so a fresh store has nothing to restore.
        assertFalse(TSAEventStore.getInstance().canRestoreState());
        EventListActivity afterLogout = openList();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing to restore, the list starts no dashboard and shows the events.
        assertNull(shadowOf(afterLogout).getNextStartedActivity());
        assertTrue(shows(afterLogout, "Riverside Music Festival"));
    }

    @Test
    public void restoreOpensNoDashboardForADateOfAnotherActivity() throws Exception {
        EventListActivity list = openList();
        pickRiversideSunday(list);
        back(list);
        // Picking Acoustic Tent changes the cached activity, while the cached date still belongs
        // to Main Stage.
        click(list, 1); // Acoustic Tent: its dates are shown, none picked yet
        assertTrue(shows(list, "Sat, Jun 6, 2026 1:00 PM"));

        restart();
        EventListActivity restored = openList();
        TSAEventStore store = TSAEventStore.getInstance();
        // The wait ends when the store either refuses to restore or has loaded the instance list
        // it would restore from.
        waitFor(() -> !store.canRestoreState() || store.getEventActivityInstanceList() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Because the cached date does not belong to the cached activity, no dashboard may be
        // started.
        assertNull("Acoustic Tent with a Main Stage date", shadowOf(restored).getNextStartedActivity());
    }
}
