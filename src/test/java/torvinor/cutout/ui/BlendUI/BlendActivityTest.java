/*
 * Launches BlendActivity on two 20x20 squares of flat colour, passed in through BitmapCache keys
 * and serialized matrices. It then taps buttons, touches the view and checks the bitmap and
 * placement that come back. Blends run off the main thread behind a progress dialog, so each tap
 * goes through waitBlend, which pumps the main looper until the dialog closes. Pixels are read at
 * image coordinates by inverting the result's placement, and assertMix compares each channel with
 * a 0..1 formula to within one step.
 */
package torvinor.cutout.ui.BlendUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.renmelio.ui.DrawableButtons.BitmapDrawableButton;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.Prefs;
import com.renmelio.util.RectHelper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.R;
import torvinor.cutout.ui.Workspaces;

/**
 * Started as the editor starts it: a 20x20 destination square at the origin and a 20x20 source
 * square at (10, 10), so they overlap on (10, 10)-(20, 20) of the 30x30 union.
 */
@RunWith(RobolectricTestRunner.class)
public class BlendActivityTest {
  /**
   * Both colours are opaque, with red and blue swapped between them, so a mix that confuses
   * destination with source fails on those channels.
   */
  static final int DEST = 0xffc08040, SRC = 0xff4080c0;
  private final Application app = RuntimeEnvironment.getApplication();
  private BlendActivity activity;

  @Before
  public void setUp() throws Exception {
    Workspaces.freshProcess();
    Arrays.fill(BlendActivity.blendModeLastUsed, 0); // a static, zero in a new process
    Prefs.putIntArray(app, "BModes", new int[] { 1, 2, 32, 27, 14 }); // Multiply, Screen first
    // Cached under the keys that the intent passes as src and dest.
    BitmapCache.put("s", square(SRC));
    BitmapCache.put("d", square(DEST));
    Matrix srcMat = new Matrix();
    // Translating the source by (10,10) makes it overlap the destination on (10,10)-(20,20).
    srcMat.setTranslate(10, 10);
    // posList is passed through; acceptReturnsBlendedBitmapAndPlacement expects the same three
    // bytes back.
    Intent intent = new Intent(app, BlendActivity.class).putExtra("src", "s").putExtra("dest", "d")
        .putExtra("srcMat", ParcelHelper.matrixToBytes(srcMat))
        .putExtra("destMat", ParcelHelper.matrixToBytes(new Matrix()))
        .putExtra("posList", new byte[] { 1, 2, 3 });
    // setup() runs create, start and resume, so the activity has read the intent before any test
    // step.
    activity = Robolectric.buildActivity(BlendActivity.class, intent).setup().get();
  }

  private static Bitmap square(int color) {
    Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return b;
  }

  /**
   * Each tap that starts a blend is followed by waitBlend, so the result fields are set before any
   * assertion.
   */
  private void tap(int id) throws InterruptedException {
    activity.findViewById(id).performClick();
    waitBlend();
  }

