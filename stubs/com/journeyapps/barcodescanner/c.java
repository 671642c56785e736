// Stands in for the obfuscated barcode scanner library's scan result and holds zxing core's.
package com.journeyapps.barcodescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class c {
    private final Result result;

    public c(Result result) { this.result = result; }

    public String b() { return result.getText(); }

    public BarcodeFormat d() { return result.getBarcodeFormat(); }
}
