// Stands in for the barcode scanner library's encoder: draws a zxing matrix as a bitmap.
package com.journeyapps.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;

public class BarcodeEncoder {
    public Bitmap createBitmap(BitMatrix m) {
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
        return bitmap;
    }
}
