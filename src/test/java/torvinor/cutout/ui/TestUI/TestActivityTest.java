/*
 * One Robolectric test checks the workspace strip on TestActivity. Before the activity is built,
 * process state is reset, one workspace is stored and storage is granted. The main looper is then
 * idled so loading finishes before the strip is read.
 */
package torvinor.cutout.ui.TestUI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import torvinor.cutout.R;
import torvinor.cutout.ui.WorkspaceHorizListView;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
  @Test
  public void stripListsTheWorkspacesOnceStorageIsAllowed() throws Exception {
    Workspaces.freshProcess();
    Application app = RuntimeEnvironment.getApplication();
    String saved = Workspaces.make(app, 0xffff8000, new Matrix());
    Workspaces.grantStorage();
    TestActivity activity = Robolectric.buildActivity(TestActivity.class,
        new Intent(app, TestActivity.class)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    WorkspaceHorizListView strip = activity.findViewById(R.id.workspace_list_view);
    // Two entries: the fixed "new" entry first, then the one workspace made above.
    assertEquals(2, strip.getCount());
    assertEquals("new", strip.getItem(0));
    assertEquals(saved, strip.getItem(1));
  }
}
