/*
 * Runs a camera scanner that reads any barcode format and redeems the scanned code through
 * TSACheckinAPI, then shows the outcome and restarts scanning. onCreate reads the selected event,
 * activity and instance from TSAEventStore, then either requests camera permission or calls
 * restartScanner. restartScanner builds an ML Kit client and an analyzer, and startCamera binds
 * both to the back camera. The first barcode read stops the analyzer and goes to handleResult.
 * Replies arrive in onLoaderSuccess or onLoaderFailure, which are registered in onResume and
 * unregistered in onPause, and these update the result panels, play a sound and may restart
 * scanning.
 */
package com.kr4.ticketsauce.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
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

import java.util.List;
import java.util.Objects;

/**
 * The click listener handles the header, the two close buttons of the result banners and the
 * ticket info row, all dispatched by identity in onClick.
 */
public class CaptureQRActivity extends TSANetworkActivity implements View.OnClickListener {

    //==============================================================================================
    // Constants
    //==============================================================================================
    private static final String TAG = "SCAN";

    //==============================================================================================
    // Permission Constants
    //==============================================================================================

    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // CameraX Objects
    private ProcessCameraProvider cameraProvider;
    /**
     * ML Kit client used by the current analyzer; restartScanner replaces it, and the analyzer
     * reads this field at each frame rather than capturing its own copy.
     */
    private BarcodeScanner scanner;

    //==============================================================================================
    //IDs & Data
    //==============================================================================================

    private TSAEvent event;
    private TSAEventActivity eventActivity;
    private TSAEventActivityInstance eventActivityInstance;
    /**
     * Raw value of the most recent barcode; it is reused for the order lookup when the ticket
     * lookup fails.
     */
    private String lastScanned;

    /**
     * Ticket from the latest success reply or failure payload; it is null after a failure without
     * data, which stops the ticket info row from opening details.
     */
    private TSATicket ticket;
    private TSAEventStore eventStore;

    //==============================================================================================
    //UI References
    //==============================================================================================

    private HeaderView headerView;
    private PreviewView previewView;
    private ProgressBar loadingIndicator;
    private View ticketInfoContainer;
    private View redeemSuccess;
    private View redeemSuccessClose;
    private View alreadyRedeemed;
    private View alreadyRedeemedClose;
    private TextView ticketName;
    private TextView ticketPromoCode;
    private View ticketInfo;
    private ImageView ticketInfoChevron;
    private TextView errorTicketText;
    /**
     * Created lazily by the play methods and released in onPause, so each resume starts without
     * players.
     */
    private MediaPlayer successPlayer;
    private MediaPlayer errorPlayer;

