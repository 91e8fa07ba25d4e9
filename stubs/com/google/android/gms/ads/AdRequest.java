package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Google Mobile Ads AdRequest; the ad service is not rebuilt here. It only keeps
 * the test device ids; a request with any of them counts as a test request.
 */
public class AdRequest {
    private final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * Any added id gives true here; the real AdRequest checks this device's own id.
     */
    public boolean isTestDevice(Context context) {
        return !testDevices.isEmpty();
    }

    public static class Builder {
        private final Set<String> testDevices = new HashSet<String>();

        /** Adds a test device id. */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<String>(testDevices));
        }
    }
}
