package com.google.android.gms.a;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the Google Mobile Ads view state; the ad service is not rebuilt here. It only keeps
 * the listener, sizes and ad unit id it is given, and loads nothing.
 */
public class hp {
    private AdListener listener;
    private AdSize[] sizes;
    private String adUnitId;

    public AdListener b() {
        return listener;
    }

    public AdSize c() {
        return sizes == null ? null : sizes[0];
    }

    public String e() {
        return adUnitId;
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void a(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
