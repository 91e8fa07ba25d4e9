package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd; the ad service is not rebuilt here. It never
 * loads, so it is never shown.
 */
public class InterstitialAd implements d {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Load: nothing is requested. */
    @Override
    public void loadAd(AdRequest request) {
    }

    /** Is loaded. */
    public boolean isLoaded() {
        // Always false; the real ad turns true once loaded.
        return false;
    }

    /** Show. */
    public void show() {
    }
}
