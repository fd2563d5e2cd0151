/*
 * Scans QR codes through a camera view and checks tickets in through the check-in API, showing
 * each outcome in an overlay with a sound. A scan reaches handleResult, which stops the camera and
 * asks the API to set the ticket status for the selected activity instance. Replies come back in
 * onLoaderSuccess or onLoaderFailure, the listener callbacks registered in onResume. They store
 * the returned ticket, play a sound, show the overlay or open order detail, and restart the camera
 * through startCameraTask. onCreate takes the selected event, activity and instance from
 * TSAEventStore, and onPause stops the camera, unregisters the listener and releases both sound
 * players.
 */
package com.kr4.ticketsauce.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.kr4.simpleqrscanner.zbar.BarcodeFormat;
import com.kr4.simpleqrscanner.zbar.Result;
import com.kr4.simpleqrscanner.zbar.ZBarScannerView;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.utils.Utils;
import com.kr4.ticketsauce.views.HeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * QRScannerActivity
 * <p>
 * QR Scanner Activity implementation
 */

@Deprecated public class QRScannerActivity extends TSANetworkActivity implements ZBarScannerView.ResultHandler, View.OnClickListener,
                                                                           HeaderView.HeaderClickListener {

    /**
     * Also returned by getContainerTag, so it is the container tag sent with every check-in and
     * lookup request made here.
     */
    private static final String TAG = "QRScannerActivity";

    private ZBarScannerView mScannerView;
    private ProgressBar loadingIndicator;
    private View ticketInfo;
    private TextView ticketName;
    private TextView ticketPromoCode;
    private TSAEvent event;
    private View alreadyRedeemed;
    private View alreadyRedeemedClose;
    private View redeemSuccess;
    private View redeemSuccessClose;
    /**
     * Ticket from the most recent reply. onLoaderFailure sets it to null when a failure carries no
     * result, and showTicketInfo, showTicketDetail and onClick all read it.
     */
    private TSATicket ticket;
    private TSAEventActivity eventActivity;
    private TSAEventActivityInstance eventActivityInstance;
    /**
     * Raw text of the latest scan, kept so a failed ticket lookup can retry the same text as an
     * order lookup.
     */
    private String lastScanned;
    private View ticketInfoContainer;
    /**
     * At most one pending camera start, because startCameraTask cancels the previous task before
     * it creates a new one.
     */
    private AsyncTask<Void, Void, Void> cameraTask;
    private boolean flashOn;
    private ImageView flashImage;
    private MediaPlayer successPlayer;
    private MediaPlayer errorPlayer;
    private LinearLayout scannerContainer;
    private HeaderView headerView;
    private TSAEventStore eventStore;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this camera request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1000;

    /**
     * Packs the three ids as extras. onCreate in this class takes its selection from
     * TSAEventStore, not from these extras.
     */
    public static Intent getIntent(Context context, String eventId, String eventActivityId,
                                   String eventActivityInstanceId) {
        Intent intent = new Intent(context, QRScannerActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityId);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, eventActivityInstanceId);
        return intent;
    }

    @Override public void onCreate(Bundle state) {
        // The permission answer arrives later in onRequestPermissionsResult, which finishes the
        // activity if the camera is denied.
        requestCameraPermission();

        super.onCreate(state);

        eventStore = TSAEventStore.getInstance();
        if (eventStore != null) {
            event = eventStore.getSelectedEvent();
            eventActivity = eventStore.getSelectedActivity();
            eventActivityInstance = eventStore.getSelectedInstance();
        }

        // Without a selected event or a signed-in session the activity finishes before any layout
        // is set or any view is bound.
        if (event == null || !TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        } else {
            setContentView(R.layout.activity_qr_scanner);

            headerView = findViewById(R.id.headerView);
            headerView.setHeaderClickListener(this);

            loadingIndicator = findViewById(R.id.loadingIndicator);
            scannerContainer = findViewById(R.id.scannerContainer);
            ticketInfoContainer = findViewById(R.id.ticketInfoContainer);
            redeemSuccess = findViewById(R.id.redeemSuccess);
            redeemSuccessClose = findViewById(R.id.redeemSuccessClose);
            alreadyRedeemed = findViewById(R.id.alreadyRedeemed);
            alreadyRedeemedClose = findViewById(R.id.alreadyRedeemedClose);
            ticketName = findViewById(R.id.ticketName);
            ticketPromoCode = findViewById(R.id.ticketPromo);
            ticketInfo = findViewById(R.id.ticketInfo);

            alreadyRedeemedClose.setOnClickListener(this);
            redeemSuccessClose.setOnClickListener(this);
            ticketInfo.setOnClickListener(this);

            // The ticket overlay stays hidden until a check-in reply arrives.
            ticketInfoContainer.setVisibility(View.GONE);
            setupScannerView();
        }
    }

    public void setupScannerView() {
        flashOn = false;
        flashImage = findViewById(R.id.flashImage);
        // The flash button stays on devices that have a flash, and also on emulators, where
        // onClick gives it a different action.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || isEmulator()) {
            flashImage.setOnClickListener(this);
        } else {
            flashImage.setVisibility(View.GONE);
        }

        // The scanner view is built in code and placed into scannerContainer, so its size comes
        // from that container.
        mScannerView = new ZBarScannerView(this);

        // QR code format; the list is not applied to the scanner view
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QRCODE);

        scannerContainer.addView(mScannerView);
    }

    @Override public void onResume() {
        super.onResume();

        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        }

        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // A non-null return leaves the loading indicator showing and does not start the camera
        // here. A later reply callback starts it through startCameraTask.
        if (TSACheckinAPI.getInstance().registerListener(this) != null) {
            showLoadingIndicator();
        } else {
            // Start camera on resume
            cancelCameraTask();
            // Any pending task is cancelled first, then the camera is started and stopped
            // directly, then started again through a task, so two queued starts cannot overlap.
            mScannerView.startCamera();
            mScannerView.stopCamera();
            startCameraTask();

            hideLoadingIndicator();
        }
    }

    /**
     * Heuristic that returns true if any of these Build fields matches a known emulator pattern.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
               Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
               Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") ||
               (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
               "google_sdk".equals(Build.PRODUCT);
    }

    @Override public void onPause() {
        super.onPause();

        // The pending task is cancelled before stopCamera, because a cancelled AsyncTask skips
        // onPostExecute, so a queued start cannot reopen the camera after pause.
        cancelCameraTask();
        mScannerView.stopCamera(); // Stop camera on pause

        TSACheckinAPI.getInstance().unregisterListener(this);
        // Both players are released while paused. The play methods create them again on next use.
        if (errorPlayer != null) {
            errorPlayer.release();
            errorPlayer = null;
        }
        if (successPlayer != null) {
            successPlayer.release();
            successPlayer = null;
        }
    }

    /**
     * Hides the old overlay, records the scanned text, shows the loading indicator and sends a
     * set-status request for the selected instance.
     */
    @Override public void handleResult(Result rawResult) {
        hideTicketInfo();

        Log.v(TAG, rawResult.getContents()); // Prints scan results
        Log.v(TAG, rawResult.getBarcodeFormat().getName()); // Prints the scan format (qrcode, pdf417 etc.)

        lastScanned = rawResult.getContents();
        showLoadingIndicator();
        TSAQrCodeScan scan = new TSAQrCodeScan(lastScanned);
        TSACheckinAPI.getInstance().setTicketStatus(this.getContainerTag(), scan, eventActivityInstance, true);
        // The camera stays stopped while the request is in flight, so no second scan reaches this
        // handler. The reply callbacks restart it.
        mScannerView.stopCamera();
    }

    /**
     * Dispatches on the request id. Lookup ids must match exactly, while redeem-status ids only
     * need to start with the constant.
     */
    @Override public void onLoaderSuccess(String requestId, Object result) {
        hideLoadingIndicator();
        if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) {
            ticket = (TSATicket) result;
            // A ticket that is already redeemed gets the error sound and the overlay. An
            // unredeemed one goes straight to a set-status request by its ticket id.
            if (ticket.isRedeemed()) {
                playErrorSound();
                showTicketInfo(); // Just show the dialog and make them click it
            } else {
                showLoadingIndicator();
                TSAQrCodeScan scan = new TSAQrCodeScan(ticket.getTicketID());
                TSACheckinAPI.getInstance()
                             .setTicketStatus(this.getContainerTag(), scan, eventActivityInstance, true);
            }
            // The camera restarts even while that follow-up redeem request is still pending.
            startCameraTask();
        } else if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER)) {
            TSAOrder order = (TSAOrder) result;
            showOrderActivity(order);
        } else if (requestId.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            playSuccessSound();
            ticket = (TSATicket) result;
            showTicketInfo(true); // Just show the dialog and make them click it
            startCameraTask();
        } else {
            startCameraTask();
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was cancelled, and it is treated like a denial,
        // so the activity finishes.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    /**
     * The player is created on first use and reused; the error sound is paused so the two never
     * overlap, and seekTo(0) replays from the start. MediaPlayer.create returns null on failure,
     * and the exception that follows is caught below. On any failure the player is released and
     * cleared, so the next call builds a new one.
     */
    private void playSuccessSound() {
        try {
            if (successPlayer == null) {
                successPlayer = MediaPlayer.create(this, R.raw.success_sound);
            } else if (successPlayer.isPlaying()) {
                successPlayer.pause();
            }
            if (errorPlayer != null && errorPlayer.isPlaying()) {
                errorPlayer.pause();
            }

            successPlayer.seekTo(0);
            successPlayer.start();
        } catch (Exception e) {
            if (successPlayer != null) {
                successPlayer.release();
                successPlayer = null;
            }
            Log.e(TAG, "Error playing success sound: " + e.getMessage());
        }
    }

    /**
     * Same pattern as playSuccessSound with the roles swapped: the success sound is paused so the
     * two sounds never overlap, and a failure releases the player and clears it.
     */
    private void playErrorSound() {
        try {
            if (errorPlayer == null) {
                errorPlayer = MediaPlayer.create(this, R.raw.error_sound);
            } else if (errorPlayer.isPlaying()) {
                errorPlayer.pause();
            }
            if (successPlayer != null && successPlayer.isPlaying()) {
                successPlayer.pause();
            }

            errorPlayer.seekTo(0);
            errorPlayer.start();
        } catch (Exception e) {
            if (errorPlayer != null) {
                errorPlayer.release();
                errorPlayer = null;
            }
            Log.e(TAG, "Error playing error sound: " + e.getMessage());
        }
    }

    @Override public void onLoaderFailure(String requestId, String message) {
        // Passing a null result makes a plain failure clear ticket and hide the overlay.
        onLoaderFailure(requestId, message, null);
    }

    /**
     * A non-null result on failure is taken to be a ticket, so the overlay can still show its
     * details.
     */
    @Override public void onLoaderFailure(String requestId, String message, Object result) {
        if (result != null) {
            ticket = (TSATicket) result;
        } else {
            ticket = null;
            hideTicketInfo();
        }

        if (requestId.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            hideLoadingIndicator();
            // The "already been redeemed" message gets no toast, because the overlay then shows
            // the already-redeemed panel when the returned ticket is marked redeemed.
            if (!message.contains("already been redeemed")) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

            if (ticket != null) {
                showTicketInfo(); // Shown for any failure type that returns a ticket
            } else {
                Toast.makeText(this, "Invalid Ticket", Toast.LENGTH_LONG).show();
            }
            startCameraTask();
        } else if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) {
            // A failed ticket lookup falls back to an order lookup with the same scanned text. The
            // loading indicator stays visible and the camera stays stopped until that reply
            // arrives.
            TSACheckinAPI.getInstance().lookupOrder(this.getContainerTag(), event.getId(), lastScanned);
        } else if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER)) {
            Toast.makeText(this, "Tickets/Order not found", Toast.LENGTH_LONG).show();
            hideLoadingIndicator();
            startCameraTask();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            hideLoadingIndicator();
            startCameraTask();
        }
    }

    private void showTicketInfo() {
        showTicketInfo(false);
    }

    /**
     * Needs ticket to be non-null. The panel is chosen in order: a redeem success shows the
     * success panel, a redeemed ticket shows the already-redeemed panel, and any other ticket
     * shows neither.
     */
    private void showTicketInfo(boolean isRedeemSuccess) {

        ticketInfoContainer.setVisibility(View.VISIBLE);
        if (isRedeemSuccess) {
            alreadyRedeemed.setVisibility(View.GONE);
            redeemSuccess.setVisibility(View.VISIBLE);
        } else if (ticket.isRedeemed()) {
            alreadyRedeemed.setVisibility(View.VISIBLE);
            redeemSuccess.setVisibility(View.GONE);
        } else {
            alreadyRedeemed.setVisibility(View.GONE);
            redeemSuccess.setVisibility(View.GONE);
        }

        ticketName.setText(Utils.toTitleCase(ticket.getName()));

        // A null, empty or whitespace-only promo code is shown as "none".
        if (ticket.getPromoCode() != null && !ticket.getPromoCode().trim().equals(""))
            ticketPromoCode.setText("PROMO CODE: " + ticket.getPromoCode());
        else
            ticketPromoCode.setText("PROMO CODE: none");
    }

    private void hideTicketInfo() {
        ticketInfoContainer.setVisibility(View.GONE);
    }

    private void showTicketDetail() {
        // The ticket is stored in TSACheckinStore and its id is also passed in the intent. The
        // activity and instance must both be non-null here.
        TSACheckinStore.getInstance().setSelectedTicket(ticket);
        startActivity(TicketDetailActivity.getIntent(this, event.getId(), eventActivity.getId(),
                                                     eventActivityInstance.getId(), ticket.getTicketID()));
    }

    private void showOrderActivity(TSAOrder order) {
        startActivity(OrderDetailActivity.getIntent(this, event.getId(), eventActivity.getId(),
                                                    eventActivityInstance.getId(), order));
    }

    @Override public String getContainerTag() {
        return TAG;
    }

    /*
    Starts the camera from a background task instead of directly
     */
    private void startCameraTask() {
        cancelCameraTask();
        // doInBackground does no real work. onPostExecute runs on the main thread, which is where
        // startCamera is called.
        cameraTask = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(0);
                } catch (Exception e) {
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                mScannerView.startCamera();
            }
        };
        cameraTask.execute();
    }

    private void cancelCameraTask() {
        if (cameraTask != null) {
            // cancel(true) keeps onPostExecute from running, so the cancelled task never starts
            // the camera.
            cameraTask.cancel(true);
            cameraTask = null;
        }
    }

    // Consume Menu and Settings key presses
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order of checks matters: a ticket named "Undefined Ticket" is caught before the ticketInfo
     * branch, so tapping its info only hides the overlay. That check calls getName, so the name
     * must be non-null.
     */
    @Override public void onClick(View view) {
        if (view == flashImage) {
            if (isEmulator()) {
                // Picks a sample ticket id; the pick is not used
                String[] tickets = { "586da720-02a0-4604-98ca-47d90ad0a778",
                                     "5a948896-fdb0-4ecd-9045-70b20ab080dc", "586da720-49d0-4662-872e-47d90ad0a778" };
                int rnd = ThreadLocalRandom.current().nextInt(0, tickets.length);
                String sampleTicket = tickets[rnd];
                // On an emulator the flash button stops the camera instead of toggling the flash.
                mScannerView.stopCamera();
            } else {
                // Toggles the flash on the scanner view and swaps the icon to match the new state.
                flashOn = !flashOn;
                mScannerView.setFlash(flashOn);

                if (flashOn) {
                    flashImage.setImageResource(R.drawable.flash_on);
                } else {
                    flashImage.setImageResource(R.drawable.flash_off);
                }
            }
        } else if (view == alreadyRedeemedClose || view == redeemSuccessClose) {
            hideTicketInfo();
        } else if (ticket != null && ticket.getName().equals("Undefined Ticket")) {
            // just hide dialog
            hideTicketInfo();
        } else if (view == ticketInfo && ticket != null) {
            // The overlay is hidden before the detail screen opens, so it is gone when the user
            // comes back.
            ticketInfoContainer.setVisibility(View.GONE);
            showTicketDetail();
        }
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override public void optionClicked() {
        // Opens search for the same event, activity and instance, then finishes, so Back from
        // search does not return to this scanner.
        hideKeyboard();
        startActivity(SearchActivity.getIntent(this, event.getId(), eventActivity.getId(),
                                               eventActivityInstance.getId()));
        finish();
    }
}
