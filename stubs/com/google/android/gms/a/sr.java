package com.google.android.gms.a;

import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads logger; the ad service is not rebuilt here. It writes to the
 * Android log only.
 */
public class sr {
    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
