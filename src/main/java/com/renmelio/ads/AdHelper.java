/*
 * Builds AdMob ad requests and drives the pause, resume and destroy lifecycle of AdView banners. A
 * device counts as a test device when its id from AppUtils appears in a fixed list. That answer is
 * computed once and then kept in static fields for the rest of the process. buildAdRequest is the
 * one place where requests are made, and both loadAd and loadAdRequest go through it.
 */
package com.renmelio.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.d;
import com.renmelio.util.AppUtils;
import com.renmelio.util.CommonUtils;

public class AdHelper {

    /**
     * Ids are compared by exact, case-sensitive string equality in matchesTestDevice.
     */
    private static String[] testDeviceIds = {
        "0000000000000001",
        "0000000000000002",
        "0000000000000003",
        "0000000000000004",
        "0000000000000005",
        "0000000000000006",
        "0000000000000007",
        "0000000000000008",
        "0000000000000009",
        "000000000000000a",
        "000000000000000b",
        "000000000000000c",
    };

    /**
     * Remembers the last id that matched, so a repeated lookup of that id skips the loop.
     */
    static private String matchedId = null;
    /**
     * Once true, isTestDevice never reads the device id again, even for another Context.
     */
    static private boolean checked = false;
    static private boolean isTestDevice = false;
    
    /**
     * The context must be an Activity or the cast throws; if the view id isn't found, nothing is
     * loaded.
     */
    static public void loadAd(Context context, int idResView) {
        AdView adView = (AdView)((Activity)context).findViewById(idResView);
        if (adView != null) {
            AdRequest adRequest = buildAdRequest(context);

            // The timing covers only the synchronous part of the loadAd call.
            long startTime = System.currentTimeMillis();
            adView.loadAd(adRequest);
            long runTime = System.currentTimeMillis() - startTime;
            boolean isTestingMode = adRequest.isTestDevice(context);

            Log.d("google_helper.AdRequest", "AdMob isTestDevice = " + isTestingMode + ", loadAd = " + runTime);
            if (isTestingMode) {
                adView.resume();
            }
        }
    }

    static public void loadAdRequest(Context context, d adTarget) {
        AdRequest adRequest = buildAdRequest(context);
        adTarget.loadAd(adRequest);
    }
    
    static public void resumeAd(View adView) {
        if (adView != null && !isTestDevice(adView.getContext())) {
            ((AdView)adView).resume();
        }
    }

    /**
     * Caches on first call; with a null device id, matchesTestDevice returns false and that false
     * is kept.
     */
    static public boolean isTestDevice(Context context) {
        if (!checked) {
            isTestDevice = matchesTestDevice(AppUtils.getDeviceId(context));
            checked = true;
        }
        return isTestDevice;
    }

    static public boolean matchesTestDevice(String deviceId) {
        if (matchedId != null && matchedId.equals(deviceId))
            return true;

        for (String id: testDeviceIds) {
            if (id.equals(deviceId)) {
                matchedId = deviceId;
                return true;
            }
        }
        return false;
    }
    
    static private AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (isTestDevice(context)) {
            String deviceId = AppUtils.getDeviceId(context);
            // The SDK matches test devices by the uppercase MD5 hex of the device id, so the hash
            // is taken from the same id that matchesTestDevice checked.
            builder.addTestDevice(CommonUtils.md5(deviceId).toUpperCase());
        }
        AdRequest adRequest = builder.build();
        // A version name ending in "x", such as "1.2x", marks a non-release build, and a toast
        // warns when such a build gets a request the SDK doesn't treat as test.
        boolean testBuild = AppUtils.getVersionName(context).endsWith("x");
        boolean testAd = adRequest.isTestDevice(context);
        if (testBuild && !testAd) {
            Toast.makeText(context, "active ad unit on non-release version", Toast.LENGTH_LONG).show();
        }
        return adRequest;
    }

    /**
     * Pause is skipped on test devices, but destroyAd always runs; both casts need an AdView.
     */
    static public void pauseAd(View adView) {
        if (adView != null && !isTestDevice(adView.getContext()))
            ((AdView)adView).pause();
    }

    static public void destroyAd(View adView) {
        if (adView != null)
            ((AdView)adView).destroy();
    }
}
