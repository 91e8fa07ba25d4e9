/*
 * Opens YouTube videos, trying the app's scheme first and then the web page, and recognizes watch
 * URLs by their "v" parameter.
 */
package com.renmelio.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.renmelio.util.JsonFetcher;

public class UrlHandler {

    static public void openYouTube(Context context, String videoId, boolean fullScreen) {
        Context baseCtx = context;
        // A non-Activity wrapper is unwrapped one level only.
        if (!(baseCtx instanceof Activity) && baseCtx instanceof ContextWrapper) {
            ContextWrapper cw = (ContextWrapper) context;
            baseCtx = cw.getBaseContext();
        }
        Intent ytIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
        if (fullScreen) {
            ytIntent.putExtra("force_fullscreen", true);
        }
        try {
            baseCtx.startActivity(ytIntent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            baseCtx.startActivity(intent);
        }
    }

    static public boolean isYouTubeUrl(String url) {
        // A match at index 0 doesn't count, so "youtube.com/watch" returns false.
        return (url.indexOf("youtube.com") > 0 && url.indexOf("watch") > 0);
    }

    static public String extractVideoId(String url) {
        return JsonFetcher.getQueryParam(url, "v");
    }
}
