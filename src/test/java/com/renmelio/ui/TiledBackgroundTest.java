/*
 * Draws a two-colour checkerboard, releases it, then draws again at the same size, to show that
 * release leaves the object able to rebuild what it draws.
 */
package com.renmelio.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checkerboard behind the editors' images. */
@RunWith(RobolectricTestRunner.class)
public class TiledBackgroundTest {

  @Test
  public void drawsAgainAfterReleaseAtTheSameSize() {
    // BorderDecoView releases it on detach and draws it again when shown again.
    TiledBackground background = new TiledBackground();
    background.setColors(Color.WHITE, Color.BLACK);
    Bitmap screen = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    background.draw(canvas, 0, 0, 64, 64);
    background.release();
    // Clearing first means the colours read below can only come from the second draw.
    screen.eraseColor(Color.TRANSPARENT);
    background.draw(canvas, 0, 0, 64, 64);
    // The first colour lands at the top-left and the second at the top-right of the 64-pixel row.
    assertEquals(Color.WHITE, screen.getPixel(0, 0));
    assertEquals(Color.BLACK, screen.getPixel(63, 0));
  }
}
