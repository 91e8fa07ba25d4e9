/*
 * Robolectric tests for the workspace picker grid. setUp resets process state and grants storage.
 * Each test stores workspaces with Workspaces.make, starts the picker and waits until every
 * adapter item has a child view. The tests check that a second tap returns the chosen workspace
 * name in "proj", and that the long-press duplicate makes a copy whose saved snapshot holds the
 * same pixels.
 */
package torvinor.cutout.ui.WSelectUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.widget.GridView;
import com.renmelio.util.ParcelFile;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.R;
import torvinor.cutout.ViewTransform;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceSelectActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Workspaces.grantStorage();
  }

  /** Started as FrontActivity starts it from "more". */
  private GridView startGrid() throws InterruptedException {
    Activity activity = Robolectric.buildActivity(WorkspaceSelectActivity.class,
        new Intent(app, WorkspaceSelectActivity.class)).setup().get();
    GridView grid = activity.findViewById(R.id.grid_view);
    // Waiting until the child count equals the adapter count means getChildAt finds a view for
    // every position used by tap and the long press.
    Workspaces.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
    return grid;
  }

  private static void tap(GridView grid, int position) {
    grid.performItemClick(grid.getChildAt(position), position, position);
    // Idling 200 ms of looper time lets posted work for the tap run before the test checks whether
    // the activity is finishing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  @Test
  public void secondTapOnAWorkspaceReturnsIt() throws Exception {
    Workspaces.make(app, 0xffff0000, new Matrix());
    Workspaces.make(app, 0xff00ff00, new Matrix());
    GridView grid = startGrid();
    Activity activity = (Activity) grid.getContext();
    String second = (String) grid.getItemAtPosition(1);
    tap(grid, 1); // selects
    assertFalse(activity.isFinishing());
    tap(grid, 1);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(second, shadowOf(activity).getResultIntent().getStringExtra("proj"));
  }

  @Test
  public void longPressMenuDuplicatesTheWorkspace() throws Exception {
    String original = Workspaces.make(app, 0xff0000ff, new Matrix());
    GridView grid = startGrid();
    grid.getChildAt(0).performLongClick();
    Workspaces.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // duplicate
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, grid.getAdapter().getCount());
    // The test does not fix where the copy appears, so the original may sit at either position and
    // the other one is taken as the copy.
    assertTrue(original.equals(grid.getItemAtPosition(0)) || original.equals(grid.getItemAtPosition(1)));
    String copy = (String) grid.getItemAtPosition(original.equals(grid.getItemAtPosition(0)) ? 1 : 0);
    OverlayManager.Snapshot snapshot = new OverlayManager.Snapshot();
    // Reading the copy's snapshot.00 and restoring it into a manager shows the copy's bottom
    // object keeps the colour the original was made with.
    assertTrue(ParcelFile.restore(new ViewTransform(), snapshot, Workspace.workspacePath(copy) + "/snapshot.00"));
    OverlayManager objects = new OverlayManager();
    objects.restoreFrom(snapshot);
    assertEquals(0xff0000ff, objects.itemAt(0).getBitmap().getPixel(0, 0));
  }
}
