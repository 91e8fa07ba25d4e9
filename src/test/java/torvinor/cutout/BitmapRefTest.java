/*
 * Tests BitmapRef.obtain when it is given a bitmap along with a path: once after many refs are
 * live, and once after the ref for that path has been trimmed. Every ref is kept in made and
 * released after the test. Setup and teardown both wait for Raster's background saves to finish.
 */
package torvinor.cutout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import com.renmelio.Raster;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class BitmapRefTest {
  private final List<BitmapRef> made = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Workspaces.grantStorage();
    Workspace.createWorkspace(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() throws Exception {
    // Teardown waits until Raster reports no save busy before it releases anything.
    while (Raster.isSaveBusy())
      Thread.sleep(5);
    for (BitmapRef ref : made)
      ref.release();
  }

  private BitmapRef wrap(Bitmap bitmap) {
    BitmapRef ref = BitmapRef.fromBitmap(bitmap);
    made.add(ref);
    return ref;
  }

  @Test
  public void refMadeFromPathAndBitmapKeepsItsBitmapPastTheLiveLimit() {
    // Twenty refs, each read through getBitmap, raise the number of live bitmaps before the ref
    // under test is obtained.
    for (int i = 0; i < 20; i++)
      wrap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).getBitmap();
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    String path = ProjectEnv.getTempDir() + "/ov_saved.png";
    // The bitmap is saved first, so obtain is handed a path that already exists on disk.
    Raster.saveBitmap(bitmap, path);
    made.add(BitmapRef.obtain(path, bitmap));
    // obtain must keep the bitmap it was given and not recycle it.
    assertFalse(bitmap.isRecycled());
  }

  @Test
  public void bitmapGivenWithThePathOfATrimmedRefIsKept() throws Exception {
    BitmapRef ref = wrap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    while (Raster.isSaveBusy())
      Thread.sleep(5);
    // After the save ends, trimLive(0) trims this ref; obtain must then return the same ref for
    // its path and adopt next as its bitmap.
    BitmapRef.trimLive(0);
    Bitmap next = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    assertSame(ref, BitmapRef.obtain(ref.getPath(), next));
    made.add(ref);
    assertSame(next, ref.getBitmap());
  }
}
