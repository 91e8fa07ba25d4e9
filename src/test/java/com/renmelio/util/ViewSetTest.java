/*
 * Builds a two-view LinearLayout, gives it to ViewSet with a listener that does nothing, and
 * clicks both views in turn. This runs once with single-select and once with multi-select.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewSetTest {
  @Test
  public void singleSelectKeepsOneViewSelectedAndMultiSelectKeepsBoth() {
    // Each mode gets a fresh layout and ViewSet, so selection left over from the first pass cannot
    // affect the second.
    for (boolean multiSelect : new boolean[] {false, true}) {
      LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
      View a = new View(root.getContext()), b = new View(root.getContext());
      a.setClickable(true);
      b.setClickable(true);
      root.addView(a);
      root.addView(b);
      ViewSet set = new ViewSet(root);
      set.setSelectionListener(new ViewListener() {
        @Override public void onViewShown(View view) {}
        @Override public void onViewHidden(View view) {}
      }, multiSelect);
      a.performClick();
      b.performClick();
      // The second click always leaves b selected; a stays selected only in multi-select, and one
      // assertEquals checks that for both modes.
      assertTrue(b.isSelected());
      assertEquals(multiSelect, a.isSelected());
    }
  }
}