    /**
     * Puts the three ids into extras; onCreate itself takes the selection from TSAEventStore, not
     * from these extras.
     */
    public static Intent getIntent(Context context, String eventId, String eventActivityId, String eventActivityInstanceId) {
        Intent intent = new Intent(context, CaptureQRActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        intent.putExtra(EVENT_ACTIVITY_ID, eventActivityId);
        intent.putExtra(EVENT_ACTIVITY_INSTANCE_ID, eventActivityInstanceId);
        return intent;
    }


    /**
     * Setup order matters: the selection and authentication are checked before any view lookup,
     * and the views are bound before the scanner can deliver a result into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        eventStore = TSAEventStore.getInstance();
        if (eventStore != null) {
            event = eventStore.getSelectedEvent();
            eventActivity = eventStore.getSelectedActivity();
            eventActivityInstance = eventStore.getSelectedInstance();
        }

        // Finishing and returning here skips all view binding, so no later method runs against
        // unbound views in this case.
        if (event == null || !TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
            return;
        }

        headerView = findViewById(R.id.headerView);
        headerView.setHeaderClickListener(this);
        Drawable image = AppCompatResources.getDrawable(this, R.drawable.flash_on);
        headerView.setOptionDrawable(image);

        previewView = findViewById(R.id.previewView);

        loadingIndicator = findViewById(R.id.loadingIndicator);
        ticketInfoContainer = findViewById(R.id.ticketInfoContainer);
        redeemSuccess = findViewById(R.id.redeemSuccess);
        redeemSuccessClose = findViewById(R.id.redeemSuccessClose);
        alreadyRedeemed = findViewById(R.id.alreadyRedeemed);
        alreadyRedeemedClose = findViewById(R.id.alreadyRedeemedClose);

        ticketName = findViewById(R.id.ticketName);
        ticketPromoCode = findViewById(R.id.ticketPromo);
        ticketInfo = findViewById(R.id.ticketInfo);
        errorTicketText = findViewById(R.id.textRedeemed);
        ticketInfoChevron = findViewById(R.id.chevron);
        alreadyRedeemedClose.setOnClickListener(this);
        redeemSuccessClose.setOnClickListener(this);
        ticketInfo.setOnClickListener(this);

        // hide tickets info for now (until we have tickets)
        ticketInfoContainer.setVisibility(View.INVISIBLE);
        redeemSuccess.setVisibility(View.INVISIBLE);
        alreadyRedeemed.setVisibility(View.INVISIBLE);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission the scanner starts once it is granted, in
        // onRequestPermissionsResult. restartScanner checks the permission again itself.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCameraAccess();
        } else {
            restartScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TSACheckinAPI checkinAPI = TSACheckinAPI.getInstance();
        // A non-null return from registerListener shows the loading indicator; a null return hides
        // it.
        if (checkinAPI.registerListener(this) != null) {
            showLoadingIndicator();
        } else {
            hideLoadingIndicator();
        }
        // The camera released in onPause is bound again once startCamera has obtained it.
        if (cameraProvider != null) {
            restartScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while paused and bound again in onResume. cameraProvider stays
        // null until startCamera has obtained it.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        TSACheckinAPI checkinAPI = TSACheckinAPI.getInstance();
        checkinAPI.unregisterListener(this);

        // Both players are released, and the play methods recreate them on the next sound.
        if (errorPlayer != null) {
            errorPlayer.release();
            errorPlayer = null;
        }
        if (successPlayer != null) {
            successPlayer.release();
            successPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant of this request code starts the scanner; a denial or an empty result array
        // leaves the preview unbound with no further prompt.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            restartScanner();
        }
    }

    /**
     * Handles the requesting of the camera permission. The request is sent at once when no
     * rationale needs to be shown; otherwise the rationale is shown and its OK sends it.
     */
    private void requestCameraAccess() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the system dialog is requested at once; otherwise an
        // indefinite Snackbar waits for OK before requesting.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = v -> ActivityCompat.requestPermissions(thisActivity, permissions,
                RC_HANDLE_CAMERA_PERM);
        Snackbar.make(previewView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener).show();
    }

    /**
     * Initialize CameraX Camera Provider for preview and analysis
     */
    @SuppressLint("RestrictedApi")
    private void startCamera(ImageAnalysis imageAnalysis) {
        // The provider future is used twice: the listener binds the use cases on the main
        // executor, and the blocking get below stores the provider in the field.
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);

        // The local cameraProvider inside this lambda shadows the field; only the get after the
        // listener assigns the field.
        providerFuture.addListener(() -> {
            try {
                // Listen for provider being ready
                ProcessCameraProvider cameraProvider = providerFuture.get();

                // Set up the view finder use case and binds to lifecycle
                Preview preview = new Preview.Builder().build();
                CameraSelector cameraSelect = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Unbinding first drops the preview and analysis of an earlier start, so a restart
                // rebinds a fresh pair instead of adding to them.
                cameraProvider.unbindAll();
                // Binding to this activity's lifecycle lets CameraX stop the camera when the
                // activity stops; onPause also unbinds explicitly.
                cameraProvider.bindToLifecycle(this, cameraSelect, preview, imageAnalysis);


            } catch (Exception e) {
                Bugfender.e(TAG, "Unable to  set up camera provider" + e);
            }
        }, ContextCompat.getMainExecutor(this));

        // This get blocks the calling thread until the provider is ready, and its failure shows a
        // toast, logs and finishes the activity.
        try {
            cameraProvider = providerFuture.get();
        } catch (Exception e) {
            Toast.makeText(this, "Unable to start camera: " + e,
                    Toast.LENGTH_LONG).show();

            Bugfender.e(TAG, "Unable to start camera provide: " + e);
            finish();
        }
    }

    /**
     * Wraps the raw text in a TSAQrCodeScan and asks the check-in API to set the ticket status for
     * the instance now selected in the store, not the one cached in onCreate.
     */
    private void handleResult(String result) {
        Bugfender.i(TAG, "Scanned: " + result + ".");
        TSAQrCodeScan scan = new TSAQrCodeScan(result);

        TSACheckinAPI checkinAPI = TSACheckinAPI.getInstance();
        TSAEventStore eventStore = TSAEventStore.getInstance();

        TSAEventActivityInstance eventActivityInstance = eventStore.getSelectedInstance();
        // Requests are tagged with getContainerTag, "SCAN", and the reply comes back through the
        // loader callbacks below.
        checkinAPI.setTicketStatus(getContainerTag(), scan, eventActivityInstance, true);
    }

    // ==============================================
    // Listener Callbacks
    // ==============================================
    @Override
    public void onLoaderSuccess(String requestId, Object data) {
        // After a successful ticket lookup, a redeemed ticket plays the error sound and shows the
        // already-redeemed banner; an unredeemed ticket leaves the loading indicator shown.
        hideLoadingIndicator();
        if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) {
            ticket = (TSATicket) data;

            if (ticket.isRedeemed()) {
                playErrorSound();
                showTicketInfo(false);
            } else {
                showLoadingIndicator();
            }
        } else if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER)) {
            TSAOrder order = (TSAOrder) data;
            showOrderActivity(order);
        } else if (requestId.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            playSuccessSound();
            ticket = (TSATicket) data;
            showTicketInfo(true);
        }
        // Every success reply restarts scanning after 2000 ms, about two seconds, including the
        // order lookup that also opens OrderDetailActivity.
        new Handler().postDelayed(this::restartScanner, 2000);
    }

    private void restartScanner() {
        // Sets up an ML Kit barcode scanner with an image analyzer that redeems the first barcode
        // it reads, then starts the camera preview and analysis.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Cannot restart camera source. Permissions are not available");
            return;
        }

        // FORMAT_ALL_FORMATS means any supported barcode type is sent for redemption, not only QR
        // codes.
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                        .build();

        // The client of the previous start is closed, so each restart leaves one open.
        if (scanner != null) {
            scanner.close();
        }
        scanner = BarcodeScanning.getClient(options);

        // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while one is being processed are
        // dropped except the newest, and no new frame is delivered until the current ImageProxy is
        // closed.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(CaptureQRActivity.this), new ImageAnalysis.Analyzer() {
            @SuppressLint("UnsafeExperimentalUsageError")
            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {
                // requireNonNull throws if the proxy holds no media image, so that frame is never
                // passed to the scanner.
                @SuppressLint("UnsafeExperimentalUsageError") InputImage inputImage =
                        InputImage.fromMediaImage(Objects.requireNonNull(imageProxy.getImage()), imageProxy.getImageInfo().getRotationDegrees());
                scanner.process(inputImage)
                        .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {

                            @Override
                            public void onSuccess(List<Barcode> barcodes) {
                                for (Barcode barcode : barcodes) {
                                    Log.d(TAG, "=============== onSuccess: " + barcode.getRawValue());
                                }
                                // The proxy is closed before onBarcodesRead, which frees the frame
                                // even when the analyzer is cleared right after.
                                imageProxy.close();
                                onBarcodesRead(imageAnalysis, barcodes);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Bugfender.e(TAG, "Unable to process image: " + e);
                        // Closing here too keeps frames flowing after a processing error; without
                        // it, analysis would stall on the unclosed proxy.
                        imageProxy.close();
                    }
                });
            }
        });

        // The new analyzer only runs once startCamera binds it together with the preview.
        startCamera(imageAnalysis);
    }

    /**
     * The first barcode read is redeemed; the analyzer stops until the scanner is restarted.
     */
    void onBarcodesRead(ImageAnalysis imageAnalysis, List<Barcode> barcodes) {
        // An empty list leaves the analyzer in place, so scanning continues on the next frame.
        if (!barcodes.isEmpty()) {
            // Clearing the analyzer before the request stops further frames from sending the same
            // code again while the reply is pending.
            imageAnalysis.clearAnalyzer();
            lastScanned = barcodes.get(0).getRawValue();
            handleResult(lastScanned);
        }
    }

    @Override
    public void onLoaderFailure(String requestId, String message) {
        onLoaderFailure(requestId, message, null);
    }

    /**
     * A non-null payload is cast to TSATicket and kept; a null payload clears the ticket and shows
     * the invalid-ticket banner. No branch restarts the scanner, so scanning resumes only through
     * a close button or the next resume.
     */
    @Override
    public void onLoaderFailure(String requestId, String message, Object data) {
        playErrorSound();
        if (data != null) {
            ticket = (TSATicket) data;
        } else {
            ticket = null;
            showErrorDisplay();
        }

        // A failed redeem with a ticket payload shows that ticket in the non-success state, for
        // example the already-redeemed banner when isRedeemed is true.
        if (requestId.startsWith(TSACheckinAPI.REQUEST_ID_SET_REDEEMED_STATUS)) {
            hideLoadingIndicator();
            if (ticket != null) {
                showTicketInfo(false);
            }
        } else if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_TICKET)) {
            // A failed ticket lookup falls back to an order lookup with the same raw value, and
            // its reply arrives through the same callbacks.
            TSACheckinAPI.getInstance().lookupOrder(getContainerTag(), event.getId(), lastScanned);
        } else {
            // Only the order lookup gets a fixed toast; any other request shows the server
            // message.
            if (requestId.equals(TSACheckinAPI.REQUEST_ID_LOOKUP_ORDER)) {
                Toast.makeText(this, "Tickets/Order not found", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            hideLoadingIndicator();
        }
    }

    private void playSuccessSound() {
        try {
            // Only one sound plays at a time: a running player is paused, the other sound is
            // paused, and this one restarts from 0. MediaPlayer.create() returns null on failure.
            // Any exception lands in the catch, which releases and nulls the player so the next
            // call creates a fresh one.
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
     * Mirrors playSuccessSound: the success sound is paused, and this player restarts from 0 or is
     * released and nulled on any exception.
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

    // ==============================================
    // View Click Handlers
    // ==============================================
    @Override
    public void onClick(View v) {
        // Dismissing the already-redeemed banner hides the whole panel and restarts at once, while
        // dismissing success restarts after 2000 ms and leaves the panel visible.
        if (v == alreadyRedeemedClose) {
            hideTicketInfo(true);
            restartScanner();
        } else if (v == redeemSuccessClose) {
            new Handler().postDelayed(this::restartScanner, 2000);
        } else if (v == ticketInfo) {
            // A null ticket, as after a failure without data, makes the row tap do nothing.
            if (ticket != null) {
                showTicketDetail();
            }
        }
    }

    // ==============================================
    // View Display Handlers
    // ==============================================
    private void showLoadingIndicator(){
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator(){
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * true hides the whole container; false hides only the two banners. Every call shown passes
     * true.
     */
    private void hideTicketInfo(Boolean all){
        if (all){
            ticketInfoContainer.setVisibility(View.GONE);
        } else {
            alreadyRedeemed.setVisibility(View.GONE);
            redeemSuccess.setVisibility(View.GONE);
        }
    }

    /**
     * The ticket is put into TSACheckinStore before launch; eventActivity and
     * eventActivityInstance must be non-null here because their ids are read.
     */
    private void showTicketDetail() {
        TSACheckinStore.getInstance().setSelectedTicket(ticket);
        startActivity(TicketDetailActivity.getIntent(this, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), ticket.getTicketID()));
    }

    private void showOrderActivity(TSAOrder order) {
        startActivity(OrderDetailActivity.getIntent(this, event.getId(), eventActivity.getId(), eventActivityInstance.getId(), order));
    }

    /**
     * Uses the already-redeemed banner with the invalid-ticket text, and it clears the name and
     * promo lines and hides the chevron, since no ticket is available to open.
     */
    private void showErrorDisplay() {
        ticketInfoContainer.setVisibility(View.VISIBLE);
        alreadyRedeemed.setVisibility(View.VISIBLE);
        errorTicketText.setText(R.string.invalid_ticket);
        ticketName.setText("");
        ticketPromoCode.setText("");
        redeemSuccess.setVisibility(View.GONE);
        ticketInfoChevron.setVisibility(View.GONE);
    }

    /**
     * The ticket field must be non-null here. success chooses the success banner; otherwise
     * isRedeemed chooses the redeemed banner or hides both.
     */
    private void showTicketInfo(boolean success) {
        ticketInfoContainer.setVisibility(View.VISIBLE);
        ticketInfoChevron.setVisibility(View.VISIBLE);

        if (success) {
            toggleRedeemSuccess();
        } else if (ticket.isRedeemed()) {
            toggleAlreadyRedeemed();
            errorTicketText.setText(R.string.already_redeemed);
        } else {
            alreadyRedeemed.setVisibility(View.GONE);
            redeemSuccess.setVisibility(View.GONE);
        }

        ticketName.setText(Utils.toTitleCase(ticket.getName()));
        // A null or whitespace-only promo code prints "PROMO CODE: none"; for example "  " trims
        // to empty, while "VIP10" prints "PROMO CODE: VIP10".
        if (ticket.getPromoCode() != null && !ticket.getPromoCode().trim().equals("")) {
            ticketPromoCode.setText("PROMO CODE: " + ticket.getPromoCode());
        } else {
            ticketPromoCode.setText("PROMO CODE: none");
        }
    }

    /**
     * Shows the already-redeemed banner and hides the success one.
     */
    private void toggleAlreadyRedeemed() {
        redeemSuccess.setVisibility(View.GONE);
        alreadyRedeemed.setVisibility(View.VISIBLE);
        // The banner starts its own height above its place and slides down over 300 ms; for a
        // height of 120 px it moves from -120 to 0. A view not yet laid out has height 0 and does
        // not slide.
        alreadyRedeemed.setTranslationY(-alreadyRedeemed.getHeight());
        alreadyRedeemed.animate().translationY(0).setDuration(300);
    }

    /**
     * Same slide as toggleAlreadyRedeemed, but the offset is set before the view becomes visible.
     */
    private void toggleRedeemSuccess() {
        alreadyRedeemed.setVisibility(View.GONE);
        redeemSuccess.setTranslationY(-redeemSuccess.getHeight());
        redeemSuccess.setVisibility(View.VISIBLE);
        redeemSuccess.animate().translationY(0).setDuration(300);
    }

    /**
     * The tag returned here, "SCAN", is the one passed with the check-in and order lookup requests
     * and also used for logging.
     */
    @Override
    public String getContainerTag() {
        return TAG;
    }
}
