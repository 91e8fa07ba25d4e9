/*
 * WebView for help pages, with JavaScript enabled, that decides where each link tap goes. After
 * each page finishes loading, it calls the page's webViewInit function with the app's version
 * name.
 */
package com.renmelio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmelio.ads.LinkHandler;
import com.renmelio.ads.UrlHandler;
import com.renmelio.util.AppUtils;

public class WebHelpView extends WebView {
  private static String TAG = "WebHelpView";
  
  public WebHelpView(Context context) {
    this(context, null);
  }
  
  public WebHelpView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getSettings().setJavaScriptEnabled(true);
    setWebChromeClient(new WebChromeClient());
    
    final String versionName = AppUtils.getVersionName(getContext());
    setWebViewClient(new WebViewClient() {
      // Set to the start time in onPageStarted, then replaced by the elapsed load time in
      // onPageFinished.
      long pageTimer;
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageTimer = System.currentTimeMillis() - pageTimer;
        // Runs after every finished page load; the page must define webViewInit for this call to
        // do anything.
        view.loadUrl("javascript:webViewInit('" + versionName + "')");
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageTimer = System.currentTimeMillis();
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Video pages go to UrlHandler, store links go to LinkHandler, and everything else loads in
        // this view.
        if (UrlHandler.isYouTubeUrl(url)) {
          String videoId = UrlHandler.extractVideoId(url);
          if (videoId != null) {
            UrlHandler.openYouTube(getContext(), videoId, true);
          }
        }else if (LinkHandler.isLink(url)) {
          String link = LinkHandler.extractLink(url);
          if (link != null) {
            LinkHandler.open(getContext(), link);
          }
        }else {
          view.loadUrl(url);
        }
        // Returning true in every branch stops the WebView from loading a URL on its own; other
        // URLs are loaded explicitly above, and a video or store URL with no extractable id is
        // dropped.
        return true;
      }
    });    
  }

}
