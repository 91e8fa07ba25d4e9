/*
 * Checks that RectHelper.mapRect returns the axis-aligned box around the four mapped corners, not
 * a rotated quad.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RectHelperTest {
  @Test
  public void mapRectGivesTheBoxAroundTheRotatedCorners() {
    Matrix m = new Matrix();
    m.setRotate(45);
    RectF r = RectHelper.mapRect(new RectF(0, 0, 10, 10), m);
    // Turning 45 degrees about the origin sends (10,0) to (d,d), (0,10) to (-d,d) and (10,10) to
    // (0,2d), where d = 10/sqrt 2, about 7.07.
    float d = (float) (10 / Math.sqrt(2));
    assertEquals(-d, r.left, 1e-3f);
    assertEquals(d, r.right, 1e-3f);
    assertEquals(0, r.top, 1e-3f);
    assertEquals(2 * d, r.bottom, 1e-3f);
  }
}
