/*
 * Signs in through MainActivity's form and checks where that leads. signInAs builds the screen,
 * fills both fields and clicks the button. On success the started intent opens the event list and
 * the username is cached. On a wrong password no screen is started and the refusal is shown on the
 * sign-in screen.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.widget.EditText;

import com.kr4.ticketsauce.activities.EventListActivity;
import com.kr4.ticketsauce.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign in, then the event list loads. */
public class SignInTest extends AppTest {

    private Activity signInAs(String user, String password) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.signInButton).performClick();
        return main;
    }

    @Test
    public void signInShowsTheEventList() {
        Activity main = signInAs(MANAGER, MANAGER_PASSWORD);
        Activity list = start(EventListActivity.class, AppHost.waitForStartedActivity(main));
        String shown = AppHost.screenText(list);
        assertTrue(shown, shown.contains("Riverside Music Festival") && shown.contains("Modernism Week"));
        // The cached username shows that a successful sign-in keeps the name.
        assertEquals(MANAGER, com.kr4.ticketsauce.api.TSAAuthenticateAPI.getInstance().getCachedUsername());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() {
        Activity main = signInAs(MANAGER, "wrong");
        // A null intent means no next screen was started.
        assertNull(AppHost.waitForStartedActivity(main));
        String shown = AppHost.screenText(main);
        assertTrue(shown, shown.contains("Invalid username or password"));
    }
}
