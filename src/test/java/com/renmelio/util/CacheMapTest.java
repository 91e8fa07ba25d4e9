/*
 * Checks that a key first stored with a null value can be overwritten, so get returns the second
 * value rather than the stored null.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
  @Test
  public void putReplacesAStoredNull() {
    CacheMap<Integer, String> cache = new CacheMap<>(32);
    cache.put(1, null);
    cache.put(1, "thumb");
    assertEquals("thumb", cache.get(1));
  }
}
