/*
 * Feeds HullSnapper a bitmap through setImage, then asks, for a given placement matrix, for the
 * rotation that levels the hull's longest edge (maxEdgeAngle, in radians) and for the x and y
 * lines an object should align to (collectGuides). Both answers are taken after the matrix is
 * applied, so one image gives different results under different transforms. The last test checks
 * GeometryConverter's flat x,y array layouts and their conversions to and from Point.
 */
package com.renmelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The snapping rules behind the editor's "rotate to an edge" and alignment guides. */
@RunWith(RobolectricTestRunner.class)
public class HullSnapperTest {
  /**
   * Radians per degree, since maxEdgeAngle answers in radians.
   */
  private static final float DEG = (float) (Math.PI / 180);

  @Test
  public void snapsToTheEdgeOfTheObjectsHull() {
    // A 200x200 transparent image holding a bar tilted by 30 degrees.
    Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bm);
    // The canvas turns the bar 30 degrees clockwise about the image centre.
    canvas.rotate(30, 100, 100);
    canvas.drawRect(20, 80, 180, 120, new Paint());
    HullSnapper snapper = new HullSnapper();
    snapper.setImage(bm);

    // The expected answer is -30 degrees, the turn back to level; the 2-degree tolerance allows
    // for the stepped edges of the drawn bar.
    assertEquals(-30 * DEG, snapper.maxEdgeAngle(new Matrix()), 2 * DEG);
  }

  @Test
  public void snapsAndGuidesFollowTheTransform() {
    Bitmap bm = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
    bm.eraseColor(0xff0000ff);
    HullSnapper snapper = new HullSnapper();
    snapper.setImage(bm);

    Matrix rotated = new Matrix();
    rotated.setRotate(20);
    // A fully opaque rectangle rotated by 20 degrees needs -20 to come level; its hull is exact,
    // so the tolerance is tighter.
    assertEquals(-20 * DEG, snapper.maxEdgeAngle(rotated), 0.5f * DEG);

    Matrix moved = new Matrix();
    moved.setTranslate(10, 5);
    List<Float> h = new ArrayList<>(), v = new ArrayList<>();
    snapper.collectGuides(moved, h, v);
    // The 100x50 image moved by (10,5) gives horizontal guides at its top 5 and bottom 5+50, and
    // vertical guides at its left 10 and right 10+100.
    assertTrue(h.contains(5f) && h.contains(55f) && v.contains(10f) && v.contains(110f));
  }

  @Test
  public void geometryConverterKeepsCornerOrderAndPointPairs() {
    float[] corners = GeometryConverter.rectToArray(new Rect(1, 2, 3, 4), float[].class, null);
    // Corners run clockwise from the top-left as x,y pairs: (1,2), (3,2), (3,4), (1,4).
    assertArrayEquals(new float[] {1, 2, 3, 2, 3, 4, 1, 4}, corners, 0);

    Point[] pts = GeometryConverter.arrayToPoints(new int[] {5, 6, 7, 8}, Point.class, null);
    assertEquals(new Point(7, 8), pts[1]);
    assertArrayEquals(new int[] {5, 6, 7, 8},
        GeometryConverter.pointsToArray(pts, int[].class, null));
    // An empty array gives null rather than an empty Point array.
    assertNull(GeometryConverter.arrayToPoints(new int[0], Point.class, null));
  }
}
