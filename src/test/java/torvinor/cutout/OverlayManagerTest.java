/*
 * Tests OverlayManager against a newly created workspace. One test renders a region from an id
 * list that includes a hidden overlay, and the other restores from an empty snapshot. Each overlay
 * is added by putting a 16x16 bitmap of one colour in BitmapCache under a key and passing that key
 * to addItem.
 */
package torvinor.cutout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {
  private final OverlayManager objects = new OverlayManager();

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Workspaces.grantStorage();
    Workspace.createWorkspace(RuntimeEnvironment.getApplication());
  }

  private Overlay add(int color) {
    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    // Every call reuses the same key, so each put must be followed by its addItem before the next
    // put.
    BitmapCache.put("add_object", bitmap);
    return objects.addItem(RuntimeEnvironment.getApplication(), "add_object");
  }

  @Test
  public void regionFilteredByAHiddenIdFirstStillDrawsTheVisibleOne() {
    Overlay hidden = add(Color.BLUE);
    hidden.visible = false;
    Overlay shown = add(Color.RED);
    // The hidden id comes first in the list; the region's centre must still be red, so skipping
    // that id must not stop the shown overlay from drawing.
    Bitmap region = objects.renderRegion(null, Color.WHITE, Arrays.asList(hidden.id, shown.id));
    assertEquals(Color.RED, region.getPixel(region.getWidth() / 2, region.getHeight() / 2));
  }

  @Test
  public void restoreDropsTheLabels() {
    objects.toggleLabel(add(Color.RED).id);
    OverlayManager.Snapshot empty = new OverlayManager.Snapshot();
    // Restoring from a new, empty Snapshot must also clear the label toggled above.
    objects.restoreFrom(empty);
    assertEquals(0, objects.labelCount());
  }
}
