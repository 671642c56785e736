package com.garrinex.shopee;
public class ServicePickerDialog extends android.support.v4.app.e { public interface Listener { void onServicesSelected(java.util.Collection<Service> s); } public Listener listener;
 public static ServicePickerDialog newInstance(int t){return null;} }
