/*
 * Test helpers that put the app in the state a test starts from. They reset statics as a fresh
 * process would have them, grant storage, and write workspaces to disk the way the editor writes
 * them on pause. make leaves its new workspace current, because the files it writes are placed
 * under ProjectEnv.getProjectDir(). The other helpers advance the Robolectric main looper until a
 * condition holds, answer HTTP requests on the local machine, and find the action bar's menu in a
 * view tree.
 */
package torvinor.cutout.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import com.renmelio.Raster;
import com.renmelio.util.AppUtils;
import com.renmelio.util.ParcelFile;
import com.renmelio.util.VersionChecker;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.ViewTransform;
import torvinor.cutout.Workspace;

/** Test state: a fresh process, and workspaces saved the way the editor saves them on pause. */
public class Workspaces {
  /**
   * Robolectric keeps the app's classes loaded from one test to the next, so the statics a new
   * process starts without are cleared here (the app dir lived in the last test's temp folder).
   */
  public static void freshProcess() throws Exception {
    // The last test's list loaders and saves end first: they would set the app dir again from its
    // storage.
    CountDownLatch drained = new CountDownLatch(1);
    // A task on the serial executor runs only after every task queued before it, so the latch
    // counting down shows that the loaders and saves already queued have run.
    AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
    drained.await(10, TimeUnit.SECONDS);
    // Saves still in progress are checked for as well, every 5 ms, until Raster reports none busy.
    while (Raster.isSaveBusy())
      Thread.sleep(5);
    setStatic(ProjectEnv.class, "appDir", null);
    setStatic(CutoutApplication.class, "lastActivityClass", null);
    setStatic(AppUtils.class, "versionName", null);
    setStatic(VersionChecker.class, "cachedPackageInfo", null);
    // This field is reset to 0 rather than null, since Field.set unboxes the Integer into a
    // primitive field.
    setStatic(VersionChecker.class, "latestVersionCode", 0);
  }

  /** Storage allowed, as a user taps Allow. */
  public static void grantStorage() {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Only static fields work here: the null receiver is ignored for a static field, and an instance
   * field would throw NullPointerException. getDeclaredField finds only fields declared in c
   * itself, not inherited ones, and a wrong name throws NoSuchFieldException.
   */
  public static void setStatic(Class<?> c, String name, Object value) throws Exception {
    Field field = c.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * A new workspace, left current, holding one square object of the given colour placed by
   * matrix: its ov_*.png in ._temp, snapshot.00 and the ._snapshot.png thumbnail.
   */
  public static String make(Context ctx, int color, Matrix matrix) throws Exception {
    // The paths below come from ProjectEnv.getProjectDir(), so they land in this workspace only
    // while it is the current one.
    String name = Workspace.createWorkspace(ctx);
    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    // addItem takes a cache key rather than a bitmap, so the bitmap has to be in the cache under
    // that key first.
    BitmapCache.put("add_object", bitmap);
    OverlayManager objects = new OverlayManager();
    objects.addItem(ctx, "add_object").matrix = matrix;
    // Any save that addItem started is waited for, so it has finished before the snapshot and
    // thumbnail are written.
    while (Raster.isSaveBusy())
      Thread.sleep(5);
    OverlayManager.Snapshot snapshot = new OverlayManager.Snapshot();
    objects.saveTo(snapshot);
    ParcelFile.save(new ViewTransform(), snapshot, ProjectEnv.getProjectDir() + "/snapshot.00");
    Raster.saveBitmap(objects.renderToBitmap(32, 32), ProjectEnv.getProjectDir() + "/._snapshot.png");
    Thread.sleep(2); // the next time-based name is another one
    return name;
  }

  /** Runs the main looper, in 100 ms steps of its clock, until done holds (thumbnails load on threads). */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // The loop runs at most 100 rounds, so the looper clock moves on by at most 10 s and the real
    // time spent is about 2 s plus the work itself. If done never holds, the method returns
    // without an error, and the caller has to check the condition itself.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // This real sleep gives worker threads time to post their results to the main looper before
      // the next step.
      Thread.sleep(20);
    }
  }

  /** A server on this machine that answers path with body. */
  public static HttpServer serve(String path, byte[] body) throws IOException {
    // Port 0 makes the system pick a free port, which callers read from server.getAddress(). A
    // backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, ex -> {
      // Every request whose path starts with this path gets the same 200 reply with a fixed
      // length, whatever its method.
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return server;
  }

  /** The options menu as the action bar shows it. */
  public static Menu actionBarMenu(View view) {
    // The search is depth first: the first ActionMenuView found in child order wins, and null
    // comes back when the tree holds none.
    if (view instanceof ActionMenuView)
      return ((ActionMenuView) view).getMenu();
    Menu menu = null;
    if (view instanceof ViewGroup)
      for (int i = 0; menu == null && i < ((ViewGroup) view).getChildCount(); i++)
        menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
    return menu;
  }
}
