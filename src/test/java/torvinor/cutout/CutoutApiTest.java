/*
 * Runs CutoutApi on small bitmaps of flat colours and rectangles, so the alpha expected in each
 * returned mask follows from the geometry. One test each covers the traced border cut, the colour
 * wand and the detail brush. The last test calls the distance-map functions in order: build,
 * render borders, track, read a contour, then release.
 */
package torvinor.cutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import com.renmelio.util.FloatPoint;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutoutApiTest {
  private static Bitmap filled(int w, int h, int color) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return b;
  }

  /**
   * Paint defaults to fill with no anti-aliasing, so the rectangle covers exactly columns l..r-1
   * and rows t..bottom-1.
   */
  private static void fill(Bitmap b, int l, int t, int r, int bottom, int color) {
    Paint paint = new Paint();
    paint.setColor(color);
    new Canvas(b).drawRect(l, t, r, bottom, paint);
  }

  private static int alpha(Bitmap b, int x, int y) {
    return Color.alpha(b.getPixel(x, y));
  }

  @Test
  public void squareTracedAroundSquareObjectCutsMaskCoveringIt() {
    Bitmap image = filled(40, 40, Color.WHITE);
    fill(image, 12, 12, 28, 28, Color.GRAY);
    Bitmap mask = filled(40, 40, Color.WHITE);
    // The trace runs 4 px outside the grey block on every side; the whole block must come out
    // opaque, and white pixels outside the trace transparent.
    Bitmap cut = CutoutApi.borderCut(image, mask, Arrays.asList(new FloatPoint(8, 8),
        new FloatPoint(32, 8), new FloatPoint(32, 32), new FloatPoint(8, 32)), false);
    for (int y = 12; y < 28; y++)
      for (int x = 12; x < 28; x++)
        assertEquals(255, alpha(cut, x, y));
    assertEquals(0, alpha(cut, 4, 4));
    assertEquals(0, alpha(cut, 35, 20));

    // Two points enclose no area, and borderCut returns null.
    assertNull(CutoutApi.borderCut(image, mask,
        Arrays.asList(new FloatPoint(5, 5), new FloatPoint(30, 30)), false));
  }

  @Test
  public void wandTakesColouredPatchOutOrAddsItForForeground() {
    Bitmap image = filled(40, 40, Color.WHITE);
    fill(image, 10, 10, 20, 20, Color.RED);
    Bitmap marks = filled(40, 40, Color.TRANSPARENT);
    // The marks lie wholly inside the red patch; the asserts show the selection reaching the
    // patch's full 10..19 extent but not the white around it.
    fill(marks, 13, 13, 17, 17, Color.BLUE);

    // Mode 0 on a full mask cuts the patch out and leaves the white area opaque.
    Bitmap out = CutoutApi.deselectByColorSelection(image, filled(40, 40, Color.WHITE), 0.2f, marks, 0, null);
    assertEquals(0, alpha(out, 10, 10));
    assertEquals(0, alpha(out, 19, 19));
    assertEquals(255, alpha(out, 30, 30));

    // Mode 1 on an empty mask adds the patch instead and leaves the white area transparent.
    Bitmap in = CutoutApi.deselectByColorSelection(image, filled(40, 40, Color.TRANSPARENT), 0.2f, marks, 1, null);
    assertEquals(255, alpha(in, 10, 19));
    assertEquals(0, alpha(in, 30, 30));
  }

  @Test
  public void detailBrushDropsPixelsColouredLikeTheRemovedSide() {
    Bitmap image = filled(40, 40, Color.BLUE);
    fill(image, 0, 0, 20, 40, Color.RED);
    Bitmap mask = filled(40, 40, Color.TRANSPARENT);
    // The mask overreaches the red half by four columns, 20..23, where it covers blue like the
    // unmasked side.
    fill(mask, 0, 0, 24, 40, Color.WHITE);
    Bitmap brush = filled(40, 40, Color.TRANSPARENT);
    // The brush spans 16..27, across the red-blue edge, so it covers kept red pixels and the blue
    // overreach.
    fill(brush, 16, 0, 28, 40, Color.BLUE);

    Bitmap out = CutoutApi.detailBrush(image, mask, brush, null);
    // Red at 18 differs from the removed blue side and stays, blue at 22 matches it and goes, and
    // 5 lies outside the brush and keeps its alpha.
    assertEquals(255, alpha(out, 18, 10));
    assertEquals(0, alpha(out, 22, 10));
    assertEquals(255, alpha(out, 5, 10));
  }

  @Test
  public void borderSurroundsDisc() {
    Bitmap disc = filled(40, 40, Color.TRANSPARENT);
    Paint paint = new Paint();
    new Canvas(disc).drawCircle(20, 20, 10, paint);
    // A default Paint fills the circle in opaque black without anti-aliasing, so the disc's edge
    // pixels are fully opaque.
    assertTrue(CutoutApi.buildDistMap(disc, 16, 100));
    // 240 = 40 + 2 x 100: the map pads the image by the last argument on each side, so image x
    // becomes map x + 100.
    assertEquals(240, CutoutApi.distMapWidth());

    // The disc spans 10..29 of the image, 110..129 of the map.
    Bitmap hard = CutoutApi.renderHardBorder(5, Color.BLUE, null);
    // With width 5, 133 is 4 past the disc's right edge 129 and 106 is 4 above its top 110, both
    // inside the band; 140 is 11 out, beyond it.
    assertEquals(Color.BLUE, hard.getPixel(133, 120));
    assertEquals(Color.BLUE, hard.getPixel(120, 106));
    assertEquals(0, alpha(hard, 140, 120));
    // At the same point the soft border is only partly opaque, unlike the hard one.
    int soft = alpha(CutoutApi.renderSoftBorder(5, Color.BLUE, null), 133, 120);
    assertTrue(soft > 0 && soft < 255);

    // Tracking at distance 5 finds one contour, whose bounds sit 5 outside the disc's 110..130
    // box.
    assertEquals(1, CutoutApi.trackDistMap(5));
    RectF bounds = new RectF();
    CutoutApi.getContourPath(0, null).computeBounds(bounds, true);
    assertEquals(new RectF(105, 105, 135, 135), bounds);
    CutoutApi.releaseDistMap();

    // An all-transparent image gives nothing to measure from, so buildDistMap returns false.
    assertFalse(CutoutApi.buildDistMap(filled(8, 8, Color.TRANSPARENT), 16, 100));
  }

}
