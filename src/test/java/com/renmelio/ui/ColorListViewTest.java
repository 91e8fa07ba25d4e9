/*
 * Fills a grid from red and checks each item's HSV colour: the row i/4 sets saturation and the
 * column i%4 sets value.
 */
package com.renmelio.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour panel's saturation/value grid, as ColorSwatchView fills it. */
@RunWith(RobolectricTestRunner.class)
public class ColorListViewTest {

  @Test
  public void gridWiderThanTallSpreadsValueAcrossRowsAndSaturationDown() {
    ColorListView list = new ColorListView(RuntimeEnvironment.getApplication());
    list.setColorGrid(Color.RED, 4, 2);
    int[] colors = list.getColors();
    assertEquals(8, colors.length);
    for (int i = 0; i < colors.length; ++i) {
      // For item 5, row 1 and column 1 give saturation 1-1/2 = 0.5 and value 1-1/4 = 0.75, with
      // the hue staying 0.
      float[] hsv = {0f, 1f - (i / 4) / 2f, 1f - (i % 4) / 4f};
      assertEquals("item " + i, Color.HSVToColor(hsv), colors[i]);
    }
  }
}
