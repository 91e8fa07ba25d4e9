package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdListener; the ad service is not rebuilt here. No ad
 * events ever arrive.
 */
public abstract class AdListener {
}
