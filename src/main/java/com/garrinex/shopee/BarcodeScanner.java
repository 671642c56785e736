package com.garrinex.shopee;
public class BarcodeScanner extends android.support.v4.app.e {
 public interface Listener { void onBarcodeScanned(com.journeyapps.barcodescanner.c r); void onBarcodeEntered(String c); }
 public interface ScanListener { void onScanned(com.journeyapps.barcodescanner.c r); void onTextEntered(String c); }
 public Listener listener; public ScanListener scanListener; public boolean alertOnInvalid;
 public void pauseScanning(){} public void resumeScanning(){}
 public static com.google.zxing.BarcodeFormat formatFromName(String n){return null;} public static java.util.List<String> formatNames(){return null;} }
