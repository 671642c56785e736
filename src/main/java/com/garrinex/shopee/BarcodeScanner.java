package com.garrinex.shopee;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a barcode with the camera, or takes it typed, and hands it to the listener. Scanning goes
 * on after each result until the listener pauses it.
 */
public final class BarcodeScanner extends android.support.v4.app.DialogFragment {
    public interface Listener {
        void onBarcodeScanned(com.journeyapps.barcodescanner.BarcodeResult result);
        void onBarcodeEntered(String content);
    }

    public Listener listener;
    // Set while a typed code is handed on: a code the user typed and the listener can't use is
    // reported, a camera frame is passed over and scanning goes on.
    public boolean alertOnInvalid;
    private BarcodeView barcodeView;

    // The names are zxing's, as a scan result's format gives them.
    public static BarcodeFormat formatFromName(String name) {
        return BarcodeFormat.valueOf(name);
    }

    public static List<String> formatNames() {
        List<String> names = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) names.add(format.name());
        return names;
    }

    public void pauseScanning() {
        barcodeView.pause();
    }

    public void resumeScanning() {
        barcodeView.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.barcode_scanner, container, false);
        barcodeView = (BarcodeView) v.findViewById(R.id.barcodeView);
        barcodeView.decodeContinuous(new BarcodeView.Callback() {
            @Override
            public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
                alertOnInvalid = false;
                listener.onBarcodeScanned(result);
            }
        });

        final EditText barcodeTxt = (EditText) v.findViewById(R.id.barcodeTxt);
        v.findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = barcodeTxt.getText().toString().trim();
                if (code.length() <= 0) return;
                alertOnInvalid = true;
                listener.onBarcodeEntered(code);
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        resumeScanning();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pauseScanning();
    }
}
