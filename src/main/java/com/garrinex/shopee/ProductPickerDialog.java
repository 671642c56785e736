package com.garrinex.shopee;
public class ProductPickerDialog extends android.support.v4.app.e { public interface Listener { void onProductsSelected(java.util.Collection<Product> s); } public Listener listener; public boolean salesMode;
 public static ProductPickerDialog newInstance(android.os.Bundle b, int t){return null;} }