  /** The blend runs on an AsyncTask, whose end dismisses the spinner. */
  private void waitBlend() throws InterruptedException {
    // Up to 300 rounds of 10 ms, about three seconds; each round runs queued main-thread work, so
    // the task's completion on the main looper can close the dialog.
    for (int i = 0; i < 300 && activity.progressDialog.isShowing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Fails while the dialog is still up, so no test reads a half-finished result.
    assertFalse(activity.progressDialog.isShowing());
  }

  /** The pixel of bitmap, placed by placement, at image point (x, y). */
  private static int pixelAt(Bitmap bitmap, Matrix placement, float x, float y) {
    // placement maps bitmap pixels into image space, so its inverse turns an image point back into
    // a pixel, truncated to int; with a translate of (10,10), image (15,15) reads pixel (5,5).
    Matrix inverse = new Matrix();
    placement.invert(inverse);
    float[] p = { x, y };
    inverse.mapPoints(p);
    return bitmap.getPixel((int) p[0], (int) p[1]);
  }

  /** An opaque pixel whose every channel is mix(destination, source) of the squares' colours. */
  private static void assertMix(DoubleBinaryOperator mix, int pixel) {
    // Alpha must be 255; >>> keeps the sign bit from making it negative.
    assertEquals(255, pixel >>> 24);
    for (int shift = 0; shift < 24; shift += 8) {
      // b and s are the destination and source channels at this shift, scaled to 0..1; the
      // expected value is scaled back to 0..255 and may be off by one.
      double b = (DEST >> shift & 255) / 255.0, s = (SRC >> shift & 255) / 255.0;
      assertEquals(mix.applyAsDouble(b, s) * 255, pixel >> shift & 255, 1);
    }
  }

  private static RectF placedBounds(Bitmap bitmap, Matrix placement) {
    RectF r = new RectF();
    // The bitmap's bounds mapped through its placement, showing where a result sits in image
    // space.
    RectHelper.mapBitmapBoundsInto(bitmap, placement, r);
    return r;
  }

  @Test
  public void modeFromButtonOrDialogBlendsAndTakesLeastRecentSlot() throws Exception {
    // blend_1 holds the first stored mode, Multiply, so the overlap at (15,15) must be destination
    // times source.
    tap(R.id.blend_1);
    assertMix((b, s) -> b * s, pixelAt(activity.resultBitmap, activity.resultMatrix, 15, 15));

    // onModeDialog is called directly with a null View; the modes show up in a grid inside the
    // latest dialog.
    activity.onModeDialog(null);
    GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.modes_grid_view);
    // Idling lays out the grid's children, so getChildAt finds the item to click.
    shadowOf(Looper.getMainLooper()).idle();
    int darken = 3; // position of mode 3 in blendModeIds
    // performItemClick with the child, its position and id 3 picks Darken as a tap on the grid
    // would.
    grid.performItemClick(grid.getChildAt(darken), darken, darken);
    waitBlend();

    // Slot 1 (Screen) was never used, slot 0 just was.
    assertArrayEquals(new int[] { 1, 3, 32, 27, 14 }, Prefs.getIntArray(app, "BModes"));
    BitmapDrawableButton button = activity.findViewById(R.id.blend_2);
    // That slot's button now shows Darken's name and a thumbnail of its blend.
    assertEquals(activity.getString(R.string.blend_darken), button.getText().toString());
    Bitmap thumb = button.getBitmap(); // the union fitted, so its centre is the overlap's
    // The thumbnail's centre must already be the per-channel minimum of destination and source,
    // the Darken result.
    assertMix(Math::min, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
    // Only the button of the mode in use is activated.
    assertTrue(button.isActivated());
    assertFalse(activity.findViewById(R.id.blend_1).isActivated());
    // The full result was blended again with Darken as well.
    assertMix(Math::min, pixelAt(activity.resultBitmap, activity.resultMatrix, 15, 15));
  }

  @Test
  public void weightClipUnblendedAndPanZoom() throws Exception {
    tap(R.id.blend_1);
    // After a blend both the clip bar and the weight bar are visible.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.clip_toolbar).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.weight_toolbar).getVisibility());
    tap(R.id.weight_1_5); // weight 1/3
    // For red, b = 192/255 = 0.753 and s = 64/255 = 0.251; multiply gives 0.189, and a third of
    // the way from 0.753 toward it is 0.565, about 144.
    DoubleBinaryOperator third = (b, s) -> b + (b * s - b) / 3;
    assertMix(third, pixelAt(activity.resultBitmap, activity.resultMatrix, 15, 15));
    // Each label is its weight as a whole percentage, so a weight of 1/3 would read 33%.
    for (int i = 0; i < 5; i++) // each button reads the weight it applies
      assertEquals(Math.round(BlendActivity.blendWeightValues[i] * 100) + "%",
          ((TextView) activity.findViewById(BlendActivity.weightButtonIds[i])).getText().toString());
    // Clip AND keeps only the overlap, so the result sits exactly on (10,10)-(20,20) and still
    // holds the weighted mix.
    tap(R.id.clip_and);
    assertEquals(new RectF(10, 10, 20, 20), placedBounds(activity.resultBitmap, activity.resultMatrix));
    assertMix(third, pixelAt(activity.resultBitmap, activity.resultMatrix, 15, 15));

    // Showing the unblended pair leaves result mode: the clip bar and this button hide, and no
    // mode button stays activated.
    activity.findViewById(R.id.show_unblended).performClick();
    assertFalse(activity.showingResult);
    assertEquals(View.GONE, activity.findViewById(R.id.clip_toolbar).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.show_unblended).getVisibility());
    assertFalse(activity.findViewById(R.id.blend_1).isActivated());

    // A drag by (20, 40), then the second finger moves from 100 to 200 px off the first.
    BlendView view = activity.blendView;
    // A copy, because viewMatrix changes while the touches are handled.
    Matrix before = new Matrix(view.viewMatrix);
    touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, MotionEvent.ACTION_MOVE, 30, 50);
    touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 50, 130, 50);
    touch(view, MotionEvent.ACTION_MOVE, 30, 50, 230, 50);
    float[] p = { 5, 7 }, q = { 5, 7 };
    before.mapPoints(p);
    view.viewMatrix.mapPoints(q);
    // The pan moves a point by (20,40), then the 2x zoom about the still finger (30,50) doubles
    // its offset from there, giving 30 + 2 * (x + 20 - 30) and likewise for y.
    assertEquals(30 + 2 * (p[0] + 20 - 30), q[0], 1e-3);
    assertEquals(50 + 2 * (p[1] + 40 - 50), q[1], 1e-3);
  }

  /** One touch event with a finger at each (x, y) pair. */
  private static void touch(View view, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long t = SystemClock.uptimeMillis();
    // dispatchTouchEvent, unlike a direct onTouchEvent call, also routes the event through any
    // touch listener set on the view.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** Taps Accept in the action bar, once the bar has its menu. */
  private void accept() {
    // Idling first runs queued work that gives the bar its menu, so the Accept item can be found.
    shadowOf(Looper.getMainLooper()).idle();
    // performIdentifierAction runs the item as if it were tapped, with no flags.
    Workspaces.actionBarMenu(activity.getWindow().getDecorView()).performIdentifierAction(R.id.action_accept, 0);
  }


  @Test
  public void acceptReturnsBlendedBitmapAndPlacement() throws Exception {
    // blend_2 holds Screen, the second stored mode, checked below as b + s - b*s.
    tap(R.id.blend_2);
    accept();

    assertTrue(activity.isFinishing());
    // RESULT_OK comes with a fresh intent: the blend goes back through BitmapCache under the tag,
    // and its placement as matrix bytes.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertFalse(result.hasExtra("src")); // a new intent, not the launching one
    assertEquals("Blended", result.getStringExtra("tag"));
    Bitmap blended = BitmapCache.take("Blended");
    Matrix mat = ParcelHelper.matrixFromBytes(result.getByteArrayExtra("mat"));
    // The result covers the whole 30x30 union, starting at the origin.
    assertEquals(new RectF(0, 0, 30, 30), placedBounds(blended, mat));
    assertMix((b, s) -> b + s - b * s, pixelAt(blended, mat, 15, 15));
    // (5,5) is covered only by the destination, so it keeps the destination colour exactly.
    assertEquals(DEST, pixelAt(blended, mat, 5, 5));
    // posList comes back as it was sent in the launch intent.
    assertArrayEquals(new byte[] { 1, 2, 3 }, result.getByteArrayExtra("posList"));
  }

  @Test
  public void acceptWithNothingBlendedCancels() {
    // No mode was ever tapped, so there is no result, and Accept finishes with RESULT_CANCELED.
    accept();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void modeTappedBeforeBothSamplesArriveBlendsNothing() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The destination square, encoded as PNG, is the body the server returns.
    square(DEST).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Only the destination sample is served, through the local server as a proxy.
    HttpServer server = Workspaces.serve("/l/images/3/Green-Parrot-Wallpaper1.jpg", png.toByteArray());
    // The JVM proxy properties send the activity's HTTP requests through the local server, which
    // answers only the destination sample's path.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    try {
      // Launched without extras, the activity fetches its sample images itself, so only the
      // destination ever arrives.
      activity = Robolectric.buildActivity(BlendActivity.class).setup().get();
      Workspaces.waitFor(() -> activity.destImage != null);
      assertNull(activity.srcImage);
      // Tapping a mode while only one image is loaded must start no blend.
      tap(R.id.blend_1);
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
    }
    // Checked after cleanup: no blend result was ever made.
    assertNull(activity.resultBitmap);
  }

  @Test
  public void modePreviewAskedAtAnotherWidthIsRenderedAgain() throws Exception {
    // The renderer is built directly on the two squares, both at identity, outside the activity.
    BlendModeRenderer renderer = new BlendModeRenderer(square(DEST), new Matrix(), square(SRC), new Matrix());
    // Each request is polled until it returns non-null; the second asks for mode 1 at width 60
    // after one at width 40 was ready.
    Workspaces.waitFor(() -> renderer.getBlendedBitmap(1, 40, activity.blendView) != null);
    Workspaces.waitFor(() -> renderer.getBlendedBitmap(1, 60, activity.blendView) != null);
    // The bitmap for width 60 is 60 wide, so the earlier 40-wide one was not reused.
    assertEquals(60, renderer.getBlendedBitmap(1, 60, activity.blendView).getWidth());
    renderer.release();
  }
}
