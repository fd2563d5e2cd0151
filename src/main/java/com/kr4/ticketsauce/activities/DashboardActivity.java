/*
 * Runs the dashboard screen for the event, activity and instance currently selected in
 * TSAEventStore, and closes itself when no event is selected. On each resume it registers with the
 * shared API singletons and sends status, partner, charity and organization queries. A successful
 * event status query leads to a user permissions query; that answer enables the buttons, fills the
 * status bar and starts a timed AsyncTask that queries the status again, so the two calls keep
 * cycling while the screen is visible. onPause cancels the pending wait and unregisters the
 * listeners, and the buttons open search, QR scanning or a new sale order.
 */
package com.kr4.ticketsauce.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.saleorder.CreateSaleOrderActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACharitiesAPI;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.api.TSAEventDataApi;
import com.kr4.ticketsauce.api.TSAUserAPI;
import com.kr4.ticketsauce.cardreader.CardReaderSwipeListener;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAEventStatus;
import com.kr4.ticketsauce.model.saleorder.TSACreditCardInfo;
import com.kr4.ticketsauce.model.user.UserEventPermission;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleOrderStore;
import com.kr4.ticketsauce.store.TSAUserStore;
import com.kr4.ticketsauce.views.HeaderView;

public class DashboardActivity extends TSANetworkActivity implements HeaderView.HeaderClickListener, View.OnClickListener, CardReaderSwipeListener {
    /**
     * Request code that onActivityResult checks before it reads a "QR" extra and looks up the
     * matching order or ticket.
     */
    private static final int ACTIVITY_REQUEST_CODE_SCAN = 100;

    public static final String TAG = "DashboardActivity";

    /**
     * Wait in milliseconds between status polls, used by the update task once its first wait has
     * run.
     */
    private static final long STATUS_UPDATE_INTERVAL = 20000;

    private TSAEventStore eventStore;
    private TSAUserStore userStore;

    private View statusBar;
    private ProgressBar progressBar;
    private TextView statusBarText;

    private Button scanQrButton;
    private Button searchButton;
    private Button createOrderButton;

    private EditText searchField;

    private View spinner;
    private TextView spinnerText;
    private TextView eventDateText;

    private TSAEvent event;
    private TSAEventActivity eventActivity;
    private TSAEventActivityInstance eventActivityInstance;
    /**
     * Set by a successful event status query and read by setupStatusBar; it stays null until that
     * query succeeds, and setupStatusBar then returns without changing the bar.
     */
    private TSAEventStatus eventStatus;

    /**
     * The one pending poll task; stopUpdateWait cancels and clears it, so each new task replaces
     * the one before.
     */
    private AsyncTask<Object,Object,Object> updateTask;
    /**
     * Sleep length for the next poll task; onResume sets it to 0 and the task raises it to
     * STATUS_UPDATE_INTERVAL after its first sleep.
     */
    private long updateWaitTime = 0L;

    /**
     * Packs the three ids as extras; onCreate does not read them and takes the selection from
     * TSAEventStore instead.
     */
    public static Intent getIntent(Context context, String eventId, String eventActivityId, String eventActivityInstanceId) {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityId);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, eventActivityInstanceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        eventStore = TSAEventStore.getInstance();

        if (eventStore != null) {
            event = eventStore.getSelectedEvent();
            eventActivity = eventStore.getSelectedActivity();
            eventActivityInstance = eventStore.getSelectedInstance();
            userStore = TSAUserStore.getInstance();
        }

        // A missing event ends the screen before any layout or views are set, so none of the view
        // fields are assigned on this path.
        if (event == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_dashboard);

        headerView = findViewById(R.id.headerView);
        statusBar = findViewById(R.id.statusBar);
        progressBar = findViewById(R.id.progressBar);

        statusBarText = findViewById(R.id.statusBarText);

        scanQrButton = findViewById(R.id.gvQrScan);
        searchButton = findViewById(R.id.searchButton);

        createOrderButton = findViewById(R.id.createButton);

