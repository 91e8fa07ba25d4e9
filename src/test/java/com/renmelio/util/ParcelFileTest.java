/*
 * Checks that ParcelFile.save returns true when it can write an empty Bundle to a file and false
 * when it cannot.
 */
package com.renmelio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelFileTest {
  @Test
  public void saveReportsWhetherTheFileWasWritten() {
    // The app's files directory exists under Robolectric, so a file placed directly inside it can
    // be written.
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    assertTrue(ParcelFile.save(new Bundle(), new File(dir, "a.dat").getPath()));
    // Nothing creates the subdirectory, so the write fails and save returns false rather than
    // throwing.
    assertFalse(ParcelFile.save(new Bundle(), new File(dir, "missing/a.dat").getPath()));
  }
}
