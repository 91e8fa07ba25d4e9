/*
 * The fraction is split over both sides: 0.2 of width 100 moves left and right in by 10 each, and
 * 0.2 of height 50 moves top and bottom in by 5.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
  @Test
  public void shrinkByFractionMovesEachSideInward() {
    RectF r = new RectF(0, 0, 100, 50);
    CommonUtils.shrinkRectByFraction(r, 0.2f, 0.2f);
    assertEquals(new RectF(10, 5, 90, 45), r);
  }
}
