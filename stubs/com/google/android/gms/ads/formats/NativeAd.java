package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Google Mobile Ads NativeAd; the ad service is not rebuilt here. Only the image
 * type is named, and it has no members.
 */
public abstract class NativeAd {
    public static abstract class Image {
    }
}
