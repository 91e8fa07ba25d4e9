package com.renmelio.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LinkHandler {

    static private final String MARKET = "market://";
    static private final String STORE_WEB = "https://play.google.com/store/apps/";

    static public void openProduct(Activity activity, String packageName) {
        open(activity, MARKET + "details?id=" + packageName);
    }

    static public boolean isLink(String url) {
        return url.startsWith(MARKET) || url.indexOf("play.google.com/store/apps/details") > 0;
    }

    /**
     * The store link as a market:// link, or null when it names no package.
     */
    static public String extractLink(String url) {
        String id = Uri.parse(url).getQueryParameter("id");
        return id == null ? null : MARKET + "details?id=" + id;
    }

    static public void open(Context context, String link) {
        // Falls back to the store's web page when no app handles the market scheme.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace(MARKET, STORE_WEB))));
        }
    }
}
