/*
 * Robolectric tests for the border screen. Each test writes a 60x60 PNG with a disc and starts
 * BorderDecoActivity on its Uri, with an identity "mat" and a default "cfw" in the intent.
 * settle() polls the main looper until the image is loaded and the private updateBusy flag is
 * clear, so every control change is fully rendered before it is checked. accept() accepts the
 * screen, takes the result bitmap from BitmapCache by its "tag" and maps it back into image
 * coordinates through the inverse of the returned "mat". maxAlpha() and is() then check colour and
 * opacity by distance from the disc or at single image pixels.
 */
package torvinor.cutout.ui.BorderDecoUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import com.renmelio.ui.BitmapListView;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.ParcelHelper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.ui.Workspaces;

/**
 * Started as the editor starts it, on an opaque disc of radius RAD at (C, C) on a transparent
 * 60x60 ground; the border is read back from the accepted bitmap, placed by its "mat".
 */
@RunWith(RobolectricTestRunner.class)
public class BorderDecoActivityTest {
  /**
   * C is both the centre and half the image size, so the image is 2*C = 60 pixels square; DISC is
   * fully opaque, which lets is() tell the disc from the transparent ground.
   */
  static final int C = 30, RAD = 20, DISC = 0xff2060c0;
  private final Application app = RuntimeEnvironment.getApplication();
  private BorderDecoActivity a;

  @Before
  public void setUp() throws Exception {
    // Both Workspaces calls run before the activity is built, so the screen is created under their
    // state.
    Workspaces.freshProcess();
    Workspaces.grantStorage();
    a = start(disc(RAD));
  }

