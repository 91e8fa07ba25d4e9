/*
 * Renders a 2:1 rectangle path into a 100x100 bitmap both ways, then compares the centre pixel
 * with one near the top edge.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
  @Test
  public void renderPathKeepsTheAspectAndStretchedFillsTheCanvas() {
    Path wide = new Path();
    wide.addRect(0, 0, 200, 100, Path.Direction.CW);
    // 2:1 in a square keeps a 100x50 band across the middle, with background above and below.
    Bitmap kept = BitmapUtils.renderPath(wide, 100, 100, 0, Color.BLACK, null);
    // Scaled to 100 wide, the path is 50 tall and spans y 25 to 75, so y=10 falls outside it;
    // stretched, it covers the full height and both pixels match.
    assertNotEquals(kept.getPixel(50, 50), kept.getPixel(50, 10));
    Bitmap stretched = BitmapUtils.renderPathStretched(wide, 100, 100, 0, Color.BLACK, null);
    assertEquals(stretched.getPixel(50, 50), stretched.getPixel(50, 10));
  }
}
