/*
 * Checks that crcNormalizedMatrix shifts a matrix so the unit square's mapped corners start at x =
 * 0, then hashes the first eight values of the shifted matrix.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixUtilsTest {
  @Test
  public void normalizedCrcTakesAllFourCornersOfASkew() {
    // x' = 2x - 3y, y' = 5y: the corners reach x = -3..2 (width 5) and y = 0..5, so normalizing
    // only shifts x by 3.
    Matrix m = new Matrix();
    m.setValues(new float[] {2, -3, 0, 0, 5, 0, 0, 0, 1});
    // These are the first eight values with the x translation raised from 0 to 3; the ninth value,
    // 1, is left out of the hash.
    int[] normalized = {2, -3, 3, 0, 5, 0, 0, 0};
    ByteBuffer expected = ByteBuffer.allocate(32);
    // ByteBuffer is big-endian by default, so each value fills the four bytes at i * 4, 32 bytes
    // in all.
    for (int i = 0; i < 8; i++) expected.putInt(i * 4, normalized[i]);
    assertEquals((int) Crc.crc32(expected, 0, 32), MatrixUtils.crcNormalizedMatrix(m));
  }
}
