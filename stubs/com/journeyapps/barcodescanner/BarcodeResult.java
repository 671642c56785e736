// Stands in for the barcode scanner library's scan result and holds zxing core's.
package com.journeyapps.barcodescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class BarcodeResult {
    private final Result result;

    public BarcodeResult(Result result) { this.result = result; }

    public String getText() { return result.getText(); }

    public BarcodeFormat getBarcodeFormat() { return result.getBarcodeFormat(); }
}
