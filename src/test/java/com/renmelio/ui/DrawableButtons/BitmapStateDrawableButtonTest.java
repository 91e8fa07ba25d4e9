/*
 * Puts a BitmapStateDrawableButton into a real activity, detaches and reattaches it, then draws
 * it, so drawing must still work after the view has lost and regained its window. The last check
 * shows that the button takes ownership of its state bitmaps: destroying the activity recycles the
 * icon given to addState.
 */
package com.renmelio.ui.DrawableButtons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The two-state tool button of the cut-out screen's wand toolbar. */
@RunWith(RobolectricTestRunner.class)
public class BitmapStateDrawableButtonTest {

  @Test
  public void drawsAfterDetachAndReattachAndRecyclesAtDestroy() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    BitmapStateDrawableButton button = new BitmapStateDrawableButton(activity, null);
    Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    icon.eraseColor(Color.RED);
    button.addState(0, icon, "Add");
    root.addView(button);
    root.removeView(button);
    root.addView(button);
    // A raw 100 carries no mode bits, so this measure is UNSPECIFIED; layout then fixes the
    // 100x100 bounds that draw uses.
    button.measure(100, 100);
    button.layout(0, 0, 100, 100);
    Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    button.draw(new Canvas(screen));
    // The label passed to addState becomes the button's text.
    assertEquals("Add", button.getText().toString());
    controller.pause().stop().destroy();
    assertTrue(icon.isRecycled());
  }
}