        searchField = findViewById(R.id.searchField);
        spinner = findViewById(R.id.authenticationSpinner);
        spinnerText = findViewById(R.id.authenticationText);
        eventDateText = findViewById(R.id.eventDateText);

        headerView.setTitle(event.getName());
        headerView.setHeaderClickListener(this);

        String tourText = eventActivity.getName();
        // For a dateless event the instance is not read at all, so the text becomes the activity
        // name over the word "Dateless".
        String dateText = event.isDateless() ? "Dateless" : eventActivityInstance.getDateSummary();

        eventDateText.setText(tourText + "\n" + dateText);

        searchButton.setOnClickListener(this);
        createOrderButton.setOnClickListener(this);
        scanQrButton.setOnClickListener(this);

        searchField.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of a press runs the search, so one Enter press searches
                // once; returning false leaves the key event unconsumed.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            doSearch();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancelling the wait here stops a poll from firing while the screen is not visible.
        stopUpdateWait();
        TSAEventDataApi.getInstance().unregisterListener(this);
        TSACheckinAPI.getInstance().unregisterListener(this);
        TSAUserAPI.getInstance().unregisterListener(this);
        TSACharitiesAPI.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With the wait back at 0, a resume sends the status query from loadData, and its
        // permissions answer starts a task that queries the status again at once; only the task
        // after that one waits 20000 ms.
        updateWaitTime = 0;
        TSAEventDataApi.getInstance().registerListener(this);
        TSAUserAPI.getInstance().registerListener(this);
        TSACharitiesAPI.getInstance().registerListener(this);
        loadData();
        hideStatusBar();

