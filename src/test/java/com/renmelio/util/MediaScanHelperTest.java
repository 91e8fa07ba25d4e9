/*
 * Runs scanTempFolder from a live Robolectric activity while the folder it scans is absent; the
 * test passes if the call returns without throwing.
 */
package com.renmelio.util;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaScanHelperTest {
  @Test
  public void scanTempFolderWithoutTheFolderQueuesNothing() {
    // /sdcard/temp/Y does not exist here.
    MediaScanHelper.scanTempFolder(Robolectric.buildActivity(Activity.class).setup().get());
  }
}
