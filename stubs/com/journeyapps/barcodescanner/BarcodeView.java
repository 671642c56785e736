// Stands in for the barcode scanner library's camera view: no camera runs here, so its frame is the picture file the
// system property "standin.camera.frame" names, decoded with zxing core's reader while scanning is on.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeView extends View {
    public static final String FRAME = "standin.camera.frame";

    public interface Callback { void barcodeResult(BarcodeResult result); }

    private Callback callback;
    private boolean scanning;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            BarcodeResult result = decode(System.getProperty(FRAME));
            if (result != null) callback.barcodeResult(result);
            if (scanning) postDelayed(this, 500);
        }
    };

    public BarcodeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void decodeContinuous(Callback callback) { this.callback = callback; }

    public void resume() {
        if (scanning) return;
        scanning = true;
        post(frame);
    }

    public void pause() {
        scanning = false;
        removeCallbacks(frame);
    }

    private static BarcodeResult decode(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new BarcodeResult(new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
