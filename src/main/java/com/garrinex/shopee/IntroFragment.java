package com.garrinex.shopee;
public class IntroFragment extends android.support.v4.app.f { public interface IntroListener { void onIntroFinished(); } public IntroListener listener; }
