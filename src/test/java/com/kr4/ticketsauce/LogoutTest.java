/*
 * Drives logout from the event list. The first test signs in through MainActivity's form, opens an
 * event's dashboard, then cancels and later confirms the logout dialog. It checks that only
 * confirming finishes the list and clears the store's selection, while the sign-in screen stays
 * open. The second test checks that a logout dialog does not come back when its screen is
 * recreated.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.kr4.ticketsauce.activities.EventListActivity;
import com.kr4.ticketsauce.activities.MainActivity;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out from the event list (back at its top level, then the dialog) and return to sign in. */
public class LogoutTest extends AppTest {

    /**
     * Tapping back at the list's top level shows the dialog fragment. Idling the main looper runs
     * the pending fragment transaction, so the fragment can then be found by its tag. Each call
     * opens a fresh dialog, so a test can call it once per button it wants to press.
     */
    private static Dialog logoutDialog(EventListActivity list) {
        list.findViewById(R.id.headerBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("LogoutDialogFragment");
        assertNotNull("no logout dialog", shown);
        assertEquals("Are you sure you want to logout?",
                ((TextView) shown.getDialog().findViewById(R.id.dialogMessage)).getText().toString());
        return shown.getDialog();
    }

    @Test
    public void confirmedLogoutClosesTheListAndClearsTheSelection() {
        // Signing in through the real form keeps MainActivity as the activity that started the
        // list, so the test can later check that logout leaves it open.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(MANAGER);
        ((EditText) main.findViewById(R.id.password)).setText(MANAGER_PASSWORD);
        main.findViewById(R.id.signInButton).performClick();
        EventListActivity list = start(EventListActivity.class, AppHost.waitForStartedActivity(main));

        ListView events = list.findViewById(R.id.listView);
        events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1); // Hamlet: straight to its dashboard
        // The dashboard's start shows that the tap selected a full event, activity and instance,
        // which is what makes the store restorable.
        waitFor(() -> shadowOf(list).getNextStartedActivity() != null);
        assertTrue(TSAEventStore.getInstance().canRestoreState());

        Dialog cancelled = logoutDialog(list);
        // Cancel must leave both the list and the stored selection untouched.
        cancelled.findViewById(R.id.charity_cancel).performClick();
        assertFalse(list.isFinishing());
        assertNotNull(TSAEventStore.getInstance().getSelectedInstance());

        Dialog confirmed = logoutDialog(list);
        // OK finishes the list and clears the activity and instance, so the store can no longer
        // restore a selection.
        confirmed.findViewById(R.id.charity_ok).performClick();
        assertTrue(list.isFinishing());
        TSAEventStore store = TSAEventStore.getInstance();
        assertNull(store.getSelectedActivity());
        assertNull(store.getSelectedInstance());
        assertFalse(store.canRestoreState());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aLogoutDialogRecreatedWithTheScreenClosesRatherThanShowBlank() {
        // Signs in without the form, since only the list screen matters here.
        signIn(MANAGER, MANAGER_PASSWORD);
        ActivityController<EventListActivity> screen = Robolectric.buildActivity(EventListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class)).setup();
        logoutDialog(screen.get());
        // Recreating destroys the activity and builds a new one, and the fragment manager would
        // restore the dialog fragment with it. After the looper idles, the new screen must hold no
        // fragment with that tag.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("LogoutDialogFragment"));
    }
}
