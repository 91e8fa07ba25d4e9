/*
 * Puts a default ColorFilterWrapper into an Intent's extras and asserts that hasFileDescriptors
 * finds none in them.
 */
package com.renmelio.util;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorFilterWrapperTest {
  @Test
  public void anIntentCarryingTheFilterHasNoFileDescriptors() {
    Intent intent = new Intent().putExtra("params", new ColorFilterWrapper());
    assertFalse(intent.hasFileDescriptors());
  }
}
