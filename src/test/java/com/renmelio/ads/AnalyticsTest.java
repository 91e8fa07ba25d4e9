/*
 * Checks that a failure inside BitmapPathCache.saveBitmap, run off the main thread, is reported
 * through Analytics once initTracker has set a tracking id. The evidence is the Tracker log: some
 * entry must name the CanNotCreateDirectory event and carry the id "UA-1".
 */
package com.renmelio.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import com.renmelio.util.BitmapPathCache;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {
  @Test
  public void failedSaveFromWorkerThreadReachesTheTracker() throws Exception {
    Analytics.initTracker(RuntimeEnvironment.getApplication(), "UA-1");
    // A directory under a plain file can't be made, so saveBitmap reports it and gives up.
    File file = File.createTempFile("plain", null);
    final File dir = new File(file, "sub");
    // Starts as "unset", so a null read after join can only be the value saveBitmap returned.
    final String[] path = {"unset"};
    Thread worker = new Thread(() -> path[0] = BitmapPathCache.saveBitmap(dir,
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    worker.start();
    // Joining before the assertions makes the worker's write to path[0], and its logging, visible
    // here.
    worker.join();
    file.delete();
    assertNull(path[0]);
    boolean sent = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
      sent |= item.msg.contains("&ea=CanNotCreateDirectory") && item.msg.contains("&tid=UA-1");
    assertTrue(sent);
  }
}
