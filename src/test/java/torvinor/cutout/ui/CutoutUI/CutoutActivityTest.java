/*
 * Robolectric tests for the cutout screen, on a 120x100 white image with a pink square. start()
 * sends the image either as a data Uri or as a share, waits until sourceImage is loaded, and idles
 * one frame so the views get their size. It then builds toView the way the view fits the image, so
 * stroke() can take points in image pixels and send them as touches in view coordinates.
 * Background jobs are awaited through settle(), which waits until no SpinnerDialog is showing.
 * Results are read from maskBitmap alpha (255 kept, 0 cut), from the cached or saved bitmaps, and
 * from render() of the view.
 */
package torvinor.cutout.ui.CutoutUI;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renmelio.Raster;
import com.renmelio.ui.SpinnerDialog;
import com.renmelio.util.AppUtils;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.Trans2D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import torvinor.cutout.BitmapCache;
import torvinor.cutout.Palette;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.ui.Workspaces;

/**
 * Each job runs from the screen's own intent on a pink square (40..80 x 30..70) on a white
 * ground of 120x100, driven by touches on the CutoutView, and reads back the mask, the returned
 * bitmap or the file written.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutActivityTest {
  /**
   * With W = 120 and H = 100, image() draws the square over x 40..80 and y 30..70.
   */
  static final int W = 120, H = 100, PINK = 0xFFFF8080;
  CutoutActivity a;
  CutoutView view;
  /**
   * Maps image pixels to view pixels. It has to be rebuilt with fit() whenever a different image
   * is loaded, or strokes land on the wrong pixels.
   */
  final Matrix toView = new Matrix();

  /** The image as AddObjectToolbar.startCutout sends it (data Uri), or as a share sends it. */
  void start(boolean share) throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    Workspaces.grantStorage();
    Intent i = new Intent(app, CutoutActivity.class);
    // A share carries the Uri in EXTRA_STREAM with an image/png type; the other path puts the Uri
    // in the data field together with "premultiplied" false.
    if (share) i.setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image(W, H));
    else i.setData(image(W, H)).putExtra("premultiplied", false);
    a = Robolectric.buildActivity(CutoutActivity.class, i).setup().get();
    waitFor(() -> a.sourceImage != null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // a frame: the views get their size
    view = a.findViewById(R.id.cutout_view);
    fit(W, H);
  }

  /** The image's fit in the view, as CutoutView.updateViewport sets it. */
  void fit(int w, int h) {
    // Strokes only hit the intended image pixels while this mapping matches the one the view uses
    // itself.
    Trans2D.setCenteredScale(w, h, view.getWidth(), view.getHeight(), 0.75f, toView);
  }

  static Uri image(int w, int h) throws IOException {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.WHITE);
    Paint p = new Paint();
    p.setColor(PINK);
    // The bounds use integer maths: 120 / 3 = 40, 100 * 3 / 10 = 30, 240 / 3 = 80 and 700 / 10 =
    // 70. For a 60x50 image the square is 20..40 by 15..35.
    new Canvas(b).drawRect(w / 3, h * 3 / 10, w * 2 / 3, h * 7 / 10, p);
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), w + "x" + h + ".png");
    try (FileOutputStream out = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(f);
  }

  static void waitFor(BooleanSupplier done) {
    // Polls up to 1000 times at about 5 ms each; the final assertion fails the test if the
    // condition never held.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    assertTrue(done.getAsBoolean());
  }

  /** Waits for the background job that the spinner dialog marks as busy. */
  static void settle() {
    // A spinner that was shown and has since closed counts as finished.
    waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SpinnerDialog && d.isShowing()));
  }

  void click(int id) {
    a.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  boolean menu(int id) {
    // Runs the item's action as if it had been chosen from the menu, and returns whether it was
    // handled.
    return a.optionsMenu.performIdentifierAction(id, 0);
  }

  MenuItem item(String title) {
    for (int i = 0; i < a.optionsMenu.size(); i++)
      if (title.contentEquals(a.optionsMenu.getItem(i).getTitle())) return a.optionsMenu.getItem(i);
    return null;
  }

  /** One finger down, along and up through points given in image pixels. */
  void stroke(float... xy) {
    // mapPoints works in place, so the caller's array is copied and left unchanged.
    float[] p = xy.clone();
    toView.mapPoints(p);
    touch(p);
  }

  void touch(float... p) {
    for (int i = 0; i < p.length; i += 2) {
      // The first pair is DOWN, the last is UP, and those between are MOVE; the pair index doubles
      // as the event time. A single pair would only send DOWN, because i == 0 is tested first.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, p[i], p[i + 1], 0));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static float[] ring(float cx, float cy, float r) {
    // 13 points, 30 degrees apart; k = 12 repeats the first point, which closes the ring.
    float[] p = new float[26];
    for (int k = 0; k <= 12; k++) {
      p[2 * k] = cx + r * (float) Math.cos(k * Math.PI / 6);
      p[2 * k + 1] = cy + r * (float) Math.sin(k * Math.PI / 6);
    }
    return p;
  }

  static float[] box(float l, float t, float r, float b) {
    // Nine points around the rectangle through the corners and edge midpoints. The last is (l, t +
    // 1), one pixel below the start.
    return new float[] {l, t, (l + r) / 2, t, r, t, r, (t + b) / 2, r, b, (l + r) / 2, b, l, b, l, (t + b) / 2, l, t + 1};
  }

  int alpha(int x, int y) {
    return Color.alpha(a.maskBitmap.getPixel(x, y));
  }

  /** Pixels whose alpha lies in alphaLow..alphaHigh; 1..254 is a soft edge. */
  static int count(Bitmap b, int alphaLow, int alphaHigh) {
    int n = 0;
    for (int c : pixels(b)) if (Color.alpha(c) >= alphaLow && Color.alpha(c) <= alphaHigh) n++;
    return n;
  }

  static int[] pixels(Bitmap b) {
    int[] px = new int[b.getWidth() * b.getHeight()];
    b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    return px;
  }

  Bitmap render() {
    // Draws the whole view into a bitmap of the view's size, so checks see what is shown,
    // including overlays, and not just the mask.
    Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(b));
    return b;
  }

  static boolean has(Bitmap b, int color) {
    for (int c : pixels(b)) if (c == color) return true;
    return false;
  }

  @Test
  public void tracingAContourCutsTheMaskWithAHardOrSoftEdge() throws IOException {
    // A manual cut along the ring keeps the inside and gives a hard edge with no alpha in 1..254,
    // and it empties selectionHistory. An automatic cut along the same ring leaves soft edge
    // pixels.
    start(false);
    click(R.id.manual_cut);
    stroke(ring(60, 50, 35));
    settle();
    assertEquals(255, alpha(60, 50));
    assertEquals(0, alpha(5, 5));
    assertEquals(0, count(a.maskBitmap, 1, 254));
    assertEquals(0, a.selectionHistory.size());
    a.onUndo(null);
    assertEquals(255, alpha(5, 5));
    click(R.id.auto_cut);
    stroke(ring(60, 50, 35));
    settle();
    assertEquals(255, alpha(60, 50));
    assertEquals(0, alpha(5, 5));
    assertTrue(count(a.maskBitmap, 1, 254) > 0);
  }

  @Test
  public void aStrokeOfThreePointsOrAPathWithoutAreaCutsNothing() throws IOException {
    start(false);
    // Three points leave selectionHistory empty. Five collinear points enclose no area, so the
    // screen shows path_too_short, leaves the mask and the undo stack unchanged, and keeps the
    // open path.
    stroke(10, 10, 20, 10, 30, 10);
    assertEquals(0, a.selectionHistory.size());
    stroke(10, 10, 20, 10, 30, 10, 40, 10, 50, 10);
    settle();
    assertEquals(a.getString(R.string.path_too_short), ShadowToast.getTextOfLatestToast());
    assertEquals(255, alpha(10, 10));
    assertFalse(a.undoRedoStack.canUndo());
    assertTrue(a.selectionHistory.size() > 3);  // the open path is kept to draw on
  }

  @Test
  public void colourWandTakesTheColoursUnderTheStrokeWithAreaAndThreshold() throws IOException {
    start(false);
    click(R.id.auto_background);
    assertEquals(View.VISIBLE, a.findViewById(R.id.wand_toolbar).getVisibility());
    // The stroke runs along the white top rows, so the wand removes the white ground and keeps the
    // pink square.
    stroke(5, 5, 60, 5, 115, 5);
    settle();
    assertEquals(0, alpha(10, 90));
    assertEquals(255, alpha(60, 50));
    ImageView preview = a.findViewById(R.id.selection_mask_view);
    assertTrue(has(((BitmapDrawable) preview.getDrawable()).getBitmap(), Color.WHITE));  // the picture, not only checks
    SeekBar threshold = a.findViewById(R.id.wand_threshold);
    // setProgress does not end a touch, so onStopTrackingTouch is called directly to apply the new
    // threshold.
    threshold.setProgress(100);
    shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    settle();
    assertEquals(0, alpha(60, 50));  // the wider threshold takes the pink square too
    click(R.id.wand_area);
    settle();
    assertEquals(255, alpha(10, 90));  // subtract: the same colours are kept instead
    assertEquals(255, alpha(60, 50));
  }

  @Test
  public void brushesPaintTheMaskOutAndInAndTheDetailBrushSortsByColour() throws IOException {
    start(false);
    click(R.id.draw_background);
    // The background brush across the square's middle row cuts (60, 50) but not (60, 35), 15 rows
    // away, and the step can be undone.
    stroke(45, 50, 60, 50, 75, 50);
    assertEquals(0, alpha(60, 50));
    assertEquals(255, alpha(60, 35));
    assertTrue(a.undoRedoStack.canUndo());
    click(R.id.draw_foreground);
    stroke(45, 50, 60, 50, 75, 50);
    assertEquals(255, alpha(60, 50));
    click(R.id.auto_background);
    stroke(5, 5, 60, 5, 115, 5);
    settle();
    // The foreground brush gives back the bottom row that the wand removed. The detail brush then
    // removes it again because it is white, like the removed ground, while the pink square stays.
    click(R.id.draw_foreground);
    stroke(10, 90, 60, 90, 110, 90);
    assertEquals(255, alpha(60, 90));
    click(R.id.detail_brush);
    stroke(10, 90, 60, 90, 110, 90);
    settle();
    assertEquals(0, alpha(60, 90));  // white like the removed ground
    assertEquals(255, alpha(60, 50));
  }

  @Test
  public void shapeCutSubtractsAddsAndTogglesTheChosenShape() throws IOException {
    start(false);
    click(R.id.shape_cut);
    assertEquals(View.VISIBLE, a.findViewById(R.id.cutout_shapecut_toolbar).getVisibility());
    // The default shape sits over the square's centre. Its counts of cut and soft pixels are kept
    // to compare with the circle and the blurred cut.
    click(R.id.sc_subtract);
    assertEquals(0, alpha(60, 50));
    assertEquals(255, alpha(5, 5));
    int square = count(a.maskBitmap, 0, 0), edge = count(a.maskBitmap, 1, 254);
    click(R.id.sc_add);
    assertEquals(255, alpha(60, 50));
    click(R.id.sc_multiply);  // toggles the shape: a hole again
    assertEquals(0, alpha(60, 50));
    assertEquals(255, alpha(5, 5));
    a.onUndo(null);
    float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
    // A touch drag in view coordinates moves the shape. Opening the shape and blur panels must
    // leave viewMatrix as the drag left it.
    touch(cx, cy, cx + 10, cy + 5, cx + 20, cy + 10);  // the shape dragged off the centre
    Matrix dragged = new Matrix(view.viewMatrix);
    click(R.id.button_shape);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the panel opens over the view
    assertEquals(dragged, view.viewMatrix);
    ((torvinor.cutout.ui.ShapeListView) a.findViewById(R.id.shape_list_view)).setIndex(1);  // the circle
    click(R.id.sc_subtract);
    // The circle cuts fewer pixels than the default shape.
    assertTrue(count(a.maskBitmap, 0, 0) < square);
    a.onUndo(null);
    click(R.id.shape_blur);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(dragged, view.viewMatrix);
    SeekBar blur = a.findViewById(R.id.seekbar_shape_blur);
    blur.setProgress(100);
    click(R.id.sc_subtract);
    // With blur at 100, the soft edge is more than twice that of the unblurred cut.
    assertTrue(count(a.maskBitmap, 1, 254) > 2 * edge);
    // a corner dragged out skews the shape; reset makes it a plain scale again
    FloatPoint corner = view.transformGesture.getHandles()[2];
    touch(corner.x, corner.y, corner.x + 20, corner.y, corner.x + 40, corner.y);
    float[] v = new float[9];
    view.viewMatrix.getValues(v);
    // Matrix values 6 and 7 are the perspective terms, which are nonzero after the corner drag.
    assertTrue(Math.abs(v[6]) + Math.abs(v[7]) > 0);
    click(R.id.transform_reset);
    // Reset is checked only after 400 ms of idling. Afterwards skew (values 1 and 3) and
    // perspective must be zero and the x and y scales (values 0 and 4) equal.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    view.viewMatrix.getValues(v);
    assertEquals(0, Math.abs(v[6]) + Math.abs(v[7]) + Math.abs(v[1]) + Math.abs(v[3]), 1e-6);
    assertEquals(v[0], v[4], 1e-4);
  }

  @Test
  public void undoRedoInvertsBlurResetAndClearEditTheMask() throws IOException, InterruptedException {
    start(false);
    click(R.id.manual_cut);
    stroke(ring(60, 50, 35));
    settle();
    // Invert swaps kept and cut, and undo and redo step through that swap.
    click(R.id.invert);
    assertEquals(0, alpha(60, 50));
    assertEquals(255, alpha(5, 5));
    a.onUndo(null);
    assertEquals(255, alpha(60, 50));
    assertEquals(0, alpha(5, 5));
    a.onRedo(null);
    assertEquals(0, alpha(60, 50));
    a.onUndo(null);
    stroke(ring(60, 50, 20));
    settle();
    click(R.id.invert_last);  // the ring the last cut removed is kept instead
    assertEquals(0, alpha(60, 50));
    // (60, 22) is 28 from the ring centre, between radii 20 and 35, so it lies in the ring the
    // last cut removed.
    assertEquals(255, alpha(60, 22));
    assertEquals(0, alpha(5, 5));
    a.onButtonBlur(null);
    SeekBar edge = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
    edge.setProgress(10);
    // The listener is called with fromUser true, as a drag on the seek bar would call it.
    shadowOf(edge).getOnSeekBarChangeListener().onProgressChanged(edge, 10, true);
    Workspaces.waitFor(() -> count(a.maskBitmap, 1, 254) > 0);  // blurred on a thread, pasted on the UI thread
    assertTrue(count(a.maskBitmap, 1, 254) > 0);
    // Clear leaves every pixel at alpha 0. Reset, once confirmed, makes every pixel 255 and
    // empties the undo stack.
    a.onMenuClearMask(null);
    assertEquals(0, count(a.maskBitmap, 1, 255));
    a.onMenuResetMask(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, count(a.maskBitmap, 0, 254));
    assertFalse(a.undoRedoStack.canUndo());
  }

  @Test
  public void undoKeepsSixteenStepsAndBackTwiceCancels() throws IOException {
    start(false);
    // After 18 inversions only 16 can be undone. After a redo, the first back does not end the
    // screen; the second cancels it.
    for (int i = 0; i < 18; i++) a.onInvert(null);
    int undos = 0;
    for (; a.undoRedoStack.canUndo(); undos++) a.onUndo(null);
    assertEquals(16, undos);
    a.onRedo(null);
    a.onBackPressed();
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
  }

  @Test
  public void doneReturnsTheTrimmedCutOutInBitmapCache() throws IOException {
    start(false);
    click(R.id.manual_cut);
    // The box traces the square 40..80 by 30..70, so the result is trimmed to 40x40, and its (20,
    // 20) is image pixel (60, 50).
    stroke(box(40, 30, 80, 70));
    settle();
    assertTrue(menu(R.id.action_cutout_done));
    assertTrue(a.isFinishing());
    assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("cutoutBitmap", shadowOf(a).getResultIntent().getStringExtra("tag"));
    Bitmap cut = BitmapCache.take("cutoutBitmap");
    assertEquals(40, cut.getWidth());
    assertEquals(40, cut.getHeight());
    assertEquals(PINK, cut.getPixel(20, 20));
  }

  @Test
  public void doneWithAnEmptyOrTinyMaskCancels() throws IOException {
    start(false);
    // An empty mask and a 4x4 kept area both end with RESULT_CANCELED, and nothing is left in
    // BitmapCache.
    a.onMenuClearMask(null);
    menu(R.id.action_cutout_done);
    assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    start(false);
    click(R.id.manual_cut);
    stroke(box(10, 10, 14, 14));  // 16 pixels
    settle();
    assertEquals(255, alpha(12, 12));
    menu(R.id.action_cutout_done);
    assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    assertNull(BitmapCache.take("cutoutBitmap"));
  }

  @Test
  public void doneWhileTheSampleIsStillDownloadingCancels() throws Exception {
    Workspaces.grantStorage();
    // With cacheDir cleared and no image in the intent, sourceImage is still null when done is
    // chosen. Done is still handled, but it cancels.
    Workspaces.setStatic(AppUtils.class, "cacheDir", null);  // no sample cached by an earlier test
    a = Robolectric.buildActivity(CutoutActivity.class).setup().get();
    assertNull(a.sourceImage);
    assertTrue(menu(R.id.action_cutout_done));
    assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
  }

  @Test
  public void anImageNotLoadedInLandscapeLoadsOnceTurnedToPortrait() throws IOException {
    Workspaces.grantStorage();
    // The qualifiers are set before the controller builds or recreates the screen, so each
    // creation uses that orientation.
    RuntimeEnvironment.setQualifiers("+land");
    Intent i = new Intent(RuntimeEnvironment.getApplication(), CutoutActivity.class).setData(image(W, H));
    ActivityController<CutoutActivity> c = Robolectric.buildActivity(CutoutActivity.class, i).setup();
    c.recreate();  // still landscape: the views are not set up and nothing loads
    RuntimeEnvironment.setQualifiers("+port");
    a = c.recreate().get();
    waitFor(() -> a.sourceImage != null);
  }

  @Test
  public void aSharedImageIsSavedAsATrimmedPngInTheAlbum() throws IOException {
    start(true);
    // A shared image hides the done item. Saving writes the trimmed 40x40 cut-out as a PNG in the
    // album and passes its path to the media scanner.
    assertFalse(a.optionsMenu.findItem(R.id.action_cutout_done).isVisible());
    click(R.id.manual_cut);
    stroke(box(40, 30, 80, 70));
    settle();
    menu(R.id.action_save_image);
    settle();
    assertTrue(a.isFinishing());
    File[] saved = ProjectEnv.getAlbumDir().listFiles((dir, name) -> name.endsWith(".png"));
    assertEquals(1, saved.length);
    Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
    assertEquals(40, png.getWidth());
    assertEquals(40, png.getHeight());
    assertEquals(PINK, png.getPixel(20, 20));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
  }

  @Test
  public void snapshotAndMaskAreSavedAndTheLastOneOpensInAViewer() throws IOException {
    start(false);
    click(R.id.manual_cut);
    stroke(box(40, 30, 80, 70));
    settle();
    // The snapshot keeps the full image width with the ground transparent. The mask file keeps the
    // alpha of the cut. Each save updates lastSavedPath, which the viewer intent opens as a file
    // Uri.
    a.onMenuSaveSnapshot(null);
    settle();
    Bitmap shot = BitmapFactory.decodeFile(a.lastSavedPath);
    assertEquals(W, shot.getWidth());
    assertEquals(PINK, shot.getPixel(60, 50));
    assertEquals(0, Color.alpha(shot.getPixel(5, 5)));
    a.onMenuSaveMask(null);
    settle();
    Bitmap mask = BitmapFactory.decodeFile(a.lastSavedPath);
    assertEquals(255, Color.alpha(mask.getPixel(60, 50)));
    assertEquals(0, Color.alpha(mask.getPixel(5, 5)));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.lastSavedPath));
    a.onViewSaved(null);
    Intent viewer = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("file://" + a.lastSavedPath, viewer.getDataString());
  }

  @Test
  public void zoomPansAndBackEndsItCheckerboardBorderAndMaskOnlyChangeTheView() throws IOException {
    start(false);
    Bitmap before = render();
    click(R.id.zoom);
    assertTrue(a.zoomOn);
    // With zoom on, a stroke pans the view instead of cutting. Back ends zoom and leaves the
    // screen open.
    stroke(30, 50, 60, 50, 90, 50);
    assertEquals(0, a.selectionHistory.size());
    assertFalse(before.sameAs(render()));
    a.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(a.zoomOn);
    assertFalse(a.isFinishing());
    assertFalse(has(render(), Palette.panelColors[1]));
    // The background change, the mask border and the mask-only overlay are checked only through
    // render(), which shows how each one changes the view.
    a.onChangeBackground(null);
    assertTrue(has(render(), Palette.panelColors[1]));
    Bitmap plain = render();
    a.onMenuMaskBorder(item("*Show Mask Border"));
    assertFalse(plain.sameAs(render()));
    assertTrue(has(render(), PINK));
    menu(R.id.action_show_mask_only);  // the image is hidden under the mask's overlay
    assertFalse(has(render(), PINK));
  }

  @Test
  public void anotherImageLoadsThroughTheGalleryPick() throws IOException {
    start(false);
    click(R.id.auto_background);
    render();  // the first image is drawn, and the view keeps buffers of its size
    menu(R.id.action_load_image);
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(R.id.action_load_image, pick.requestCode);
    // The result is delivered only after Raster reports no save in progress.
    waitFor(() -> !Raster.isSaveBusy());
    // The new 60x50 image replaces the source and the mask, clears undo and is drawn with its
    // square at the view's centre.
    shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(image(60, 50)));
    assertEquals(60, a.sourceImage.getBitmap().getWidth());
    assertEquals(50, a.maskBitmap.getHeight());
    assertFalse(a.undoRedoStack.canUndo());
    assertEquals(PINK, render().getPixel(view.getWidth() / 2, view.getHeight() / 2));  // the new square
    // toView is refitted to the new size, so the wand stroke along the top row hits the new image.
    fit(60, 50);
    stroke(2, 2, 30, 2, 58, 2);  // the colour wand works on the new image
    settle();
    assertEquals(0, alpha(5, 45));
    assertEquals(255, alpha(30, 25));
  }
}
