/*
 * Checks product barcodes in both directions. A saved product's card must show an image that zxing
 * reads back as its EAN, and the cart and product editor must accept a code that is typed or seen
 * by the camera. The camera is fed through a system property naming a PNG that zxing's writer
 * drew, and noFrame clears that property after each test. A stocked product saved before startMain
 * is what lets a typed or scanned code resolve to a cart line.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * Thirteen digits, the length EAN-13 needs; the same value is saved on the product, drawn for
     * the camera and expected back from the reader.
     */
    private static final String EAN = "5901234123457";

    @After
    public void noFrame() {
        // Cleared after every test; otherwise a frame set by showCamera would stay for every later
        // test in the same JVM.
        System.clearProperty(BarcodeView.FRAME);
    }

    // A stocked product with this EAN-13 barcode, saved before the app starts.
    private static void saveProduct() {
        Product p = new Product();
        p.setProductName("Tea");
        p.setSellingPrice(2);
        p.stock = 10;
        p.setBarcode(EAN);
        p.setBarcodeFormat("EAN_13");
        save("products", p.toContentValues());
    }

    // The picture the camera stand-in sees: the code drawn by zxing's writer.
    private static void showCamera(String code, BarcodeFormat format) throws Exception {
        // deleteOnExit keeps the file until the JVM ends, so the scanner can still read it while
        // the test runs; 300 by 150 is only the size handed to the encoder.
        File png = File.createTempFile("frame", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            new BarcodeEncoder().createBitmap(new MultiFormatWriter().encode(code, format, 300, 150, null))
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(BarcodeView.FRAME, png.getPath());
    }

    private static View openCartScanner(MainActivity main) {
        click(main.cartFragment.getView(), R.id.barcodeBtn);
        return dialogView();
    }

    private static void pickQuantity(String qty) {
        View picker = dialogView();
        type(picker, R.id.qtyTxt, qty);
        click(picker, R.id.confirmBtn);
    }

    private static CartObj onlyCartLine(MainActivity main) {
        ListView lines = main.cartFragment.getView().findViewById(R.id.productList);
        // Asserting exactly one line also proves the product was not added twice.
        assertEquals(1, lines.getAdapter().getCount());
        return (CartObj) lines.getAdapter().getItem(0);
    }

    @Test
    public void productCardShowsItsBarcode() throws Exception {
        saveProduct();
        tapRow(tab(startMain(null), 0), R.id.productList, 1, false);
        ImageView img = dialogView().findViewById(R.id.barcodeImg);
        Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // The drawable's own pixels go through zxing's reader, so the test passes only if the
        // shown image is a readable barcode of the saved EAN, not just any picture.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals(EAN, new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    @Test
    public void typedCodeAddsProductWithItsQuantity() throws Exception {
        saveProduct();
        MainActivity main = startMain(null);
        View scanner = openCartScanner(main);
        type(scanner, R.id.barcodeTxt, EAN);
        click(scanner, R.id.confirmBtn);
        pickQuantity("3");
        CartObj line = onlyCartLine(main);
        assertEquals("Tea", line.name);
        // Zero tolerance: the typed "3" must arrive unchanged as the line's quantity.
        assertEquals(3, line.quantity, 0);
    }

    @Test
    public void scannedPictureAddsProduct() throws Exception {
        saveProduct();
        showCamera(EAN, BarcodeFormat.EAN_13);
        MainActivity main = startMain(null);
        // Nothing is typed here: the dialog's camera reads the frame set above, and the quantity
        // picker follows.
        openCartScanner(main);
        pickQuantity("2");
        CartObj line = onlyCartLine(main);
        assertEquals("Tea", line.name);
        assertEquals(2, line.quantity, 0);
    }

    @Test
    public void unknownTypedCodeShowsInvalidMessage() throws Exception {
        MainActivity main = startMain(null);
        View scanner = openCartScanner(main);
        // "12345" matches no saved product, so the invalid-code message shows and the cart stays
        // empty.
        type(scanner, R.id.barcodeTxt, "12345");
        click(scanner, R.id.confirmBtn);
        assertNotNull(withText(dialogView(), app().getString(R.string.barcode_invalid)));
        assertEquals(0, ((ListView) main.cartFragment.getView().findViewById(R.id.productList)).getAdapter().getCount());
    }

    @Test
    public void editorScanFillsCodeAndFormat() throws Exception {
        // No product is saved, because in the editor a scan only fills the code and its format;
        // the format shown is the zxing enum's name.
        showCamera("SHOP-42", BarcodeFormat.QR_CODE);
        MainActivity main = startMain(null);
        click(tab(main, 0), R.id.addBtn);
        View editor = dialogView();
        click(editor, R.id.barcodeBtn);
        assertEquals("SHOP-42", text(editor, R.id.barcodeTxt));
        assertEquals("QR_CODE", ((Spinner) editor.findViewById(R.id.barcodeFormatList)).getSelectedItem());
    }
}
