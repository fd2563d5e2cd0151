// Stand-in for the maker's QR scanner library (com.kr4.simpleqrscanner), which no registry
// serves: one decoded barcode, its text and format. The host or a test sets it to hand in a scan,
// as the device's camera and decoder would.
package com.kr4.simpleqrscanner.zbar;

public class Result {
    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
