/*
 * Robolectric tests for the editor that places cut-out objects over a background inside a
 * workspace. They cover adding objects from the gallery, the camera, another workspace, the
 * built-in shapes and a pasted URL, plus the background colour and image, saving and reopening,
 * touch moving, scaling, rotating and selecting, aligning, the colour panel, the transform toolbar
 * and locking. The tests reach into package-level state (objects, overlayView, history,
 * backgroundColor). They skip the real cutout screen by putting a bitmap into BitmapCache under
 * "cutoutBitmap" and delivering a result that names that tag. Touch helpers aim at where objects
 * are drawn by mapping their points through the view's viewMapper matrix. waitUntil polls for
 * background work such as saving to end.
 */
package torvinor.cutout.ui.OverlayUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import com.renmelio.Raster;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.ParcelHelper;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.Overlay;
import torvinor.cutout.Palette;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.CutoutUI.CutoutActivity;
import torvinor.cutout.ui.ImportUI.ImportActivity;
import torvinor.cutout.ui.ShapeListView;
import torvinor.cutout.ui.Workspaces;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {
  /** Starts the editor on the named workspace, as FrontActivity does after choosing it. */
  static ActivityController<OverlayActivity> start(String workspace) {
    Workspace.setCurrent(RuntimeEnvironment.getApplication(), workspace);
    // The workspace is made current before setup(), which runs the editor through create and
    // resume on it.
    return Robolectric.buildActivity(OverlayActivity.class).setup();
  }

  static Bitmap solid(int color, int w, int h) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // eraseColor fills every pixel, so any pixel read back is the given colour.
    b.eraseColor(color);
    return b;
  }

  /** Adds a w x h object of one colour the way CutoutActivity's result adds it. */
  static Overlay add(OverlayActivity a, int color, int w, int h) {
    // The cache key is the same tag passed in the result, and the request code is the one the
    // cutout screen's result arrives with.
    BitmapCache.put("cutoutBitmap", solid(color, w, h));
    a.onActivityResult(R.id.action_cutout_done, Activity.RESULT_OK, new Intent().putExtra("tag", "cutoutBitmap"));
    idle(200);
    // Returns the selection, which after an add is the object just added.
    return a.objects.selected;
  }

  static void idle(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static void waitUntil(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 10 ms, about 5 s in all, idling the main looper each round so results
    // posted from background threads run; the final assert fails the test on timeout.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  static void touch(View v, int action, float x, float y) {
    // One pointer at view coordinates, with downTime 0 and no meta state.
    v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  static void tap(View v, float x, float y) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    touch(v, MotionEvent.ACTION_UP, x, y);
    // Idling after the up lets the tap handling posted by the view run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void drag(View v, float x, float y, float dx, float dy) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    // The move is split into two steps, halfway and then the whole way; dx=30 moves to x+15 and
    // then x+30.
    touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
    touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
  }

  static IntentForResult click(OverlayActivity a, int... ids) {
    for (int id : ids)
      assertTrue(a.findViewById(id).performClick());
    // The start queued by the last click, or null when nothing was started for a result.
    return shadowOf(a).getNextStartedActivityForResult();
  }

  /** CutoutActivity hands back a cut-out of one colour for the intent it was started with. */
  static void returnCutout(OverlayActivity a, Intent cutout, int color) {
    // A 30 x 20 result, so pixel (15, 10) read by the callers is its centre.
    BitmapCache.put("cutoutBitmap", solid(color, 30, 20));
    shadowOf(a).receiveResult(cutout, Activity.RESULT_OK, cutout.putExtra("tag", "cutoutBitmap"));
    idle(200);
  }

  static float[] onScreen(OverlayActivity a, Overlay o) {
    PointF p = new PointF();
    // Maps the object's centre through the view matrix to get view pixels, the coordinates that
    // touch events use.
    o.mapCenter(a.overlayView.viewMapper.matrix, p);
    return new float[] {p.x, p.y};
  }

  /**
   * The bounds fillBounds gives; the tests only compare their sizes and containment with each
   * other.
   */
  static RectF bounds(Overlay o) {
    RectF r = new RectF();
    o.fillBounds(r);
    return r;
  }

  /**
   * Robolectric keeps public Pictures apart from external storage, where the provider's paths
   * look, and FileProvider keeps the roots it parsed across tests: join the two and drop those.
   */
  static void joinStorageForFileProvider() {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  @Test
  public void galleryPhotoIsCutOutAndAdded() {
    OverlayActivity a = start("gallery").get();
    // The add button opens the add toolbar, whose gallery button starts ACTION_PICK with request
    // code R.id.add_object.
    IntentForResult pick = click(a, R.id.ovl_add, R.id.gallery);
    assertEquals(R.id.add_object, pick.requestCode);
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    Uri photo = Uri.parse("content://media/external/images/1");
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    IntentForResult cutout = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(CutoutActivity.class.getName(), cutout.intent.getComponent().getClassName());
    // The picked photo's URI is handed to the cutout screen unchanged as its data.
    assertEquals(photo, cutout.intent.getData());

    returnCutout(a, cutout.intent, Color.RED);
    assertEquals(1, a.objects.itemCount());
    assertEquals(a.objects.itemAt(0), a.objects.selected);
    assertEquals(Color.RED, a.objects.selected.getBitmap().getPixel(15, 10));
    // Once the object is added, the main toolbar shows again and the add toolbar hides.
    assertEquals(View.VISIBLE, a.findViewById(R.id.ovl_main_toolbar).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.add_toolbar).getVisibility());
  }

  @Test
  public void leftWorkspaceReopensWithItsObjects() throws Exception {
    ActivityController<OverlayActivity> c = start("reopen");
    OverlayActivity a = c.get();
    add(a, Color.RED, 40, 30);
    // The second object is moved by (15, 5) so the reopened matrix can be checked against a
    // non-default one.
    add(a, Color.BLUE, 20, 20).matrix.postTranslate(15, 5);
    a.backgroundColor = Color.YELLOW;
    // Leaves only after background saves end, so the snapshot on disk matches the state set above.
    waitUntil(() -> !Raster.isSaveBusy());
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    c.pause().stop().destroy();
    // Leaving writes "snapshot.00" and a "._snapshot.png" thumbnail that has at least one opaque
    // pixel.
    assertTrue(new File(ProjectEnv.getProjectDir(), "snapshot.00").exists());
    assertEquals(new File(ProjectEnv.getProjectDir(), "._snapshot.png"), Workspace.thumbnailFile("reopen"));
    assertTrue(Raster.hasOpaquePixel(Workspace.loadThumbnail(a, "reopen")));

    // A new editor on the same name must restore object count, background colour, bitmaps and
    // matrices.
    c = start("reopen");
    OverlayActivity b = c.get();
    assertEquals(2, b.objects.itemCount());
    assertEquals(Color.YELLOW, b.backgroundColor);
    assertEquals(Color.BLUE, b.objects.itemAt(1).getBitmap().getPixel(0, 0));
    assertEquals(a.objects.itemAt(1).matrix, b.objects.itemAt(1).matrix);

    // Left empty, the workspace loses its snapshot and the lists drop it.
    for (int i = 0; i < 2; i++) {
      // Each delete removes the selection, so deleting item 0 twice empties the workspace.
      b.objects.selected = b.objects.itemAt(0);
      b.onMenuEdit(new RoboMenuItem(R.id.ovl_delete));
    }
    c.pause();
    List<String> listed = Workspace.listWorkspaces();
    // listWorkspaces may return null when no workspace is left.
    assertTrue(listed == null || !listed.contains("reopen"));
  }

  @Test
  public void cameraPhotoIsCutOutThenItsFileDeleted() throws Exception {
    // Must run before the editor starts, so the provider's URIs resolve to files under the album
    // directory.
    joinStorageForFileProvider();
    OverlayActivity a = start("camera").get();
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "camera";
    camera.activityInfo.name = "camera.Capture";
    // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent has a target.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    IntentForResult capture = click(a, R.id.ovl_add, R.id.capture);
    assertEquals(R.id.capture, capture.requestCode);
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The file the camera would write: the output URI's last segment inside ProjectEnv's album
    // directory, created empty here.
    File photo = new File(ProjectEnv.getAlbumDir(), output.getLastPathSegment());
    assertTrue(photo.createNewFile());
    // A capture result carries no data, so the editor must use the file it asked for.
    shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
    IntentForResult cutout = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Uri.fromFile(photo), cutout.intent.getData());
    returnCutout(a, cutout.intent, Color.GREEN);
    assertEquals(1, a.objects.itemCount());
    // After the cutout is added, the captured photo file is deleted.
    assertFalse(photo.exists());
  }

  @Test
  public void objectIsImportedFromAnotherWorkspace() throws Exception {
    ActivityController<OverlayActivity> source = start("source");
    Overlay green = add(source.get(), Color.GREEN, 30, 30);
    // Alpha 0.5 lets the test check that colour settings come through the import.
    green.setAlpha(0.5f);
    waitUntil(() -> !Raster.isSaveBusy());
    source.pause();
    ActivityController<OverlayActivity> target = start("target");
    OverlayActivity a = target.get();
    add(a, Color.RED, 10, 10);
    waitUntil(() -> !Raster.isSaveBusy());
    // Pause and resume let the target's saved state settle before the add toolbar is opened.
    target.pause().resume();
    click(a, R.id.ovl_add);
    assertEquals(View.VISIBLE, a.findViewById(R.id.import_object).getVisibility());
    IntentForResult pick = click(a, R.id.import_object);
    assertEquals(ImportActivity.class.getName(), pick.intent.getComponent().getClassName());
    // Imitates ImportActivity's result: the object's file path, its matrix bytes and its params
    // bytes under "path", "mat" and "cfw".
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, pick.intent.putExtra("path", green.getPath())
        .putExtra("mat", ParcelHelper.matrixToBytes(green.matrix))
        .putExtra("cfw", ParcelHelper.parcelableToBytes(green.params)));
    waitUntil(() -> a.objects.itemCount() == 2);
    Overlay imported = a.objects.selected;
    assertEquals(Color.GREEN, imported.getBitmap().getPixel(15, 15));
    // Alpha survives the import, so the "cfw" bytes are applied to the new object.
    assertEquals(0.5f, imported.getAlpha(), 0);
  }

  @Test
  public void builtInShapeIsAddedInAColourApartFromTheBackground() {
    OverlayActivity a = start("shape").get();
    click(a, R.id.ovl_add, R.id.shape);
    ShapeListView shapes = a.findViewById(R.id.shape_list_view_2);
    assertEquals(View.VISIBLE, shapes.getVisibility());
    // Picking the first shape adds it and selects it at once.
    shapes.setIndex(0);
    Bitmap square = a.objects.selected.getBitmap();
    // With the default background the square's centre is expected in this colour.
    assertEquals(Color.rgb(64, 64, 255), square.getPixel(square.getWidth() / 2, square.getHeight() / 2));
    assertEquals(View.VISIBLE, a.findViewById(R.id.ovl_main_toolbar).getVisibility());
  }

  @Test
  public void backgroundColourIsPickedFromTheSwatch() {
    OverlayActivity a = start("bkcolor").get();
    click(a, R.id.ovl_add, R.id.bkcolor);
    ColorSwatchView swatch = a.findViewById(R.id.color_swatch_background);
    assertEquals(View.VISIBLE, swatch.getVisibility());
    // A colour matched on the swatch becomes the background colour directly.
    swatch.setMatchColor(Color.WHITE);
    assertEquals(Color.WHITE, a.backgroundColor);
  }

  @Test
  public void tiledGroundIsDrawnAgainAfterTheViewIsReattached() {
    OverlayActivity a = start("reattach").get();
    ViewGroup parent = (ViewGroup) a.overlayView.getParent();
    int at = parent.indexOfChild(a.overlayView);
    parent.removeViewAt(at);
    // Re-adds the view at the same index, so only the detach and reattach themselves change.
    parent.addView(a.overlayView, at);
    idle(100);
    // Starts from a transparent bitmap, so an opaque corner pixel can only come from the draw.
    Bitmap b = solid(0, a.overlayView.getWidth(), a.overlayView.getHeight());
    a.overlayView.draw(new Canvas(b));
    // The top-left pixel shows the first colour of Palette.whiteColors, so the ground is drawn
    // again after reattaching.
    assertEquals(Palette.whiteColors[0], b.getPixel(0, 0));
  }

  @Test
  public void backgroundImageGoesBehindAndAroundTheObjects() throws Exception {
    OverlayActivity a = start("bkimage").get();
    Overlay fg = add(a, Color.RED, 20, 20);
    IntentForResult pick = click(a, R.id.ovl_add, R.id.bkimage);
    assertEquals(R.id.bkimage, pick.requestCode);
    File image = new File(a.getCacheDir(), "backdrop.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      // A 60 x 40 blue PNG is written to the cache dir and returned as a file URI, as a picked
      // image would be.
      solid(Color.BLUE, 60, 40).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    idle(200);
    waitUntil(() -> a.objects.itemCount() == 2);
    // The background becomes item 0, under the object already placed, and its bounds must enclose
    // that object's bounds.
    Overlay bg = a.objects.itemAt(0);
    assertEquals(Color.BLUE, bg.getBitmap().getPixel(0, 0));
    assertTrue(bounds(bg).contains(bounds(fg)));
  }

  @Test
  public void pastedImageUrlIsFetchedForCutout() throws Exception {
    // The bytes need not be an image, since only their copy into the cutout's input file is
    // checked.
    byte[] png = "not really a png".getBytes();
    HttpServer server = Workspaces.serve("/pic.png", png);
    OverlayActivity a = start("paste").get();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("url", url));
    click(a, R.id.ovl_add, R.id.paste);
    waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    // The server is stopped only after the cutout start shows the download is done.
    server.stop(0);
    Intent cutout = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(CutoutActivity.class.getName(), cutout.getComponent().getClassName());
    assertArrayEquals(png, Files.readAllBytes(new File(cutout.getData().getPath()).toPath()));
  }

  @Test
  public void selectedObjectMovesScalesAndRotatesByTouch() {
    OverlayActivity a = start("touch").get();
    Overlay o = add(a, Color.RED, 40, 40);
    Matrix added = new Matrix(o.matrix);
    float[] c = onScreen(a, o);
    // Dragging from the centre by (30, 20) should move the centre by the same amount, within 1 px.
    drag(a.overlayView, c[0], c[1], 30, 20);
    float[] moved = onScreen(a, o);
    assertEquals(c[0] + 30, moved[0], 1);
    assertEquals(c[1] + 20, moved[1], 1);

    // Dragging a corner to twice its distance, turned a quarter, doubles and turns the object.
    FloatPoint[] corners = FloatPoint.newArray(4);
    o.computeCorners(a.overlayView.viewMapper.matrix, corners);
    // (dx, dy) runs from the centre to the first corner.
    float dx = corners[0].x - moved[0], dy = corners[0].y - moved[1];
    float width = bounds(o).width();
    // The target corner is the centre plus 2*(-dy, dx), doubled and turned a quarter, so the drag
    // is that minus the old offset: an offset of (20, -20) gives a target of (40, 40) and a drag
    // of (20, 60).
    drag(a.overlayView, corners[0].x, corners[0].y, -2 * dy - dx, 2 * dx - dy);
    // A square turned a quarter keeps its bounds, so only the doubling shows in the width.
    assertEquals(2 * width, bounds(o).width(), 1);
    o.computeCorners(a.overlayView.viewMapper.matrix, corners);
    assertEquals(moved[0] - 2 * dy, corners[0].x, 1);
    assertEquals(moved[1] + 2 * dx, corners[0].y, 1);

    // Two undos, one for the turn-and-scale and one for the move, restore the matrix the object
    // had when added.
    a.history.undo(a.objects);
    a.history.undo(a.objects);
    assertEquals(added, a.objects.itemAt(0).matrix);
  }

  static MotionEvent twoFingers(int action, float x, float y, float apart) {
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    for (int i = 0; i < 2; i++) {
      ids[i].id = i;
      // Pointers 0 and 1 straddle x on the same y: apart=120 puts them at x-60 and x+60.
      at[i].x = x + (i - 0.5f) * apart;
      at[i].y = y;
    }
    // Two pointers, no meta or button state, precision 1, and zero device, edge flags, source and
    // flags.
    return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void pinchZoomMovesTheHandlesWithTheObject() {
    OverlayActivity a = start("zoom").get();
    Overlay o = add(a, Color.RED, 40, 40);
    float[] c = onScreen(a, o);
    // Turns zoom mode on, and the second click turns it off before the object is handled.
    click(a, R.id.ovl_zoom);
    // Fingers 120 px apart pinched to 60 px, beside the object, halve the view about their middle.
    touch(a.overlayView, MotionEvent.ACTION_DOWN, c[0] - 100, c[1] - 40);
    // The second pointer goes down with its index in the pointer-index bits of the action.
    a.overlayView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c[0] - 40, c[1] - 40, 120));
    a.overlayView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, c[0] - 40, c[1] - 40, 60));
    // Lifts at pointer 0's place after the pinch to 60 px: (c-40) - 30 = c-70.
    touch(a.overlayView, MotionEvent.ACTION_UP, c[0] - 70, c[1] - 40);
    click(a, R.id.ovl_zoom);

    // Pulling the drawn corner out by a quarter scales the object by 1.25.
    FloatPoint[] corners = FloatPoint.newArray(4);
    o.computeCorners(a.overlayView.viewMapper.matrix, corners);
    float[] z = onScreen(a, o);
    float width = bounds(o).width();
    // Moving the corner out by a quarter of its centre-to-corner offset makes that distance 1.25
    // times as long, which checks that the handles follow the zoomed drawing.
    drag(a.overlayView, corners[0].x, corners[0].y, (corners[0].x - z[0]) / 4, (corners[0].y - z[1]) / 4);
    assertEquals(1.25f * width, bounds(o).width(), 1);
  }

  @Test
  public void tapSelectsAndLongPressCyclesThroughObjectsUnderTheFinger() {
    OverlayActivity a = start("select").get();
    Overlay wide = add(a, Color.RED, 80, 20);
    Overlay tall = add(a, Color.BLUE, 20, 80);
    float[] c = onScreen(a, wide);
    // Only the wide object reaches 70 px right of the shared centre, so the tap selects it.
    tap(a.overlayView, c[0] + 70, c[1]);
    assertEquals(wide, a.objects.selected);
    touch(a.overlayView, MotionEvent.ACTION_DOWN, c[0], c[1]);
    // A 1000 ms hold at the centre, where both objects overlap, is a long press that moves the
    // selection to the next object under the finger.
    idle(1000);
    touch(a.overlayView, MotionEvent.ACTION_UP, c[0], c[1]);
    assertEquals(tall, a.objects.selected);
    touch(a.overlayView, MotionEvent.ACTION_DOWN, c[0], c[1]);
    idle(1000);
    touch(a.overlayView, MotionEvent.ACTION_UP, c[0], c[1]);
    assertEquals(wide, a.objects.selected);
  }

  @Test
  public void labelledObjectsAlignToTheFirstOne() {
    OverlayActivity a = start("align").get();
    Overlay wide = add(a, Color.RED, 80, 20);
    Overlay tall = add(a, Color.BLUE, 20, 80);
    float[] c = onScreen(a, wide);
    click(a, R.id.ovl_align);
    // In align mode the taps label objects in tap order, and the first one labelled is the one the
    // others align to.
    tap(a.overlayView, c[0] + 70, c[1]);
    tap(a.overlayView, c[0], c[1] + 70);
    assertEquals(Arrays.asList(wide.id, tall.id), a.objects.getSelectedIds());
    click(a, R.id.align_left);
    // Gives the alignment time to finish before the bounds are compared.
    idle(400);
    assertEquals(bounds(wide).left, bounds(tall).left, 1);
  }

  @Test
  public void colourPanelAndPresetChangeTheSelectedObject() {
    OverlayActivity a = start("color").get();
    Overlay o = add(a, Color.RED, 20, 20);
    click(a, R.id.ovl_color, R.id.opacity);
    View panel = a.findViewById(R.id.seekbar_opacity);
    assertEquals(View.VISIBLE, panel.getVisibility());
    SeekBar bar = panel.findViewById(R.id.seekbar);
    // A progress of 40 from the user gives an alpha of 0.4.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
    // Clicking the opacity button again hides the panel as INVISIBLE.
    click(a, R.id.opacity);
    assertEquals(View.INVISIBLE, panel.getVisibility());
    assertEquals(0.4f, o.getAlpha(), 1e-6f);

    idle(100);
    click(a, R.id.color_preset);
    idle(100);
    ColorPresetListView presets = a.findViewById(R.id.color_preset_list);
    // The preset strip's first child is 12 item widths wide.
    assertEquals(12 * presets.getItemWidth(0), presets.getChildAt(0).getWidth());
    // x at 1.5 item widths lands in the middle of the second preset.
    tap(presets, presets.getItemWidth(0) * 1.5f, 5);
    // The second preset greys the object, and replaces the other adjustments at full opacity.
    int p = a.objects.selected.renderInto(null).getPixel(10, 10);
    // A grey pixel has equal red, green and blue, so comparing all three with red checks that.
    assertEquals(Color.rgb(Color.red(p), Color.red(p), Color.red(p)), p);
    a.history.undo(a.objects);
    // One undo brings back alpha 0.4, so applying the preset was a single undo step.
    assertEquals(0.4f, a.objects.selected.getAlpha(), 1e-6f);
  }

  @Test
  public void transformToolbarRotatesResetsFlipsAndSwitchesTools() {
    OverlayActivity a = start("transform").get();
    Overlay o = add(a, Color.RED, 40, 20);
    // A corner dragged a little sideways tilts the object, and snapping levels its edges again.
    FloatPoint[] corners = FloatPoint.newArray(4);
    o.computeCorners(a.overlayView.viewMapper.matrix, corners);
    // A corner dragged 15 px down tilts the object, which shows as a nonzero MSKEW_Y.
    drag(a.overlayView, corners[0].x, corners[0].y, 0, 15);
    float[] v = new float[9];
    o.matrix.getValues(v);
    assertNotEquals(0, v[Matrix.MSKEW_Y], 0.01f);
    click(a, R.id.ovl_transform, R.id.rotate_right_align);
    o.matrix.getValues(v);
    // After snapping, skew times scale is near zero, so the edges are level again.
    assertEquals(0, v[Matrix.MSKEW_Y] * v[Matrix.MSCALE_Y], 0.05f);

    RectF snapped = bounds(o);
    click(a, R.id.rotate_right);
    // A quarter turn swaps the snapped width and height.
    assertEquals(snapped.width(), bounds(o).height(), 0.5f);
    click(a, R.id.transform_reset);
    idle(300);
    // Reset, given 300 ms to finish, restores the 40 x 20 ratio of 2.
    assertEquals(2, bounds(o).width() / bounds(o).height(), 0.01f);
    click(a, R.id.flip_x);
    o.matrix.getValues(v);
    // Flipping on x makes the x scale negative.
    assertTrue(v[Matrix.MSCALE_X] < 0);
    click(a, R.id.perspective);
    assertEquals(1, a.overlayView.tool.getToolMode());
    click(a, R.id.affine);
    assertEquals(2, a.overlayView.tool.getToolMode());
    // Back leaves the transform tools, returning to tool mode 0 with the main toolbar shown.
    a.onBackPressed();
    idle(10);
    assertEquals(0, a.overlayView.tool.getToolMode());
    assertEquals(View.VISIBLE, a.findViewById(R.id.ovl_main_toolbar).getVisibility());
  }

  @Test
  public void lockedObjectRefusesToMove() {
    OverlayActivity a = start("locked").get();
    Overlay o = add(a, Color.RED, 40, 40);
    // Locking the selected object makes the focus not editable, so the drag below must leave its
    // matrix exactly as it was.
    a.objects.setSelectedLocked(true);
    assertFalse(a.isFocusedEditable());
    Matrix before = new Matrix(o.matrix);
    float[] c = onScreen(a, o);
    drag(a.overlayView, c[0], c[1], 30, 20);
    assertEquals(before, o.matrix);
  }
}
