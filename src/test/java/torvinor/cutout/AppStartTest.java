/*
 * Starts the app the way a launcher would. It resolves the launcher activity through the package
 * manager, builds it with Robolectric, answers its permission request and runs the main looper
 * before looking at the screen. The decor view is drawn into a bitmap and written as a PNG, and a
 * recursive walk prints the visible texts. The last checks cover the empty workspace strip and the
 * version label.
 */
package torvinor.cutout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.renmelio.util.AppUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import torvinor.cutout.ui.Workspaces;

/**
 * The start command (README, "Start"): the app starts as on a device, its screen is saved to
 * target/app-start.png and the texts shown are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherShowsWorkspaceStrip() throws Exception {
    Workspaces.freshProcess();
    Application app = RuntimeEnvironment.getApplication(); // onCreate has run
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // Takes the first match; if no launcher activity is declared, get(0) throws and the test fails
    // here.
    ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
    // Setting the class name makes the intent explicit, so the built activity receives the same
    // intent a launcher would send.
    main.setClassName(launcher.packageName, launcher.name);
    System.out.println("Application " + app.getClass().getName() + ", launcher " + launcher.name);
    // The class is loaded by the name the package manager returned, so a change of launcher needs
    // no edit here.
    Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main)
        .setup().get();

    // The storage permission dialog: the user taps Allow.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The request code is checked first, so the reply below is sent with the code the activity
    // itself used.
    assertEquals(AppUtils.permissionRequestCode, request.requestCode);
    // Granting on the application shadow makes later permission checks report granted; the
    // callback alone would not change them.
    shadowOf(app).grantPermissions(request.requestedPermissions);
    // One PERMISSION_GRANTED per requested permission, as when the user allows everything.
    int[] granted = new int[request.requestedPermissions.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    // Two seconds of looper time lets work posted after the grant run before the screen is
    // captured.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    View decor = activity.getWindow().getDecorView();
    // setup() has laid out the decor, so its size is the screen size; a zero width or height would
    // make createBitmap throw.
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    // The path is relative to the directory the test runs in.
    File png = new File("target/app-start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument 100 does not change the output.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " saved to " + png.getAbsolutePath());
    printTexts(decor);

    // No workspace yet: the strip is the lone "new" button.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.workspace_new).getVisibility());
    // With no workspace the list is GONE rather than shown empty, so only the new button remains.
    assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
    // The label must match versionName from the installed package info.
    assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
        ((TextView) activity.findViewById(R.id.ver_text)).getText().toString());
  }

  /**
   * Depth-first print of every non-empty text under view, skipping any subtree that is not shown.
   */
  private static void printTexts(View view) {
    // isShown is false when this view or any ancestor is not visible, so hidden branches are cut
    // off here.
    if (!view.isShown())
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("Text: " + ((TextView) view).getText());
    // Buttons extend TextView, so their labels are printed too.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
