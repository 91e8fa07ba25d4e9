/*
 * One Robolectric test starts the help screen with a plain intent and checks it through
 * ShadowWebView. It checks that the help page loads and that back walks the web history before
 * finishing the activity. It also checks that the clear web cache menu item clears the cache and
 * reloads once.
 */
package torvinor.cutout.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import torvinor.cutout.R;

@RunWith(RobolectricTestRunner.class)
public class WebHelpActivityTest {
  @Test
  public void helpPageLoadsBackWalksHistoryAndCacheClears() throws Exception {
    Workspaces.freshProcess();
    // As WebHelpActivity.start builds it.
    WebHelpActivity help = Robolectric.buildActivity(WebHelpActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WebHelpActivity.class)).setup().get();
    ShadowWebView web = shadowOf(help.webView);
    String page = web.getLastLoadedUrl();
    assertEquals("http://app.help.example/l/cutout/app-help.html", page);

    // Two history entries are pushed so the first back press has one step to go back, and the
    // second press finishes the activity.
    web.pushEntryToHistory(page); // the page loaded, then a link on it was followed
    web.pushEntryToHistory("http://app.help.example/l/cutout/tools.html");
    help.onBackPressed();
    assertFalse(help.isFinishing());
    assertEquals(page, help.webView.getOriginalUrl());
    help.onBackPressed();
    assertTrue(help.isFinishing());

    assertTrue(shadowOf(help).clickMenuItem(R.id.action_clear_web_cache));
    assertTrue(web.wasClearCacheCalled());
    assertEquals(1, web.getReloadInvocations());
  }
}
