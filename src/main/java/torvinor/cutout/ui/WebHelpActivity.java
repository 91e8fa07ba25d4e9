/*
 * Shows the help page full screen in a WebHelpView and may show an interstitial ad when the screen
 * closes. onCreate builds the view, schedules a rate-limited cache clear, starts loading the ad,
 * and loads the page only on a fresh start. Saving and restoring state passes straight through to
 * the web view. Back presses step through the page history before finishing, and finish uses two
 * static timestamps to decide whether to show the loaded ad.
 */
package torvinor.cutout.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.InterstitialAd;
import com.renmelio.ads.AdHelper;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.WebHelpView;
import com.renmelio.util.AppUtils;
import com.renmelio.util.HelpTipManager;

import torvinor.cutout.R;

public class WebHelpActivity extends Activity {

    private static String logTag = "WebHelpA";
    /**
     * Static, so every instance shares them and they keep their values across activity restarts
     * within one process; both start at 0.
     */
    private static long lastLoadTime = 0, lastAdTime = 0;

    //--------------------------------------------------------------------------
    // Fields

    WebHelpView webView;
    InterstitialAd interstitialAd;

    //--------------------------------------------------------------------------
    // Helpers

    public static void start(Context context) {
        Intent intent = new Intent(context, WebHelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();

        // show the interstitial ad
        long now = System.currentTimeMillis(),
                elapsed  = now - lastLoadTime,
                interval = now - lastAdTime;
        Log.d(logTag, "ELAPSED = " + elapsed + ", INTERVAL = " + interval);
        // The ad shows only if it has loaded and both time checks pass. The interval check needs 5
        // * 60000 ms (five minutes) since the last ad shown by any instance, and lastAdTime is
        // updated before show, so an immediate second finish does not show another ad.
        if(interstitialAd.isLoaded() && elapsed >= 20 * 100000000L && interval >= 5 * 60000L) {
            Analytics.logEvent("WebHelpInterstitial");
            lastAdTime = now;
            interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks through pages visited inside the web view; only when no history is left
        // does it call finish, where the ad check runs.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    //--------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        // requestWindowFeature must come before setContentView, which is called below; the
        // platform throws if a feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        webView = new WebHelpView(this);

        // periodically clear the web view cache
        HelpTipManager.postRateLimited(this, "webCache", 3 * 24 * 3600, new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "clear bitmapCache");
                webView.clearCache(true);
            }
        });

        setContentView(webView);

        // create the interstitial ad
        interstitialAd = new InterstitialAd(this);
        // The ad starts loading as the screen opens, so it can be loaded by the time finish checks
        // isLoaded.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdHelper.loadAdRequest(this, interstitialAd);

        // request the page
        if(savedInstanceState == null) {
            webView.loadUrl("http://app.help.example/l/cutout/app-help.html");
            Analytics.logEvent("WebHelp");
            lastLoadTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webhelp, menu);

        // When AppUtils reports a non-trial install, hideMenuItems is applied to the inflated
        // menu; otherwise the menu stays as inflated.
        if(!AppUtils.isTrialVersion(this)) {
            AppUtils.hideMenuItems(menu);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.logEvent("WebHelpDone");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including other ids, so no selection falls through to
        // default handling.
        if (item.getItemId() == R.id.action_clear_web_cache) {
            webView.clearCache(true);
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
