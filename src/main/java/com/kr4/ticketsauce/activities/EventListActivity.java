/*
 * Shows a three-level drill-down list of events (level 0), an event's activities (level 1) and an
 * activity's instances (level 2), all read from the shared TSAEventStore singleton, and opens the
 * dashboard once an event, activity and instance are all chosen. The level is chosen in onCreate
 * from what the store already has selected, and setupListRows rebuilds the rows for that level.
 * Tapping an event starts an asynchronous load through TSAEventDataApi, whose result comes back
 * through the RetrofitNetworkListener callbacks only while this activity is registered, between
 * onResume and onPause. restoreStack can instead reload the cached event, activity and instance
 * IDs from the store and jump straight to the dashboard.
 */
package com.kr4.ticketsauce.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;
import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.simplenetworking.RetrofitNetworkListener;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSAEventDataApi;
import com.kr4.ticketsauce.listrows.LoadingListRow;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAActivitiesResponse;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventListActivity extends TSAActivity implements HeaderView.HeaderClickListener, AdapterView.OnItemClickListener, RetrofitNetworkListener {

    public static final String TAG = "EventListActivity";

    private ListRowAdapter listAdapter;

    /**
     * Field initializers run when the object is constructed, before onCreate, so the store is
     * fetched with the activity as context at that point.
     */
    private TSAEventStore eventStore = TSAEventStore.getInstance(this);

    private ListView eventListView;

    private LoadingListRow selectedRow;

    /**
     * Starts as the store's saved level; onCreate overwrites it whenever an event list exists.
     */
    private Integer level = eventStore.getLevel();

    private ProgressBar spinner;


    /**
     * Builds the launch intent with the event ID under the EVENT_ID key.
     */
    public static Intent getIntent(Context context, String eventID) {
        Intent intent = new Intent(context, EventListActivity.class);
        intent.putExtra(EVENT_ID, eventID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no event list there is nothing to show at any level, so the activity closes.
        if (eventStore.getEventList() != null) {
            if (eventStore.getSelectedEvent() != null) {
                // Clears the selected event's gateway each time this list is created.
                eventStore.getSelectedEvent().setGateway(null);
            }
            setContentView(R.layout.activity_event_list);

            headerView = findViewById(R.id.headerView);
            headerView.setHeaderClickListener(this);

            eventListView = findViewById(R.id.listView);

            listAdapter = new ListRowAdapter(this);
            eventListView.setAdapter(listAdapter);
            eventListView.setOnItemClickListener(this);

            // The deepest selection already in the store picks the level: an instance gives 2,
            // otherwise an activity gives 1, otherwise 0.
            if (eventStore.getSelectedInstance() != null) {
                level = 2;
            } else {
                level = 1;

                if (eventStore.getSelectedActivity() == null) {
                    level = 0;
                }
            }

            setupListRows();

        } else {
            finish();
        }
        // Runs on both branches; when the event list is null, the event-list check inside
        // restoreStack skips the restore.
        restoreStack();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here means load results that arrive while paused are not delivered to this
        // activity; the tapped row's spinner is cleared too, since no result will clear it.
        TSAEventDataApi.getInstance().unregisterListener(this);

        if (selectedRow != null) {
            selectedRow.setLoading(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes when the session is no longer authenticated, before registering for results.
        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        }

        TSAEventDataApi.getInstance().registerListener(this);
    }

    /**
     * Rebuilds the cached selection chain: finds the cached event, reloads its activities, then
     * matches the cached activity and instance IDs, and opens the dashboard only if all three are
     * found.
     */
    private void restoreStack() {
        Log.d(TAG, "stop");
        Log.d(TAG, "current stack: " + eventStore);

        if(eventStore.canRestoreState()) {
            if (eventStore.getEventList() != null && !eventStore.getEventList().isEmpty()) {

                TSAEvent foundEvent = eventStore.getEventByID(eventStore.getCachedEventId());

                if(foundEvent != null) {
                    eventStore.setSelectedEvent(foundEvent);
                    TSAEventDataApi.getInstance().loadEventActivityList(foundEvent.getId(), new Callback<TSAApiResponse<TSAActivitiesResponse>>() {
                        @Override
                        public void success(TSAApiResponse<TSAActivitiesResponse> tsaApiResponse, Response response) {
                            // The cached activity is looked up before this response's activities
                            // are stored.
                            TSAEventActivity foundActivity = eventStore.getEventActivityById(eventStore.getCachedActivityId());

                            if(foundActivity != null) // set activity and instances
                            {
                                eventStore.setSelectedActivity(foundActivity);
                                // Stores the freshly loaded activities and the instances of the
                                // matched activity so later lookups and back navigation use them.
                                eventStore.setEventActivityList(tsaApiResponse.getData().getActivities());

                                TSAEventActivityWrapper activityWrapper = tsaApiResponse.getData().getActivityWrapperWithId(foundActivity.getId());

                                if(activityWrapper != null)
                                {
                                    eventStore.setEventActivityInstanceList(activityWrapper.getActivityInstance());

                                    TSAEventActivityInstance instance = eventStore.getEventActivityInstanceById(foundActivity.getId(), eventStore.getCachedInstanceId());

                                    if(instance != null)
                                    {
                                        eventStore.setSelectedInstance(instance);
                                        // If the wrapper or the instance is missing, nothing else
                                        // happens and the list keeps the rows onCreate built.
                                        showDashboardActivity(foundEvent, foundActivity, instance);
                                    }
                                }
                            }
                            else {
                                // activity invalidated, go to level 0
                                level = 0;
                                setupListRows();
                            }

                            Log.d(TAG, "stop");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Bugfender.e(TAG, "Failed to restore state: " + error);
                            // A failed reload closes the list rather than showing a partial state.
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one row per element of the current level's store list, in list order, so a tapped
     * row's position is also the index into that list; for example, level 1 with three activity
     * wrappers gives three rows titled with each activity's name and summary.
     */
    private void setupListRows() {

        List<ListRow> rows = new ArrayList<ListRow>();

        switch (level) {
            case 0:
                headerView.setTitle(getString(R.string.title_activity_event_list));

                if (eventStore.getEventList() != null) {
                    for (TSAEvent event : eventStore.getEventList()) {
                        LoadingListRow row = new LoadingListRow(event.getName(), event.getFormattedStartDate());
                        rows.add(row);
                    }
                } else {
                    // Returns before setRows, so the adapter keeps whatever rows it last showed.
                    showToast("Unable to load events. Please try again.");
                    return;
                }

                break;
            case 1:
                headerView.setTitle(getString(R.string.title_activity_activity_list));

                if (eventStore.getEventActivityList() != null) {
                    for (TSAEventActivityWrapper w : eventStore.getEventActivityList()) {
                        LoadingListRow row = new LoadingListRow(w.getActivity().getName(), w.getActivity().getSummary());
                        rows.add(row);
                    }
                } else {
                    showToast("Unable to load activities. Please try again.");
                    return;
                }

                break;
            case 2:
                headerView.setTitle(getString(R.string.title_activity_instance_list));

                if (eventStore.getEventActivityInstanceList() != null) {
                    for (TSAEventActivityInstance activityInstance : eventStore.getEventActivityInstanceList()) {
                        LoadingListRow row = new LoadingListRow(activityInstance.getDateSummary(), "");
                        rows.add(row);
                    }
                } else {
                    showToast("Unable to get activity instances. Please try again.");
                    return;
                }

                break;
        }

        // A level outside 0–2 matches no case and leaves an empty row list here.
        listAdapter.setRows(rows);
    }

    @Override
    public void backClicked() {

        // Back moves up one level, but only when the parent level's list has at least one item; at
        // level 0 it offers logout instead.
        switch (level) {
            case 0:
                showLogoutMessage();
                break;
            case 1:

                if (eventStore.getEventList() != null && eventStore.getEventList().size() > 0) {
                    level = 0;
                    setupListRows();
                }
                break;
            case 2:

                if (eventStore.getEventActivityList() != null && eventStore.getEventActivityList().size() > 0) {
                    level = 1;
                    setupListRows();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // Marks the tapped row as loading; selectedRow is kept so later callbacks and onPause can
        // switch the spinner off.
        LoadingListRow row = (LoadingListRow) eventListView.getItemAtPosition(position);

        if (row != null) {
            row.setLoading(true);
            selectedRow = row;
        }

        // refresh and unselect
        eventListView.clearChoices();
        listAdapter.notifyDataSetChanged();

        switch (level) {
            case 0:
                // Stores the chosen event and requests its activities; the list changes only when
                // onLoaderSuccess or a failure callback runs.
                eventStore.setSelectedEvent(eventStore.getEventList().get(position));
                loadEventActivities(eventStore.getSelectedEvent().getId());
                break;
            case 1:
                // Moving from activities to instances needs no network call, because each activity
                // wrapper already carries its instances.
                eventStore.setSelectedActivity(eventStore.getEventActivityList().get(position).getActivity());
                eventStore.setEventActivityInstanceList(eventStore.getEventActivityList().get(position).getActivityInstance());
                level = 2;
                setupListRows();
                break;
            case 2:
                eventStore.setSelectedInstance(eventStore.getEventActivityInstanceList().get(position));
                // Each of the three selections is checked before opening the dashboard; otherwise
                // a toast asks the user to go back.
                if (eventStore.getSelectedEvent() != null && eventStore.getSelectedActivity() != null && eventStore.getSelectedInstance() != null) {
                    showDashboardActivity(eventStore.getSelectedEvent(), eventStore.getSelectedActivity(), eventStore.getSelectedInstance());
                } else {
                    showToast("Unable to load activity instance. Please navigate back and try again.");
                }
                break;
        }
    }

    private void loadEventActivities(String eventID) {
        // Passes TAG as the first argument of the activity load; the result comes back through
        // onLoaderSuccess or onLoaderFailure.
        TSAEventDataApi.getInstance().loadEventActivityList(TAG, eventID);
    }

    @Override
    public void onAuthenticationError(String requestID) {

        // Stops the spinner before reporting which load failed authentication; request IDs other
        // than the two checked only stop the spinner.
        if (selectedRow != null) {
            selectedRow.setLoading(false);
            listAdapter.notifyDataSetChanged();
        }

        if (requestID.equals(TSAEventDataApi.REQUEST_ID_LOAD_EVENT_ACTIVITIES)) {
            showToast("Unable to load event activities, please try again later");
        } else if (requestID.equals(TSAEventDataApi.REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES)) {
            showToast("Unable to load event activity instances, please try again later");
        }
    }

    @Override
    public void onLoaderSuccess(String requestID, Object result) {
        selectedRow.setLoading(false);
        listAdapter.notifyDataSetChanged();

        List<TSAEventActivityWrapper> eventActivities;

        // Only the activities load is handled; other request IDs just stop the spinner.
        if (requestID.equals(TSAEventDataApi.REQUEST_ID_LOAD_EVENT_ACTIVITIES)) {

            eventActivities = (List<TSAEventActivityWrapper>) result;

            // One activity with exactly one instance skips both lists and opens the dashboard; one
            // activity with several instances, or several activities, shows level 1; a null or
            // empty result shows a toast and keeps level 0.
            if (eventActivities != null && eventActivities.size() == 1) {
                TSAEventActivity eventActivity = eventActivities.get(0).getActivity();

                if (eventActivities.get(0).getActivityInstance().size() == 1) {
                    Log.d(TAG, "onLoaderSuccess: ------- eventAct == 1 && instances == 1");
                    TSAEventActivityInstance instance = eventActivities.get(0).getActivityInstance().get(0);

                    eventStore.setSelectedActivity(eventActivity);
                    eventStore.setSelectedInstance(instance);
                    // Both lists are saved so the store matches the selection handed to the
                    // dashboard.
                    eventStore.setEventActivityList(eventActivities);
                    eventStore.setEventActivityInstanceList(eventActivities.get(0).getActivityInstance());

                    showDashboardActivity(eventStore.getSelectedEvent(), eventActivity, instance);
                } else {
                    Log.d(TAG, "onLoaderSuccess: -------- eventAct == 1 && instances > 1");
                    eventStore.setSelectedActivity(eventActivity);
                    level = 1;
                    // Level 1 rows are read from the store's activity list, not from this result.
                    setupListRows();
                }

            } else if (eventActivities != null && eventActivities.size() > 1) {
                Log.d(TAG, "onLoaderSuccess: ----- eventAct > 1");
                level = 1;
                setupListRows();
            } else {
                showToast("There are no event activities for this event");
            }
        }

    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage) {
        // Forwards with a null JSON object so both failure forms share one handler.
        onLoaderFailure(requestID, errorMessage, null);
    }

    @Override
    public void onLoaderFailure(String requestID, String errorMessage, Object jsonObj) {
        selectedRow.setLoading(false);
        listAdapter.notifyDataSetChanged();

        if (requestID.equals(TSAEventDataApi.REQUEST_ID_LOAD_EVENT_ACTIVITIES)) {
            // Only activity-load failures are sent to Bugfender; both kinds of failure show the
            // server's error text in the toast.
            Bugfender.d(TAG, "requestId " + requestID + " result " + errorMessage + " jsonObj " + jsonObj);
            showToast("Unable to load event activities, please try again later. Error: " + errorMessage);
        } else if (requestID.equals(TSAEventDataApi.REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES)) {
            showToast("Unable to load event activity instances, please try again later. Error: " + errorMessage);
        }
    }

    private void showDashboardActivity(TSAEvent event, TSAEventActivity eventActivity, TSAEventActivityInstance instance) {
        // Passes only the three IDs; the dashboard is started on top of this list, and the tapped
        // row's spinner is cleared afterwards.
        startActivity(DashboardActivity.getIntent(this, event.getId(), eventActivity.getId(), instance.getId()));

        if (selectedRow != null) {
            selectedRow.setLoading(false);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public String getContainerTag() {
        return TAG;
    }
}
