/*
 * Attaches a SoftKeyboardDetector to a fresh activity and asks it to hide a keyboard that is not
 * shown. Through the Robolectric InputMethodManager shadow, the test checks that the soft input is
 * still reported hidden.
 */
package com.renmelio.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardDetectorTest {
  @Test
  public void hideKeyboardLeavesAHiddenKeyboardHidden() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SoftKeyboardDetector detector = new SoftKeyboardDetector();
    // Both callbacks are empty, so the assertion depends only on the input method state and not on
    // what the detector reports.
    detector.listen(activity, new SoftKeyboardDetector.KeyboardListener() {
      @Override
      public void onKeyboardChanged(boolean shown, int height) {}

      @Override
      public void onKeyboardShown() {}
    });
    detector.hideKeyboard(activity);
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertFalse(shadowOf(imm).isSoftInputVisible());
    detector.stop(activity);
  }
}
