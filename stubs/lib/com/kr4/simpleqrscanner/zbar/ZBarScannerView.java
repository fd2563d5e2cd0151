// Stand-in for the maker's QR scanner library (com.kr4.simpleqrscanner), which no registry
// serves: the camera preview view that decodes barcodes with ZBar. The camera and decoder are a
// device; here the view is a plain placeholder whose colour shows the preview state (black when
// stopped, dark grey while running, light grey with the flash on), and a scan is handed in as a
// Result to the ResultHandler set on it.
package com.kr4.simpleqrscanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    /**
     * Receives each decoded barcode.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraRunning;
    private boolean flash;

    public ZBarScannerView(Context context) {
        super(context);
        showPreviewState();
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        showPreviewState();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraRunning = true;
        showPreviewState();
    }

    public void stopCamera() {
        cameraRunning = false;
        showPreviewState();
    }

    public void setFlash(boolean flag) {
        flash = flag;
        showPreviewState();
    }

    private void showPreviewState() {
        setBackgroundColor(!cameraRunning ? Color.BLACK : flash ? Color.LTGRAY : Color.DKGRAY);
    }
}
