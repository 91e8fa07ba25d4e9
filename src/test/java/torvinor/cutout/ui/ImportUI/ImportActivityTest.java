/*
 * Robolectric tests for the screen that imports an object from another workspace into the one open
 * in the editor. The last workspace made counts as the open one and is left out of the workspace
 * strip. The object grid shows the objects of the workspace at the head of the strip. A second tap
 * on an object finishes with its file path, matrix and colour settings as extras. A workspace
 * picked through the "more" selector moves to the head of the strip, and its objects are then
 * shown.
 */
package torvinor.cutout.ui.ImportUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.ParcelHelper;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import torvinor.cutout.R;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.WSelectUI.WorkspaceSelectActivity;
import torvinor.cutout.ui.WorkspaceHorizListView;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Workspaces.grantStorage();
  }

  /** Started as the editor's add toolbar starts it; the last workspace made is the one open there. */
  private ImportActivity start() {
    ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
        new Intent(app, ImportActivity.class)).setup().get();
    // Runs the loading posted to the main looper during setup.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String shownWorkspace(GridView objects) {
    // An object's file sits two levels below its workspace directory, so the grandparent of the
    // first object's path names the workspace shown.
    return new File(((ObjectThumbnail) objects.getItemAtPosition(0)).path).getParentFile().getParent();
  }

  @Test
  public void secondTapOnAnObjectReturnsItsPathMatrixAndColours() throws Exception {
    Matrix placed = new Matrix();
    // Scale (2, 3) then translate (5, 7) gives a matrix unlike the identity, so the returned "mat"
    // extra proves the object's placement was carried.
    placed.setScale(2, 3);
    placed.postTranslate(5, 7);
    Workspaces.make(app, 0xffff0000, placed);
    Workspaces.make(app, 0xff00ff00, placed);
    Workspaces.make(app, 0xff0000ff, new Matrix()); // open in the editor
    ImportActivity activity = start();
    WorkspaceHorizListView strip = activity.findViewById(R.id.workspace_list_view);
    // Three workspaces made, minus the open one, leaves two in the strip.
    assertEquals(2, strip.getCount());
    GridView objects = activity.findViewById(R.id.object_grid_view);
    // Waits until the grid shows the single object of the workspace at the head of the strip.
    Workspaces.waitFor(() -> objects.getChildCount() == 1);
    for (int tap = 0; tap < 2; tap++)
      objects.performItemClick(objects.getChildAt(0), 0, 0);

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    String path = result.getStringExtra("path");
    // The returned path is a temp "ov_" copy under the strip's first workspace, and the assertion
    // message shows the path on failure.
    assertTrue(path, path.startsWith(Workspace.workspacePath(strip.getItem(0)) + "/._temp/ov_"));
    assertTrue(new File(path).exists());
    assertEquals(placed, ParcelHelper.matrixFromBytes(result.getByteArrayExtra("mat")));
    ColorFilterWrapper colours = new ColorFilterWrapper();
    ParcelHelper.restoreFrom(colours, result.getByteArrayExtra("cfw"));
    // Equal to a fresh ColorFilterWrapper, since the workspaces were made with no colour
    // adjustments.
    assertEquals(new ColorFilterWrapper(), colours);
  }

  @Test
  public void workspacePickedUnderMoreShowsItsObjects() throws Exception {
    for (int i = 0; i < 22; i++)
      Workspaces.make(app, 0xff000000 | i, new Matrix());
    ImportActivity activity = start();
    WorkspaceHorizListView strip = activity.findViewById(R.id.workspace_list_view);
    // The 20 newest, minus the open one, give 19; "more" then sits at position 19.
    assertEquals(20, strip.getCount()); // the 20 newest but the open one, "more"
    RecyclerView list = activity.findViewById(R.id.recycler_view);
    list.scrollToPosition(19);
    Workspaces.waitFor(() -> list.findViewHolderForAdapterPosition(19) != null);
    list.findViewHolderForAdapterPosition(19).itemView.performClick();
    // Gives the selector start, posted after the click, time to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(WorkspaceSelectActivity.class.getName(), selector.intent.getComponent().getClassName());
    // The selector is asked to leave out the workspace open in the editor.
    assertTrue(selector.intent.getBooleanExtra("excludeCurrent", false));

    String picked = strip.getItem(7);
    shadowOf(activity).receiveResult(selector.intent, Activity.RESULT_OK,
        new Intent(selector.intent).putExtra("proj", picked));
    // The picked workspace moves to the head of the strip, and the grid switches to its objects.
    assertEquals(picked, strip.getItem(0));
    GridView objects = activity.findViewById(R.id.object_grid_view);
    assertEquals(Workspace.workspacePath(picked), shownWorkspace(objects));
  }
}
