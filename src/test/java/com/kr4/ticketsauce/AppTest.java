/*
 * Base class for the Robolectric tests. Before each test it installs the keystore provider, clears
 * the app's API and store singletons so no state leaks between tests, and starts a new API server
 * on AppHost.PORT; after each test it stops that server. The helpers drive the app the way the
 * screens do: await turns a Retrofit callback into a blocking return, signIn chains authentication
 * and event loading, and select adds the event, activity and instance choice in TSAEventStore.
 * start and startNext build the activities.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.content.Intent;

import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACharitiesAPI;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.api.TSAEventDataApi;
import com.kr4.ticketsauce.api.TSASaleOrderAPI;
import com.kr4.ticketsauce.api.TSAUserAPI;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAActivitiesResponse;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityWrapper;
import com.kr4.ticketsauce.store.TSACheckinStore;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleOrderStore;
import com.kr4.ticketsauce.store.TSAUserStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.AndroidKeyStoreProvider;
import standin.ApiServer;
import standin.AppHost;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: a fresh API stand-in on the port the settings name, the keystore stand-in,
 * and the app's singletons cleared, as after a new start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String MANAGER = "manager@example.com";
    public static final String MANAGER_PASSWORD = "manager-pass";

    protected ApiServer server;

    @Before
    public void startApp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and setup fails. TSASettings is not listed, so the properties it
        // has loaded carry over between tests.
        for (Class<?> singleton : new Class<?>[]{TSAAuthenticateAPI.class, TSAEventDataApi.class, TSACheckinAPI.class,
                TSASaleOrderAPI.class, TSACharitiesAPI.class, TSAUserAPI.class, TSAEventStore.class,
                TSACheckinStore.class, TSASaleOrderStore.class, TSAUserStore.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object passed to set is null.
            instance.set(null, null);
        }
        // Each test gets a new server, and stopServer stops it after the test whatever the
        // outcome.
        server = ApiServer.start(AppHost.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" when AppHost.waitFor gives up before the condition holds.
        assertTrue("timed out", AppHost.waitFor(condition));
    }

    /** Waits for a Retrofit callback and answers its result; a failure fails the test. */
    public static <T> T await(java.util.function.Consumer<Callback<T>> call) {
        // One-element arrays, because the anonymous callback can only capture effectively final
        // locals; the callback writes its outcome through them.
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result[0] = t;
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // The error is stored rather than thrown here, so the failure surfaces on the
                // test's thread after waitFor returns.
                result[0] = error;
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        if (result[0] instanceof RetrofitError) {
            throw new AssertionError("request failed: " + ((RetrofitError) result[0]).getMessage());
        }
        // Unchecked cast: T is erased, so a wrong type argument fails only later, where the result
        // is used.
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Signs in and loads the event list, as the sign-in screen does. */
    public static void signIn(String user, String password) {
        // The explicit type witnesses give cb its callback type for each call. The event list is
        // requested only after authentication has returned, the same order MainActivity uses.
        AppTest.<Map<String, Object>>await(cb -> TSAAuthenticateAPI.getInstance().authenticate(user, password, cb));
        AppTest.<TSAApiResponse<List<TSAEvent>>>await(cb -> TSAEventDataApi.getInstance().loadEventList(cb));
    }

    /** Signs in as the manager and selects the event, activity and instance, as the event list does. */
    public static void select(String eventId, String activityId, String instanceId) {
        signIn(MANAGER, MANAGER_PASSWORD);
        TSAEventStore store = TSAEventStore.getInstance();
        // Uses the event list that signIn loaded; an unknown id gives null here. Each setSelected
        // call also writes its id to the store's preferences.
        store.setSelectedEvent(store.getEventByID(eventId));
        TSAActivitiesResponse activities = AppTest.<TSAApiResponse<TSAActivitiesResponse>>await(
                cb -> TSAEventDataApi.getInstance().loadEventActivityList(eventId, cb)).getData();
        TSAEventActivityWrapper wrapper = activities.getActivityWrapperWithId(activityId);
        store.setSelectedActivity(wrapper.getActivity());
        // The instance list is set before the instance is looked up because
        // getEventActivityInstanceById searches that list first.
        store.setEventActivityInstanceList(wrapper.getActivityInstance());
        store.setSelectedInstance(store.getEventActivityInstanceById(instanceId));
    }

    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity that comes
        // back is resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, or fails. */
    public static Activity startNext(Activity from) {
        Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        // Null means from recorded no started intent, so the test fails and names the starting
        // class.
        if (next == null) {
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        }
        // AppHost.classOf picks the activity class from the intent, and the same intent is passed
        // on so its extras reach the new activity.
        return start(AppHost.classOf(next), next);
    }
}