        setupCardReader();
    }

    /**
     * Covers the dashboard while loading; setUpDashboardPermissions or a permissions failure hides
     * it again.
     */
    private void showSpinner(String text)
    {
        spinnerText.setText(text);
        spinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner()
    {
        spinner.setVisibility(View.GONE);
    }

    /**
     * Clears the stored access token and closes this screen after telling the user to log in
     * again.
     */
    private void showLogin() {
        TSAAuthenticateAPI.getInstance().setAccessToken(null);
        Bugfender.e(TAG, "Returning to Main Activity as we were unable to authenticate.");
        Toast.makeText(this,"Unable to authenticate, please login again", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onAuthenticationError(String requestId) {
        showLogin();
    }

    /** Shows the loading spinner and sends up the dashboard's network calls */
    private void loadData() {
        // These queries are sent together; only the event status answer feeds the later steps,
        // while the others are just logged on success.
        showSpinner("Loading...");
        getEventStatus();
        queryPartnerData();
        queryEventCharities();
        queryEventOrganization();
    }

    /** Calls the api to get the event status */
    private void getEventStatus() {
        // The instance id is sent as null when there is no instance, unlike the polling task,
        // which requires one.
        TSAEventDataApi.getInstance().queryEventStatus(TAG, event.getId(),eventActivity.getId(),
                eventActivityInstance == null ? null : eventActivityInstance.getId());
    }

    private void queryPartnerData() {
        TSAEventDataApi.getInstance().queryPartnerData(TAG, event.getPartnerId());
    }
    private void queryEventOrganization() {
        TSAEventDataApi.getInstance().queryOrganizationData(TAG, event.getOrganizationId());
    }
    private void queryUserPermissions() {
        TSAUserAPI.getInstance().queryUserPermissions(TAG,event.getId());
    }

    private void queryEventCharities() {
        TSACharitiesAPI.getInstance().getEventCharities(TAG, event.getId());
    }

    /**
     * Each button follows its own permission flag, and hiding the spinner ends the "Loading..."
     * state begun in loadData.
     */
    private void setUpDashboardPermissions(UserEventPermission permissions) {
        createOrderButton.setEnabled(permissions.canCreateOrder());
        scanQrButton.setEnabled(permissions.canCheckin());
        hideSpinner();
    }

    /**
     * Success event from the api calls; the event status leads to the user permissions query,
     * which in turn enables the dashboard and starts the status updates.
     */
    @Override
    public void onLoaderSuccess(String requestId, Object result) {
        switch (requestId) {
            case TSAEventDataApi.REQUEST_ID_QUERY_EVENT_STATUS: {
                Log.d(TAG, "onLoaderSuccess: got event status");
                // Storing the status before asking for permissions lets setupStatusBar use it when
                // the permissions answer arrives.
                eventStatus = (TSAEventStatus)result;
                queryUserPermissions();
            } break;

            case TSAEventDataApi.REQUEST_ID_QUERY_PARTNER_DATA: {
                Log.d(TAG, "onLoaderSuccess: got event partner data");
            } break;
            case TSAEventDataApi.REQUEST_ID_QUERY_ORG_DATA: {
                Log.d(TAG, "onLoaderSuccess: got event organization data");
            } break;

            case TSAUserAPI.REQUEST_GET_USER_PERMISSIONS: {
                Log.d(TAG, "onLoaderSuccess: got user permissions");
                setUpDashboardPermissions((UserEventPermission)result);
                // Each permissions answer starts the next wait, which keeps the poll going.
                startUpdateWait();
                setupStatusBar();
                break;
            }

            // Lookup, charity, partner and organization results are only logged here and change no
            // state.
            case TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER: {
                Log.d(TAG, "onLoaderSuccess: got look up order data");
            } break;
            case TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET: {
                Log.d(TAG, "onLoaderSuccess: got look up ticket data.");
            } break;
            case TSACharitiesAPI.REQUEST_ID_GET_CHARITIES: {
                Log.d(TAG, "onLoaderSuccess: got charities data.");
            }
        }
    }

    @Override
    public void onLoaderFailure(String requestId, String errorText) {
        // Delegates with null data so both overloads share one handler.
        onLoaderFailure(requestId, errorText, null);
    }

    @Override
    public void onLoaderFailure(String requestId, String errorText, Object data) {

        switch (requestId) {
            case TSAEventDataApi.REQUEST_ID_QUERY_EVENT_STATUS: {
                // The bar is hidden and the permission query still follows, so its answer sets the
                // buttons and clears the spinner.
                hideStatusBar();
                queryUserPermissions();
            } break;
            case TSAUserAPI.REQUEST_GET_USER_PERMISSIONS: {
                // With no permissions both action buttons are turned off and the spinner is
                // cleared, and no further wait is started.
                createOrderButton.setEnabled(false);
                scanQrButton.setEnabled(false);
                Toast.makeText(this,"Unable to get user permissions. Sales and Scanning functionality has been disabled. Please reload the event." , Toast.LENGTH_SHORT).show();
                hideSpinner();
                break;
            }
            case TSAEventDataApi.REQUEST_ID_QUERY_PARTNER_DATA:
            // A partner or organization failure turns off only order creation; scanning and the
            // spinner are left as the permission steps set them.
            case TSAEventDataApi.REQUEST_ID_QUERY_ORG_DATA: {
                Log.e(TAG, "Error for request " + requestId + ": " + errorText);
                createOrderButton.setEnabled(false);
                Toast.makeText(this, "Unable to get partner or organization data. Sales have been disabled. Error: " + errorText, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    private void setupStatusBar() {

        if (eventStatus == null) {
            Log.e(TAG, "setupStatusBar: --------event status is null");
            return;
        } else if ( eventStatus.getRedeemed() == null ||  eventStatus.getRedeemed() < 0) {
            hideStatusBar();
        } else {
            statusBar.setVisibility(View.VISIBLE);

            if ( userStore == null ) {
                Bugfender.e(TAG, "UserStore is missing. Check permission api call.");
            } else {
                // The text combines the event status with the permissions held in the user store.
                statusBarText.setText(eventStatus.getStatusStringWithPermissions(userStore.getPermissions()));
            }

            statusBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // The percent is scaled by 100 and truncated; for example a percent of 0.456 gives
            // 45.6, which the int cast turns into a progress of 45.
            progressBar.setProgress((int) (eventStatus.getPercent() * 100));
        }
    }
    private void hideStatusBar() {
        // INVISIBLE keeps the bar's layout space, so hiding it does not shift the views below.
        statusBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the three stored buttons; other views are ignored.
        if (view == searchButton) {
            doSearch();
        } else if (view == createOrderButton) {
            showCreateOrder();
        } else if (view == scanQrButton) {
            showQrActivity();
        }
    }

    private void showQrActivity() {
        hideKeyboard();
        startActivity(QRScannerActivity.getIntent(this, event.getId(), eventActivity.getId(), eventActivityInstance.getId()));
    }

    private void doSearch() {
        hideKeyboard();
        String searchString = searchField.getText().toString();
        // An empty field does nothing; otherwise the field is cleared before the search screen
        // opens with the typed text.
        if ( !searchString.isEmpty() ) {
            searchField.setText("");
            startActivity(SearchActivity.getIntent(this, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), searchString));
        }
    }

    private void showCreateOrder() {
        hideKeyboard();
        searchField.setText("");
        // Clearing the current order in the shared store makes the create screen start without
        // one.
        TSASaleOrderStore.getInstance().setCurrentOrder(null);
        startActivity(CreateSaleOrderActivity.getIntent(this, event.getId()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == ACTIVITY_REQUEST_CODE_SCAN && resultCode == RESULT_OK ) {
            // The scanned code is read from the "QR" extra of the returned intent and sent to the
            // check-in lookup.
            String qrCode = data.getStringExtra("QR");
            TSACheckinAPI.getInstance().lookupOrderOrExactTicket(TAG, event.getId(), qrCode);
        }
    }

    private void startUpdateWait() {
        // Cancelling any earlier task first keeps a single poll pending at a time.
        stopUpdateWait();
        // The poll needs all three selections, so a missing instance stops it here with only a log
        // entry.
        if ( event == null || eventActivity == null || eventActivityInstance == null) {
            Log.e(TAG, "Unable to get current status. Event Store has a null member.");
            return;
        }

        // Polling loop: sleep updateWaitTime, then query the status again. Its success queries
        // permissions, and that success calls startUpdateWait again. The first wait after onResume
        // is 0 ms and later waits are 20000 ms (20 s). A failed permission call ends the loop until
        // the next onResume.
        updateTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // cancel(true) from stopUpdateWait interrupts this sleep; the exception is
                    // logged and the wait length is left unchanged.
                    Thread.sleep(updateWaitTime);
                    updateWaitTime = STATUS_UPDATE_INTERVAL;
                }
                catch(Exception e) {
                    Log.d(TAG, "doInBackground: update task error: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // A task that was cancelled does not reach onPostExecute, so a stopped poll sends
                // no further query.
                TSAEventDataApi.getInstance().queryEventStatus(TAG, event.getId(), eventActivity.getId(), eventActivityInstance.getId());
            }
        }.execute();
    }

    private void stopUpdateWait() {
        if ( updateTask != null ) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    /*
        Card Swipe Reader Listener overrides & methods
     */
    @Override
    public void cardSwiped(TSACreditCardInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void swipeTimedOut() {
        throw new UnsupportedOperationException();
    }


    @Override
    public void readerNotInitializedError(){
        // Only logs the failure and leaves the dashboard usable.
        Log.e(TAG, "readerNotInitializedError: Initialization Error!" );
    }

    @Override
    public void readerConnected() {
        // Uses the application context for the toast rather than this activity.
        Toast.makeText(getApplicationContext(), "Unimag Reader Connected", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void readerDisconnected() {
        Toast.makeText(getApplicationContext(), "Unimag Reader Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void swipeError(String error) {
        throw new UnsupportedOperationException();
    }

    private void setupCardReader() {
    }

    @Override
    public String getContainerTag() {
        // Returns the same TAG string that every query on this screen passes as its first
        // argument.
        return TAG;
    }

}
