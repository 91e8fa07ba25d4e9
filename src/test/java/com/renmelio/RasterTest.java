/*
 * Exercises the static Raster helpers on small ARGB_8888 bitmaps built by filled, so every
 * expected value can be worked out by hand from a few set pixels. Several tests chain helpers in
 * the order callers use them: bounds from findOpaqueRect feed applyTrimMaskInRect, findDiffRect
 * feeds pasteRect for undo, and saveBitmap feeds loadBitmap. Rects follow Android's rule of
 * exclusive right and bottom edges, which is why a pixel at x=5 yields right=6.
 */
package com.renmelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pixel work behind cutting out, mask editing, undo, blending and saving. */
@RunWith(RobolectricTestRunner.class)
public class RasterTest {

  /**
   * Returns a mutable bitmap of one colour, so tests can call setPixel on it and pass it as an
   * output target.
   */
  private static Bitmap filled(int w, int h, int color) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return b;
  }

  @Test
  public void cutoutIsTheImageTrimmedToTheMasksBounds() {
    // CutoutActivity.onMenuCutoutDone: the mask's bounds, then the masked image cut to them.
    Bitmap image = filled(10, 8, Color.RED);
    Bitmap mask = filled(10, 8, Color.TRANSPARENT);
    mask.setPixel(2, 3, Color.BLACK);
    mask.setPixel(5, 4, 0x80000000);
    Rect bounds = new Rect();

    // The opaque pixel at (2,3) and the half-alpha one at (5,4) both count, giving left 2, top 3,
    // right 5+1 and bottom 4+1; the 4x2 cut checked below follows from that.
    assertTrue(Raster.findOpaqueRect(mask, bounds));
    assertEquals(new Rect(2, 3, 6, 5), bounds);
    Bitmap cut = Raster.applyTrimMaskInRect(image, mask, bounds, null);
    assertEquals(4, cut.getWidth());
    assertEquals(2, cut.getHeight());
    // Cut (0,0) maps back to image (2,3), where the mask is black, so the red passes through
    // unchanged; cut (3,1) is image (5,4) and keeps the mask's 0x80 alpha; cut (1,0) is image
    // (3,3), which is clear in the mask.
    assertEquals(Color.RED, cut.getPixel(0, 0));
    assertEquals(0x80, Color.alpha(cut.getPixel(3, 1)));
    assertEquals(0, Color.alpha(cut.getPixel(1, 0)));
    // trimMask with no shape crops to the same rect, as BorderDecoActivity relies on.
    Bitmap trimmed = Raster.trimMask(Raster.applyMask(image, mask, null), null);
    assertEquals(4, trimmed.getWidth());
    assertEquals(2, trimmed.getHeight());
    // An all-transparent mask has no bounds, so false comes back and callers must not cut.
    assertFalse(Raster.findOpaqueRect(filled(3, 3, Color.TRANSPARENT), bounds));
  }

  @Test
  public void colorLayerTakesOneChannelAndOpaqueRectItsColorBits() {
    // Blue strokes (channel 2) become the selection; channel 3 reads alpha; the overlay shows a
    // mask in a colour; findOpaqueRect reads 0x00ff0000 as blue (native byte order) and bounds
    // only the blue pixels.
    Bitmap ui = filled(4, 1, Color.TRANSPARENT);
    ui.setPixel(1, 0, Color.BLUE);
    ui.setPixel(3, 0, Color.RED);

    // Channel 2 is blue: the blue pixel becomes fully selected, and the red pixel, which has no
    // blue, stays clear.
    Bitmap selection = Raster.applyColorLayer(ui, 2, (Bitmap) null);
    assertEquals(0, Color.alpha(selection.getPixel(3, 0)));
    assertEquals(255, Color.alpha(selection.getPixel(1, 0)));
    Bitmap mask = Raster.applyColorLayer(ui, 3, (Bitmap) null);
    assertEquals(255, Color.alpha(mask.getPixel(3, 0)));
    Bitmap overlay = Raster.applyColorOverlay(mask, Color.GREEN, null);
    assertEquals(Color.GREEN, overlay.getPixel(1, 0));
    assertEquals(0, overlay.getPixel(0, 0));

    Rect r = new Rect();
    assertTrue(Raster.findOpaqueRect(ui, 0x00ff0000, r));
    assertEquals(new Rect(1, 0, 2, 1), r);
  }

  @Test
  public void removeSpecklesDropsOnlySmallIslands() {
    Bitmap mask = filled(8, 3, Color.TRANSPARENT);
    mask.setPixel(0, 0, Color.BLACK);
    mask.setPixel(0, 1, Color.BLACK);
    for (int x = 3; x < 8; x++) mask.setPixel(x, 1, Color.BLACK);
    // Diagonal neighbours are not connected.
    mask.setPixel(1, 2, Color.BLACK);

    // Islands are joined only through shared sides: {(0,0),(0,1)} has 2 pixels and (1,2) has 1,
    // both below 4 and cleared, while the 5-pixel row from x=3 survives.
    Raster.removeSpeckles(mask, 4);
    assertEquals(0, Color.alpha(mask.getPixel(0, 0)));
    assertEquals(0, Color.alpha(mask.getPixel(1, 2)));
    assertEquals(255, Color.alpha(mask.getPixel(3, 1)));
  }

  @Test
  public void invertLastCutsTheOtherSide() {
    // The last cut removed the left half; inverting it keeps the left half instead.
    Bitmap before = filled(4, 2, Color.BLACK);
    Bitmap after = filled(4, 2, Color.BLACK);
    // Clears the left 2x2 half of after, as a cut would.
    Raster.pasteRect(after, new Rect(0, 0, 2, 2), filled(2, 2, Color.TRANSPARENT), new Rect(0, 0, 2, 2));

    // The result restores what the cut removed and clears what it kept, so the left half is opaque
    // and the right half is clear.
    Bitmap inverted = Raster.invertLast(before, after, null);
    assertEquals(255, Color.alpha(inverted.getPixel(1, 1)));
    assertEquals(0, Color.alpha(inverted.getPixel(2, 0)));
    // With no difference between the two bitmaps there is no last cut to invert, so null comes
    // back.
    assertNull(Raster.invertLast(before, before, null));
  }

  @Test
  public void undoRestsOnDiffRectPasteAndInvert() {
    Bitmap a = filled(6, 6, Color.BLACK);
    Bitmap b = Raster.copyBitmap(a);
    b.setPixel(1, 2, Color.TRANSPARENT);
    b.setPixel(3, 4, Color.TRANSPARENT);
    Rect dirty = new Rect();

    // The changed pixels (1,2) and (3,4) give left 1, top 2, right 3+1 and bottom 4+1.
    assertTrue(Raster.findDiffRect(a, b, dirty));
    assertEquals(new Rect(1, 2, 4, 5), dirty);
    assertTrue(Raster.pasteRect(a, dirty, b, dirty));
    // Once a matches b the call still returns true but leaves dirty empty, so callers must test
    // isEmpty rather than the return value to learn whether anything changed.
    assertTrue(Raster.findDiffRect(a, b, dirty));
    assertTrue(dirty.isEmpty());
    // A 2x2 destination and a 3x3 source differ in size, so nothing is pasted and false is
    // returned.
    assertFalse(Raster.pasteRect(a, new Rect(0, 0, 2, 2), b, new Rect(0, 0, 3, 3)));

    // After this, isInverted reports b as the inverse of a, and (1,2), cleared earlier, is opaque
    // again.
    Raster.invert(b);
    assertTrue(Raster.isInverted(a, b));
    assertEquals(255, Color.alpha(b.getPixel(1, 2)));
  }

  @Test
  public void convexHullGivesTheOpaqueCorners() {
    Bitmap full = filled(5, 3, Color.BLACK);
    // Hull points are x,y pairs on pixel edges, clockwise from the top-left, so a full 5x3 image
    // reports (5,0) and (5,3) rather than the centres of its last pixels.
    assertArrayEquals(new int[] {0, 0, 5, 0, 5, 3, 0, 3}, Raster.convexHull(full));

    // A diagonal step: the hull skips the inner corner (1, 1).
    Bitmap step = filled(2, 2, Color.BLACK);
    step.setPixel(1, 0, Color.TRANSPARENT);
    // With (1,0) clear, the opaque pixels (0,0), (0,1) and (1,1) give a top edge from (0,0) to
    // (1,0), then a diagonal down to (2,1).
    assertArrayEquals(new int[] {0, 0, 1, 0, 2, 1, 2, 2, 0, 2}, Raster.convexHull(step));
    // No opaque pixel gives an empty array, not null.
    assertEquals(0, Raster.convexHull(filled(2, 2, Color.TRANSPARENT)).length);
  }

  @Test
  public void blendModesFollowTheirFormulas() {
    int base = Color.rgb(200, 100, 50), top = Color.rgb(128, 255, 0);
    Bitmap out = filled(1, 1, base);
    assertTrue(Raster.blend("Multiply", out, filled(1, 1, top), 1f));
    // Multiply is cb*cs/255 per channel: red 200*128/255 ≈ 100, green 100*255/255 = 100, blue 50*0
    // = 0.
    assertEquals(Color.rgb(100, 100, 0), out.getPixel(0, 0));

    // Screen at half opacity: halfway between base and 1 - (1 - cb)(1 - cs).
    out = filled(1, 1, base);
    assertTrue(Raster.blend("Screen", out, filled(1, 1, top), 0.5f));
    // Red screens to 255-55*127/255 ≈ 228, and halfway from 200 gives 214; green screens to 255,
    // and halfway from 100 gives 178; blue screens 50 with 0 and stays 50. The tolerance of 1
    // absorbs rounding.
    assertColor(Color.rgb(214, 178, 50), out.getPixel(0, 0), 1);

    // Porter-Duff: DstOut clears where top is opaque.
    out = filled(1, 1, base);
    assertTrue(Raster.blend("DstOut", out, filled(1, 1, top), 1f));
    assertEquals(0, Color.alpha(out.getPixel(0, 0)));

    // Unknown mode names are rejected with false.
    assertFalse(Raster.blend("NoSuchMode", out, filled(1, 1, top), 1f));
  }

  /**
   * Compares all four 8-bit channels, alpha included, and lets each differ by up to the tolerance;
   * the failure message shows the actual colour in hex.
   */
  private static void assertColor(int expected, int actual, int tolerance) {
    for (int shift = 0; shift < 32; shift += 8) {
      int e = (expected >> shift) & 0xff, a = (actual >> shift) & 0xff;
      assertTrue(Integer.toHexString(actual), Math.abs(e - a) <= tolerance);
    }
  }

  @Test
  public void seamlessTakesTheBaseColourAtTheEdge() {
    // A flat patch has no gradient, so it takes the flat base colour around it.
    Bitmap out = filled(9, 9, Color.rgb(40, 160, 90));
    Bitmap top = filled(9, 9, Color.TRANSPARENT);
    // Only the 5x5 block from (2,2) to (6,6) is opaque in top, and everything around it stays
    // transparent.
    Raster.pasteRect(top, new Rect(2, 2, 7, 7), filled(5, 5, Color.rgb(250, 10, 10)), new Rect(0, 0, 5, 5));

    assertTrue(Raster.blend("Seamless", out, top, 1f));
    // The patch centre (4,4) ends on the base colour within 1, not on the patch's red.
    assertColor(Color.rgb(40, 160, 90), out.getPixel(4, 4), 1);
  }

  @Test
  public void intersectsTestsOpaquePixelsWherePlaced() {
    Bitmap a = filled(4, 4, Color.TRANSPARENT);
    a.setPixel(3, 3, Color.BLACK);
    Bitmap b = filled(4, 4, Color.TRANSPARENT);
    b.setPixel(0, 0, Color.BLACK);
    Matrix shifted = new Matrix();
    shifted.setTranslate(3, 3);

    // b's opaque pixel (0,0), shifted by (3,3), lands on a's opaque (3,3); without the shift the
    // two single pixels sit in opposite corners.
    assertTrue(Raster.intersects(a, new Matrix(), b, shifted));
    assertFalse(Raster.intersects(a, new Matrix(), b, new Matrix()));
  }

  @Test
  public void savedBitmapLoadsBackWithinMaxSize() throws Exception {
    File file = File.createTempFile("raster", ".png");
    Bitmap b = Raster.checkerBoard(16, 16, Color.WHITE, Color.BLUE, null);
    // Column 8 starts a new tile: the top row there is blue, and row 8 below it is white.
    assertEquals(Color.BLUE, b.getPixel(8, 0));
    assertEquals(Color.WHITE, b.getPixel(8, 8));

    assertTrue(Raster.saveBitmap(b, file.getPath()));
    Bitmap loaded = Raster.loadBitmap(file.getPath());
    // Matching signatures are this test's check that saving and reloading kept the image.
    assertEquals(Raster.getSignature(b), Raster.getSignature(loaded));
    assertTrue(loaded.isMutable());
    // With 64 as the maximum, the 16-pixel-wide image comes back at half width, 8.
    Bitmap small = Raster.loadBitmap(file.getPath(), 64);
    assertEquals(8, small.getWidth());
    // A missing file gives null rather than an exception.
    assertNull(Raster.loadBitmap(file.getPath() + ".missing"));
    file.delete();
  }
}
