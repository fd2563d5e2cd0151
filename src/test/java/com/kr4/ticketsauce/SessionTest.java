/*
 * Checks token handling. The first two tests get a token that lives one second, sleep past it, and
 * expect the next request to get a new token and succeed. The last two use a search term or a
 * token the server refuses, and expect the screen to finish and the access token to be cleared.
 * The server's lifetime is restored right after authenticating, so only that one token is
 * short-lived.
 */
package com.kr4.ticketsauce;

import android.content.Intent;
import android.widget.ListView;

import com.kr4.ticketsauce.activities.DashboardActivity;
import com.kr4.ticketsauce.activities.EventListActivity;
import com.kr4.ticketsauce.activities.SearchActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.store.TSAEventStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.AppHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An expired token is renewed with the stored credentials; a 401 clears the token and closes the screen. */
public class SessionTest extends AppTest {

    @Test
    public void expiredTokenIsRenewedWithTheStoredCredentialsBeforeTheNextRequest() throws Exception {
        signIn(MANAGER, MANAGER_PASSWORD);
        // Opened under a long-lived token: the list closes when it resumes without a session.
        EventListActivity list = start(EventListActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class));
        TSAAuthenticateAPI auth = TSAAuthenticateAPI.getInstance();
        // The server's lifetime is saved and restored after this one authentication, so the
        // renewal itself gets a normal token.
        long usual = server.getTokenLifetimeSeconds();
        server.setTokenLifetimeSeconds(1);
        AppTest.<Map<String, Object>>await(cb -> auth.authenticate(MANAGER, MANAGER_PASSWORD, cb));
        server.setTokenLifetimeSeconds(usual);
        String expired = auth.getAccessToken();
        // 1.2 s is past the 1 s lifetime, so the token has surely expired.
        Thread.sleep(1200);
        assertFalse(auth.isAuthenticated());
        // Only the keystore still holds the credentials.
        auth.setUsername(null);
        auth.setPassword(null);

        ListView events = list.findViewById(R.id.listView);
        // Tapping the first event sends a request, and the next screen text appearing shows the
        // request succeeded after renewal.
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        waitFor(() -> AppHost.screenText(list).contains("Acoustic Tent"));
        assertNotNull(auth.getAccessToken());
        // The token must be new, not the expired one reused.
        assertNotEquals(expired, auth.getAccessToken());
        assertTrue(auth.isAuthenticated());
    }

    @Test
    public void afterExpiryTheNextStatusChangeGoesOutAsItselfWithARenewedToken() throws Exception {
        select("101", "111", "1111");
        TSAEventActivityInstance instance = TSAEventStore.getInstance().getSelectedInstance();
        // The first status change runs under a valid token, which sets up the adapter that the
        // second change reuses.
        SearchTest.ask(api -> api.setTicketStatus("SearchTest", new TSAQrCodeScan("1001-2"), instance, true));
        long usual = server.getTokenLifetimeSeconds();
        server.setTokenLifetimeSeconds(1);
        AppTest.<Map<String, Object>>await(cb -> TSAAuthenticateAPI.getInstance().authenticate(MANAGER, MANAGER_PASSWORD, cb));
        server.setTokenLifetimeSeconds(usual);
        Thread.sleep(1200);

        // The same cached adapter, and so the same interceptor, serves both status changes.
        assertNull(SearchTest.ask(api -> api.setTicketStatus("SearchTest", new TSAQrCodeScan("1001-3"), instance, true)).error);
        // The second ticket is redeemed on the server, so the renewed token reached it.
        assertTrue(ScanTest.serverTicket("101", "1001-3").isRedeemed());
    }

    @Test
    public void unauthorizedSearchClosesAndClearsTheToken() {
        select("101", "111", "1111");
        SearchActivity search = start(SearchActivity.class,
                SearchActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111", "***++"));
        waitFor(search::isFinishing);
        // The 401 also clears the stored token, not only closing the screen.
        assertNull(TSAAuthenticateAPI.getInstance().getAccessToken());
    }

    @Test
    public void unauthorizedDashboardCloses() {
        select("101", "111", "1111");
        // A token the server never issued gets the dashboard's first request refused.
        TSAAuthenticateAPI.getInstance().setAccessToken("a-token-the-server-does-not-know");
        DashboardActivity dashboard = start(DashboardActivity.class,
                DashboardActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
        waitFor(dashboard::isFinishing);
        assertNull(TSAAuthenticateAPI.getInstance().getAccessToken());
    }
}
