package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads interface of things that load an AdRequest; the ad service
 * is not rebuilt here.
 */
public interface d {
    void loadAd(AdRequest request);
}
