/*
 * Tests the CameraX and ML Kit scanner screen against the API server that AppTest starts. One test
 * feeds a decoded barcode straight into the screen's private onBarcodesRead and checks the
 * redeemed ticket both on screen and through ScanTest.serverTicket. One grants the camera
 * permission through the result callback and checks that a camera provider then exists. One checks
 * that when a rationale is due, the permission is requested only from the snackbar action. Each
 * test first starts ML Kit and selects event 101, activity 111 and instance 1111.
 */
package com.kr4.ticketsauce;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.kr4.ticketsauce.activities.CaptureQRActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A barcode read by the CameraX + ML Kit scanner screen is redeemed. */
public class CaptureScanTest extends AppTest {

    /** A barcode as ML Kit's decoder answers it: a QR code of text with the given raw value. */
    private static Barcode barcode(String rawValue) {
        // A dynamic proxy implements BarcodeSource, so no real decoder is needed. Raw and display
        // value both return rawValue, the format is QR and the value type is text. Any other
        // method returns null, which works only for methods whose return type is an object.
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRawValue":
                        case "getDisplayValue":
                            return rawValue;
                        case "getFormat":
                            return Barcode.FORMAT_QR_CODE;
                        case "getValueType":
                            return Barcode.TYPE_TEXT;
                        default:
                            return null;
                    }
                });
        // The proxy is wrapped in an ordinary Barcode, which is the type the screen receives.
        return new Barcode(source);
    }

    /** Starts ML Kit once in this test JVM, as its init provider does when the app starts on a device. */
    private static void startMlKit() {
        try {
            // Throws IllegalStateException while ML Kit is not initialized; only then is the init
            // provider run, so repeated calls in one JVM start it at most once.
            MlKitContext.getInstance();
        } catch (IllegalStateException notStarted) {
            // Sets up MlKitInitProvider under the given authority, which runs its startup code the
            // way a device does at app start.
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.kr4.ticketsauce.mlkitinitprovider");
        }
    }

    @Test
    public void barcodeReadByTheAnalyzerIsRedeemed() throws Exception {
        startMlKit();
        // Granted before the screen starts, so the screen has the camera permission from the
        // outset. The permission test below relies on the opposite.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Signs in and fills TSAEventStore with the same ids that the intent carries.
        select("101", "111", "1111");
        CaptureQRActivity capture = start(CaptureQRActivity.class,
                CaptureQRActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
        // The screen must not have finished itself while starting with these ids.
        assertFalse(capture.isFinishing());

        // The analyzer's success path, as ML Kit calls it with the barcodes it read from a frame.
        Method read = CaptureQRActivity.class.getDeclaredMethod("onBarcodesRead", ImageAnalysis.class, java.util.List.class);
        read.setAccessible(true);
        // A fresh ImageAnalysis and a single barcode whose raw value is 1001-3.
        read.invoke(capture, new ImageAnalysis.Builder().build(), Collections.singletonList(barcode("1001-3")));

        // Redemption completes asynchronously through the API, so the test waits for the success
        // view instead of asserting at once.
        waitFor(() -> capture.findViewById(R.id.redeemSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.ticketInfoContainer).getVisibility());
        assertEquals(View.GONE, capture.findViewById(R.id.alreadyRedeemed).getVisibility());
        assertEquals("Ann Lee", ((TextView) capture.findViewById(R.id.ticketName)).getText().toString());
        // The redemption must also be visible through ScanTest.serverTicket, not only on screen.
        assertTrue(ScanTest.serverTicket("101", "1001-3").isRedeemed());
    }

    @Test
    public void allowingTheCameraOnFirstUseStartsTheScanner() throws Exception {
        startMlKit();
        select("101", "111", "1111");
        CaptureQRActivity capture = start(CaptureQRActivity.class,
                CaptureQRActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
        // No permission has been granted in this test, so starting the screen records a camera
        // permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        Field cameraProvider = CaptureQRActivity.class.getDeclaredField("cameraProvider");
        cameraProvider.setAccessible(true);
        // Read by reflection from the private cameraProvider field; null shows the camera was not
        // started before the user allowed it.
        assertNull(cameraProvider.get(capture));

        // The user allows the camera in the system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answers the recorded request with the same request code and permissions and a granted
        // result.
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(cameraProvider.get(capture));
        assertFalse(capture.isFinishing());
    }

    @Test
    public void afterADenialTheRationaleAsksForTheCameraAgain() {
        startMlKit();
        // Makes shouldShowRequestPermissionRationale true for the camera, the state after an
        // earlier denial.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        select("101", "111", "1111");
        CaptureQRActivity capture = start(CaptureQRActivity.class,
                CaptureQRActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
        // With a rationale due, the screen requests nothing when it starts.
        assertNull(shadowOf(capture).getLastRequestedPermission());

        // Runs the pending main-looper tasks so the snackbar is shown before its action button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the snackbar action must lead to a new camera permission request.
        capture.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
    }
}
