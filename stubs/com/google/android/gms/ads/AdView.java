package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads AdView; the ad service is not rebuilt here. An empty view
 * that can be inflated from layouts; it loads and shows no ad.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing; the real AdView fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /** Pause. */
    public void pause() {
    }

    /** Resume. */
    public void resume() {
    }

    /** Destroy. */
    public void destroy() {
    }
}
