package torvinor.cutout.ui.FrontUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.renmelio.util.Prefs;
import com.renmelio.util.VersionChecker;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.OverlayUI.OverlayActivity;
import torvinor.cutout.ui.WSelectUI.WorkspaceSelectActivity;
import torvinor.cutout.ui.WebHelpActivity;
import torvinor.cutout.ui.WorkspaceHorizListView;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Workspaces.grantStorage();
  }

  @After
  public void tearDown() throws Exception {
    Workspaces.freshProcess(); // the version codes and trial name set here go with this test
  }

  private static FrontActivity start() {
    FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return front;
  }

  /** The menu of the action bar. */

  private static WorkspaceHorizListView strip(Activity activity) {
    return activity.findViewById(R.id.workspace_list_view);
  }

  private static View cell(Activity activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler_view);
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    return holder == null ? null : holder.itemView;
  }

  private static Bitmap drawn(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static int centerPixel(View view) {
    return drawn(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
  }

  private static boolean showsWord(Activity activity, int position) {
    return cell(activity, position) != null && Workspaces.showsWord(drawn(cell(activity, position)));
  }

  private static ShadowActivity.IntentForResult started(Activity activity) throws InterruptedException {
    Workspaces.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private static void assertEditorOpens(FrontActivity front, String workspace) throws InterruptedException {
    ShadowActivity.IntentForResult editor = started(front);
    assertEquals(OverlayActivity.class.getName(), editor.intent.getComponent().getClassName());
    assertEquals(R.id.action_overlay, editor.requestCode);
    assertEquals(workspace, ProjectEnv.getProjectName());
  }

  @Test
  public void stripShowsThumbnailsAndMoreOpensTheSelectorsPick() throws Exception {
    Map<String, Integer> colors = new HashMap<>();
    for (int i = 0; i < 21; i++) {
      int color = 0xff000080 | (i * 12) << 16;
      colors.put(Workspaces.make(app, color, new Matrix()), color);
    }
    FrontActivity front = start();
    WorkspaceHorizListView strip = strip(front);
    assertEquals(22, strip.getCount()); // "new", the 20 newest, "more"
    assertEquals("new", strip.getItem(0));
    assertEquals("more", strip.getItem(21));
    int color = colors.get(strip.getItem(1));
    Workspaces.waitFor(() -> cell(front, 1) != null && centerPixel(cell(front, 1)) == color
        && showsWord(front, 0));
    assertEquals(color, centerPixel(cell(front, 1)));
    assertTrue(showsWord(front, 0)); // "new"

    RecyclerView list = front.findViewById(R.id.recycler_view);
    list.scrollToPosition(21);
    Workspaces.waitFor(() -> showsWord(front, 21));
    assertTrue(showsWord(front, 21)); // "more"
    cell(front, 21).performClick();
    ShadowActivity.IntentForResult selector = started(front);
    assertEquals(WorkspaceSelectActivity.class.getName(), selector.intent.getComponent().getClassName());
    assertEquals(9999, selector.requestCode);
    String picked = strip.getItem(5);
    shadowOf(front).receiveResult(selector.intent, Activity.RESULT_OK,
        new Intent(selector.intent).putExtra("proj", picked));
    assertEditorOpens(front, picked);
  }

  @Test
  public void tappedWorkspaceOrNewOneOpensInTheEditor() throws Exception {
    String saved = Workspaces.make(app, 0xffff0000, new Matrix());
    FrontActivity front = start();
    Workspaces.waitFor(() -> cell(front, 1) != null);
    cell(front, 1).performClick();
    assertEditorOpens(front, saved);
    assertTrue(new File(Workspace.workspacePath(saved), "snapshot.00").exists());

    cell(front, 0).performClick(); // "new"
    ShadowActivity.IntentForResult editor = started(front);
    assertEquals(OverlayActivity.class.getName(), editor.intent.getComponent().getClassName());
    assertNotEquals(saved, ProjectEnv.getProjectName());
    assertEquals(saved, Workspace.listWorkspaces().get(0));
  }

  @Test
  public void longPressRemovesTheWorkspaceOnceConfirmed() throws Exception {
    String kept = Workspaces.make(app, 0xff00ff00, new Matrix());
    Workspaces.make(app, 0xff0000ff, new Matrix());
    FrontActivity front = start();
    String removed = strip(front).getItem(1);
    cell(front, 1).performLongClick();
    Workspaces.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // remove
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(new File(Workspace.workspacePath(removed)).exists());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(new File(Workspace.workspacePath(removed)).exists());
    assertEquals(2, strip(front).getCount());
    assertEquals(kept, strip(front).getItem(1));
  }

  @Test
  public void shareProductPageAndHelpAreStarted() throws Exception {
    FrontActivity front = start();
    front.findViewById(R.id.share_app).performClick();
    Intent chooser = shadowOf(front).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));

    front.findViewById(R.id.new_version_is_ready).performClick();
    Intent product = shadowOf(front).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, product.getAction());
    assertEquals("market://details?id=" + app.getPackageName(), product.getDataString());

    assertTrue(shadowOf(front).clickMenuItem(R.id.action_help_dlg));
    assertEquals(WebHelpActivity.class.getName(),
        shadowOf(front).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void newVersionNoticeShowsOnlyForAHigherCode() throws Exception {
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    Workspaces.setStatic(VersionChecker.class, "latestVersionCode", info.versionCode);
    FrontActivity same = start();
    assertEquals(info.versionName, ((TextView) same.findViewById(R.id.ver_text)).getText().toString());
    assertEquals(View.GONE, same.findViewById(R.id.new_version_is_ready).getVisibility());
    assertEquals(View.VISIBLE, same.findViewById(R.id.share_app).getVisibility());

    Workspaces.freshProcess();
    Workspaces.setStatic(VersionChecker.class, "latestVersionCode", info.versionCode + 1);
    FrontActivity older = start();
    assertEquals(View.VISIBLE, older.findViewById(R.id.new_version_is_ready).getVisibility());
    assertEquals(View.GONE, older.findViewById(R.id.share_app).getVisibility());
  }

  @Test
  public void debugItemsShowOnlyInTrialBuilds() throws Exception {
    Menu menu = Workspaces.actionBarMenu(start().getWindow().getDecorView());
    assertTrue(menu.findItem(R.id.action_help_dlg).isVisible());
    assertFalse(menu.findItem(R.id.action_clear_prefs).isVisible());
    assertFalse(menu.findItem(R.id.action_test).isVisible());

    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0x";
    Workspaces.freshProcess();
    FrontActivity trial = start();
    menu = Workspaces.actionBarMenu(trial.getWindow().getDecorView());
    assertTrue(menu.findItem(R.id.action_clear_prefs).isVisible());
    assertTrue(menu.findItem(R.id.action_test).isVisible());
    Prefs.putLong(app, "kept", 1);
    shadowOf(trial).clickMenuItem(R.id.action_clear_prefs);
    assertFalse(Prefs.contains(app, "kept"));
  }

  @Test
  public void relaunchResumesTheLastScreen() throws Exception {
    Robolectric.buildActivity(WorkspaceSelectActivity.class).setup();
    FrontActivity front = Robolectric.buildActivity(FrontActivity.class).create().get();
    assertTrue(front.isFinishing());
    Intent resumed = shadowOf(front).getNextStartedActivity();
    assertEquals(WorkspaceSelectActivity.class.getName(), resumed.getComponent().getClassName());
    assertTrue((resumed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
  }
}
