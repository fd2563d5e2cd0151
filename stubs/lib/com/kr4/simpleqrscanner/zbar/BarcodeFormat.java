// Stand-in for the maker's QR scanner library (com.kr4.simpleqrscanner), which no registry
// serves: a barcode symbology by its ZBar id (64 is QR code).
package com.kr4.simpleqrscanner.zbar;

public class BarcodeFormat {
    public static final BarcodeFormat NONE = new BarcodeFormat(0, "NONE");
    public static final BarcodeFormat QRCODE = new BarcodeFormat(64, "QRCODE");

    private final int id;
    private final String name;

    private BarcodeFormat(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Answers the format with the given ZBar id, or NONE for an id it does not know.
     */
    public static BarcodeFormat getFormatById(int id) {
        return id == QRCODE.id ? QRCODE : NONE;
    }
}
