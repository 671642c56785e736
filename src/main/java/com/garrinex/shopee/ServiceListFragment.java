package com.garrinex.shopee;
public class ServiceListFragment extends android.support.v4.app.f {}