  /**
   * A new ARGB_8888 bitmap starts fully transparent, so only the circle is opaque. The file name
   * includes r, so disc(RAD) and disc(RAD - 5) are different files with different Uris; the
   * per-image defaults test relies on that.
   */
  private Uri disc(int r) throws Exception {
    Bitmap b = Bitmap.createBitmap(2 * C, 2 * C, Bitmap.Config.ARGB_8888);
    Paint p = new Paint();
    p.setColor(DISC);
    new Canvas(b).drawCircle(C, C, r, p);
    File f = new File(app.getCacheDir(), "disc" + r + ".png");
    try (FileOutputStream out = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(f);
  }

  private Intent intent(Uri image) {
    // Both extras are passed as bytes made by ParcelHelper: an identity placement and a default
    // colour filter.
    return new Intent(app, BorderDecoActivity.class).setData(image)
        .putExtra("mat", ParcelHelper.matrixToBytes(new Matrix()))
        .putExtra("cfw", ParcelHelper.parcelableToBytes(new ColorFilterWrapper()));
  }

  private BorderDecoActivity start(Uri image) throws Exception {
    // setup() takes the activity through create, start and resume, but loading and rendering still
    // finish later, which is why settle() follows.
    BorderDecoActivity activity = Robolectric.buildActivity(BorderDecoActivity.class, intent(image)).setup().get();
    settle(activity);
    assertTrue(activity.previewBitmap != null);
    return activity;
  }

  /** Runs the main looper until the image is loaded and the render task has ended. */
  private static void settle(BorderDecoActivity activity) throws Exception {
    // updateBusy is private and is read by reflection; the loop gives up after 1000 rounds of
    // about 5 ms, and the assertion below then fails the test instead of letting it check a
    // half-rendered state.
    Field busy = BorderDecoActivity.class.getDeclaredField("updateBusy");
    busy.setAccessible(true);
    for (int i = 0; i < 1000 && (activity.imageBitmap == null || busy.getBoolean(activity)); i++) {
      // Idling runs the tasks posted to the main thread, such as results handed back by background
      // work; the sleep gives that work time to post them.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertFalse(busy.getBoolean(activity));
  }

  private <T extends View> T view(int id) {
    return a.findViewById(id);
  }

  private void progress(int id, int value) throws Exception {
    // Each control change is settled at once, so the next step or check sees the render for this
    // value.
    this.<SeekBar>view(id).setProgress(value);
    settle(a);
  }

  private void pick(int id, int index) throws Exception {
    this.<BitmapListView>view(id).setIndex(index);
    settle(a);
  }

  /**
   * Accepts and returns the result's pixels at image pixels (-25..84, -25..84), placed by its
   * "mat". Accept ends the screen, so it moves the placement only once: it is put back here.
   */
  private int[][] accept() {
    // A copy is needed because onMenuAccept changes the same Matrix object, and a plain reference
    // would change along with it.
    Matrix placement = new Matrix(a.resultMatrix);
    a.onMenuAccept(null);
    a.resultMatrix.set(placement);
    Intent result = shadowOf(a).getResultIntent();
    Bitmap bitmap = BitmapCache.take(result.getStringExtra("tag"));
    Matrix inverse = new Matrix();
    // "mat" maps result-bitmap pixels to image pixels; its inverse takes each sampled image point
    // back into the bitmap.
    ParcelHelper.matrixFromBytes(result.getByteArrayExtra("mat")).invert(inverse);
    // 2*C + 50 = 110 cells cover image pixels -25..84, which leaves 25 pixels around the 60-pixel
    // image for a border that grows outward. Cells that map outside the bitmap stay 0, which is
    // transparent.
    int[][] pixels = new int[2 * C + 50][2 * C + 50];
    for (int y = 0; y < pixels.length; y++)
      for (int x = 0; x < pixels.length; x++) {
        // The 0.5 samples each pixel's centre, and the -25 turns array index 0 into image pixel
        // -25.
        float[] p = { x - 25 + 0.5f, y - 25 + 0.5f };
        inverse.mapPoints(p);
        // The bounds are checked before the (int) cast, so a point at -0.5, which truncates toward
        // zero, is never read as column 0.
        if (p[0] >= 0 && p[1] >= 0 && p[0] < bitmap.getWidth() && p[1] < bitmap.getHeight())
          pixels[y][x] = bitmap.getPixel((int) p[0], (int) p[1]);
      }
    return pixels;
  }

  /** Highest alpha of the pixels of colour rgb whose distance from the disc's centre is in [from, to). */
  private static int maxAlpha(int[][] pixels, int rgb, double from, double to) {
    int max = 0;
    for (int y = 0; y < pixels.length; y++)
      for (int x = 0; x < pixels.length; x++) {
        // The same pixel-centre coordinates as accept(), measured from the disc centre (C, C).
        double d = Math.hypot(x - 25 + 0.5 - C, y - 25 + 0.5 - C);
        if (d >= from && d < to && is(rgb, pixels[y][x]))
          max = Math.max(max, pixels[y][x] >>> 24);
      }
    return max;
  }

  /** Whether the pixel at image pixel (x, y) shows colour rgb. */
  private static boolean is(int rgb, int[][] pixels, int x, int y) {
    // For example, image pixel (50, 50) is array cell [75][75].
    return is(rgb, pixels[y + 25][x + 25]);
  }

  private static boolean is(int rgb, int p) {
    // Only blue, green and red are compared, each within 12. Alpha only has to be nonzero, so a
    // border drawn at half opacity still matches its colour.
    for (int shift = 0; shift < 24; shift += 8)
      if (Math.abs((p >> shift & 255) - (rgb >> shift & 255)) > 12)
        return false;
    return p >>> 24 != 0;
  }

  @Test
  public void borderOfEachTypeInChosenColourOpacityWidthMetricAndOffset() throws Exception {
    ColorSwatchView swatch = view(R.id.color_swatch_view);
    // The colour used in every later check is read back from the swatch rather than taken from the
    // requested value.
    swatch.setMatchColor(0xff20c040);
    int colour = swatch.getColor();
    assertNotEquals(0xffff0000, colour); // not the first colour
    // Opacity 50 of 100 gives about 255 / 2 = 127, which is the alpha checked in the loop, with a
    // tolerance of 8.
    progress(R.id.opacity_seek_bar, 50);
    progress(R.id.width_seek_bar, 8);
    pick(R.id.line_list_view, 1); // short dashes
    for (int type = 0; type < 4; type++) {
      pick(R.id.border_type_view, type);
      int[][] pixels = accept();
      // For width 8, the inner band reaches 20 + 12 = 32. The outer check starts at 20 + 8 * 1.5 +
      // 3 = 35, which leaves room for types that draw past the set width.
      assertEquals("type " + type, 127, maxAlpha(pixels, colour, RAD, RAD + 12), 8);
      assertEquals("type " + type, 0, maxAlpha(pixels, colour, 0, RAD - 1));
      assertEquals("type " + type, 0, maxAlpha(pixels, colour, RAD + 8 * 1.5 + 3, 99));
      assertTrue(is(DISC, pixels, C, C));
      // The centre of pixel (50, 50) is about 29 - 20 = 9 from the disc in straight-line distance,
      // beyond width 8. Finding the colour there shows that this border is not measured in
      // straight-line distance.
      if (type == 0) // chessboard distance: 7 from the disc at (43, 43)
        assertTrue(is(colour, pixels, 50, 50));
      if (type == 2) { // dashes and gaps along the line, 8 out
        int dashes = 0;
        // Samples 90 points, 4 degrees apart, on radius 28.5, about the middle of the band 20..32.
        // Between 20 and 80 hits means the line is neither solid nor missing.
        for (int k = 0; k < 90; k++)
          if (is(colour, pixels, (int) (C + 28.5 * Math.cos(k / 45.0 * Math.PI)), (int) (C + 28.5 * Math.sin(k / 45.0 * Math.PI))))
            dashes++;
        assertTrue(dashes > 20 && dashes < 80);
      }
    }

    pick(R.id.border_type_view, 0);
    pick(R.id.border_metric_view, 2); // city block: 14 from the disc at (50, 50)
    int[][] pixels = accept();
    assertFalse(is(colour, pixels, 50, 50));
    // Pixel (56, 30) is 6 out along an axis, where every metric gives the same distance, so it
    // lies inside width 8.
    assertTrue(is(colour, pixels, C + RAD + 6, C));

    // Progress 99 is the centred position, as the checks below show: 99 + 10 shifts the border by
    // +10 in x and 99 - 10 shifts it by -10 in y.
    progress(R.id.x_offset_seek_bar, 99 + 10);
    progress(R.id.y_offset_seek_bar, 99 - 10);
    pixels = accept();
    assertTrue(is(colour, pixels, C + 10 + RAD + 4, C - 10));
    // The left band at x 6 is no longer coloured once the border is moved 10 to the right.
    assertFalse(is(colour, pixels, C - RAD - 4, C));
    // The long clicks put both offsets back, shown by the left band returning.
    view(R.id.button_xofs).performLongClick();
    view(R.id.button_yofs).performLongClick();
    pixels = accept();
    assertTrue(is(colour, pixels, C - RAD - 4, C));
  }

  @Test
  public void settingsSavedAndLoaded_andRestoredForTheSameImage() throws Exception {
    // Settings are changed, saved to decoSetting.01, overwritten, then loaded back; the load must
    // restore all three controls.
    progress(R.id.width_seek_bar, 12);
    pick(R.id.border_type_view, 2);
    pick(R.id.line_list_view, 3);
    a.onMenuSaveSettings(null);
    assertTrue(new File(ProjectEnv.getProjectDir(), "decoSetting.01").isFile());
    progress(R.id.width_seek_bar, 3);
    pick(R.id.border_type_view, 0);
    a.onMenuLoadSettings(null);
    settle(a);
    assertEquals(12, this.<SeekBar>view(R.id.width_seek_bar).getProgress());
    assertEquals(2, this.<BitmapListView>view(R.id.border_type_view).getIndex());
    assertEquals(3, this.<BitmapListView>view(R.id.line_list_view).getIndex());

    a.onBackPressed(); // no panel open: leaves, and decoDef.01 keeps the settings for this image
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    // The screen is started again on the same file, so it gets the same Uri and the settings kept
    // for it.
    a = start(disc(RAD));
    assertEquals(12, this.<SeekBar>view(R.id.width_seek_bar).getProgress());
    assertEquals(2, this.<BitmapListView>view(R.id.border_type_view).getIndex());
    a.onBackPressed();
    a = start(disc(RAD - 5)); // another image keeps the defaults
    assertEquals(5, this.<SeekBar>view(R.id.width_seek_bar).getProgress());
  }

  @Test
  public void recreatedScreenKeepsSettingsChangedSinceTheSavedOnes() throws Exception {
    // Width 12 is stored for this image when leaving. The recreated screen must still show the
    // later value 3, so its saved instance state takes precedence over the stored settings.
    progress(R.id.width_seek_bar, 12);
    a.onBackPressed(); // decoDef.01 keeps width 12 for this image
    ActivityController<BorderDecoActivity> controller =
        Robolectric.buildActivity(BorderDecoActivity.class, intent(disc(RAD))).setup();
    a = controller.get();
    settle(a);
    progress(R.id.width_seek_bar, 3);
    a = controller.recreate().get();
    settle(a);
    assertEquals(3, this.<SeekBar>view(R.id.width_seek_bar).getProgress());
  }

  @Test
  public void withNoImageTheFetchedSampleIsShownWithItsBorder() throws Exception {
    byte[] png = Files.readAllBytes(new File(disc(RAD).getPath()).toPath());
    HttpServer server = Workspaces.serve("/l/images/flower.png", png);
    // The sample's fixed address is reached through the local server as a proxy.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    try {
      a = Robolectric.buildActivity(BorderDecoActivity.class).setup().get();
      settle(a);
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
    }
    int[][] pixels = accept();
    assertTrue(is(DISC, pixels, C, C));
    // A border in 0xffff0000, the first colour, is drawn in the band up to 5 past the disc.
    assertTrue(maxAlpha(pixels, 0xffff0000, RAD, RAD + 5) > 0);
  }

  @Test
  public void backClosesPanel_acceptReturnsBitmapLargerByTheBorder() throws Exception {
    // Opening the width panel and pressing back must only hide the panel and leave the screen
    // running.
    view(R.id.button_width).performClick();
    assertEquals(View.VISIBLE, view(R.id.width_seek_bar).getVisibility());
    a.onBackPressed();
    assertEquals(View.INVISIBLE, view(R.id.width_seek_bar).getVisibility());
    assertFalse(a.isFinishing());

    a.onMenuAccept(null);
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    Intent result = shadowOf(a).getResultIntent();
    assertEquals(a.getIntent().getData(), result.getData());
    assertEquals("decoBitmap", result.getStringExtra("tag"));
    Bitmap bitmap = BitmapCache.take("decoBitmap");
    // The result is trimmed to the disc plus the default width 5 on each side: 2 * 20 + 2 * 5 =
    // 50, within 1.
    assertEquals(2 * RAD + 2 * 5, bitmap.getWidth(), 1); // width 5 each side
    assertEquals(2 * RAD + 2 * 5, bitmap.getHeight(), 1);
    Matrix mat = ParcelHelper.matrixFromBytes(result.getByteArrayExtra("mat"));
    // The result bitmap's centre, mapped through "mat", must fall on the disc centre (30, 30), so
    // the larger bitmap sits back in place.
    float[] centre = { bitmap.getWidth() / 2f, bitmap.getHeight() / 2f };
    mat.mapPoints(centre);
    assertEquals(C, centre[0], 1);
    assertEquals(C, centre[1], 1);
  }
}
