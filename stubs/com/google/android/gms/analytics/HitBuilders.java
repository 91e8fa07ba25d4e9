package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * Stand-in for the Google Analytics screen-view hit builder; the service is not rebuilt here.
     */
    public static class ScreenViewBuilder {
        /** A new mutable map describing a screen-view hit. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
