// Stands in for zxing's MultiFormatWriter under its obfuscated name and hands the work to zxing core's.
package com.a.a;

import com.a.a.c.b_2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.Map;

public class l {
    public b_2 a(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
            throws WriterException {
        return new b_2(new MultiFormatWriter().encode(contents, format, width, height, hints));
    }
}
