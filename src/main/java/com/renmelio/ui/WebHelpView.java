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
    // JavaScript is required for the webViewInit call made after each page loads.
    getSettings().setJavaScriptEnabled(true);
    setWebChromeClient(new WebChromeClient());
    
    final String versionName = AppUtils.getVersionName(getContext());
    setWebViewClient(new WebViewClient() {
      long pageTimer;
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageTimer = System.currentTimeMillis() - pageTimer;
        // After every page finishes, the page's webViewInit is called with the app version name.
        view.loadUrl("javascript:webViewInit('" + versionName + "')");
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageTimer = System.currentTimeMillis();
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Web URLs go to UrlHandler, app links go to LinkHandler, and everything else loads in
        // this view.
        if (UrlHandler.isUrl(url)) {
          String rawUrl = UrlHandler.extractUrl(url);
          if (rawUrl != null) {
            UrlHandler.open(getContext(), rawUrl, true);
          }
        }else if (LinkHandler.isLink(url)) {
          String scheme = LinkHandler.extractLink(url);
          if (scheme != null) {
            LinkHandler.open(getContext(), scheme);
          }
        }else {
          view.loadUrl(url);
        }
        // Always true, so the WebView never follows a link on its own.
        return true;
      }
    });    
  }

}
