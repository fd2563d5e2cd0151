// Stand-in for the maker's QR scanner library (com.kr4.simpleqrscanner), which no registry
// serves: a barcode symbology, known by its name.
package com.kr4.simpleqrscanner.zbar;

public class BarcodeFormat {
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
