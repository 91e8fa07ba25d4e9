package com.google.android.gms.analytics.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics screen-view hit builder; the service is not rebuilt here.
 */
public class b_2 {
    /** A new mutable map describing a screen-view hit. */
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        return hit;
    }
}
