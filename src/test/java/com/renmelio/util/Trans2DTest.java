/*
 * Each test builds a Matrix through a Trans2D helper and checks it by mapping sample points. The
 * cases cover exact homographies and affines from point pairs, their failure on collinear points,
 * aspect-keeping fits, a turn-and-pan from two point pairs, and turning a non-uniform scale into a
 * uniform one.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transforms behind corner dragging, fitting images to views and resetting an overlay. */
@RunWith(RobolectricTestRunner.class)
public class Trans2DTest {

  /**
   * Maps one point through m and compares each axis within 0.001, which leaves room for float
   * rounding in solved matrices.
   */
  private static void assertMaps(Matrix m, float x, float y, float ex, float ey) {
    float[] p = {x, y};
    m.mapPoints(p);
    assertEquals(ex, p[0], 1e-3f);
    assertEquals(ey, p[1], 1e-3f);
  }

  /**
   * Turns a flat x, y, x, y list into FloatPoints; integer division drops an odd trailing value.
   */
  private static FloatPoint[] points(float... xy) {
    FloatPoint[] p = new FloatPoint[xy.length / 2];
    for (int i = 0; i < p.length; i++) p[i] = new FloatPoint(xy[2 * i], xy[2 * i + 1]);
    return p;
  }

  @Test
  public void foundHomographyMapsItsFourPoints() {
    FloatPoint[] src = points(0, 0, 100, 0, 100, 50, 0, 50);
    FloatPoint[] dst = points(10, 20, 130, 5, 110, 90, 0, 70);
    Matrix m = new Matrix();

    assertTrue(Trans2D.findHomography(src, dst, m));
    // Four point pairs fix all eight unknowns of a homography, so every source corner must land
    // exactly on its target.
    for (int i = 0; i < 4; i++) assertMaps(m, src[i].x, src[i].y, dst[i].x, dst[i].y);
    assertTrue(Trans2D.hasTransformFlags(m, 16));
  }

  @Test
  public void affineFromThreePointsAndNoneFromALine() {
    FloatPoint[] src = points(0, 0, 10, 0, 0, 10);
    FloatPoint[] dst = points(5, 5, 5, 25, -15, 5);
    Matrix m = new Matrix();

    assertTrue(Trans2D.findAffine(src, dst, m));
    // Relative to (5,5), the source axes (10,0) and (0,10) go to offsets (0,20) and (-20,0), so
    // (10,10) takes both: (5 - 20, 5 + 20) = (-15, 25).
    assertMaps(m, 10, 10, -15, 25);
    // Three points on one line leave no affine solution; findHomography also refuses when three of
    // its four source points are collinear.
    assertFalse(Trans2D.findAffine(points(0, 0, 1, 1, 2, 2), dst, m));
    assertFalse(Trans2D.findHomography(points(0, 0, 1, 1, 2, 2, 0, 5), points(0, 0, 1, 0, 1, 1, 0, 1), m));
  }

  @Test
  public void fitsKeepTheAspectCentredAndScaled() {
    Matrix m = new Matrix();
    // 200x100 in 400x400: s = 2, so the 400x200 box sits 100 down.
    Trans2D.setCenteredScale(200, 100, 400, 400, 1f, m);
    assertMaps(m, 0, 0, 0, 100);
    assertMaps(m, 200, 100, 400, 300);
    // The same fit between rects, at half scale about the centre of dst.
    Trans2D.setRectToRectFit(new Rect(10, 10, 210, 110), new Rect(0, 0, 400, 400), 0.5f, m);
    // Fitting 200x100 into 400x400 gives scale 2, halved to 1 by the 0.5 factor; the source centre
    // (110,60) lands on (200,200), so (10,10) lands 100 left and 50 up, at (100,150).
    assertMaps(m, 10, 10, 100, 150);
    assertMaps(m, 210, 110, 300, 250);
    // A 100x100 square fits a 200x400 box at 2 by width, so the 200x200 result starts at the box's
    // left edge 50 and is centred down at (400 - 200) / 2 = 100.
    Trans2D.setRectFitWithScale(new RectF(0, 0, 100, 100), new RectF(50, 0, 250, 400), 1f, m);
    assertMaps(m, 0, 0, 50, 100);
  }

  @Test
  public void turnAndPanWithoutScaleKeepP1OnP3() {
    Matrix m = new Matrix();
    // Bits 4 and 1: p1->p2 turns to the direction of p3->p4 at unit scale, p1 landing on p3.
    Trans2D.setPointsTransform(5, new FloatPoint(10, 10), new FloatPoint(20, 10),
        new FloatPoint(110, 10), new FloatPoint(110, 30), m);
    assertMaps(m, 10, 10, 110, 10);
    // p1->p2 points along +x and p3->p4 along +y, a 90-degree turn; (20,10) lies 10 from p1 and
    // ends 10 below p3 at (110,20), not 20 below, because the scale stays 1.
    assertMaps(m, 20, 10, 110, 20);
  }

  @Test
  public void normalizeMatrixKeepsAreaAndCentreOfASkew() {
    Rect src = new Rect(0, 0, 100, 50);
    Matrix skew = new Matrix();
    skew.setScale(2, 8);
    skew.postTranslate(30, 40);
    Matrix result = new Matrix();

    // Area 100x50 x 16 becomes a uniform scale of 4 about the mapped centre (130, 240).
    assertTrue(Trans2D.normalizeMatrix(src, skew, result));
    // The source centre (50,25) maps to (2*50 + 30, 8*25 + 40) = (130,240); corner (0,0) is
    // (-50,-25) from it, so at scale 4 it lands 200 left and 100 up.
    assertMaps(result, 0, 0, 130 - 200, 240 - 100);
    assertEquals(4f, Trans2D.getScale(result), 1e-4f);

    Matrix uniform = new Matrix();
    uniform.setScale(3, 3);
    // A scale that is already uniform is left alone: normalizeMatrix returns false and result
    // still ends up equal to the input.
    assertFalse(Trans2D.normalizeMatrix(src, uniform, result));
    assertEquals(uniform, result);
  }
}
