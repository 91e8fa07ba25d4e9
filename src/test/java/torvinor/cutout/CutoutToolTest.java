/*
 * Feeds hand-built MotionEvents to CutoutTool over a 400x300 overlay and checks the index it grabs
 * and the delta matrices it reports. The listener concatenates every delta into total, and start
 * resets it, so after a gesture total holds the whole transform since start. assertMaps checks one
 * point through total, and also that the tool's four handles equal the overlay corners moved by
 * total. Modes 0, 1 and 2 are the rotating-rect, perspective and affine drags named in the tests.
 */
package torvinor.cutout;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.renmelio.util.FloatPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CutoutToolTest {
  /**
   * postConcat applies each new delta after those already received, so total composes the moves in
   * the order they came.
   */
  private final Matrix total = new Matrix();
  private CutoutTool tool;
  private Overlay overlay;

  @Before
  public void setUp() {
    final Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    overlay = new Overlay();
    // getBitmap is overridden to return the blank 400x300 image, so the overlay's size is known
    // without any file.
    overlay.source = new BitmapRef() {
      @Override
      public Bitmap getBitmap() {
        return image;
      }
    };
    tool = new CutoutTool(RuntimeEnvironment.getApplication());
    tool.setListener(delta -> total.postConcat(delta));
  }

  /** Starts the tool in the mode on the 400x300 overlay, with handles at its corners. */
  private void start(int mode) {
    tool.setMode(mode);
    tool.start(overlay, new Matrix());
    // Reset after start, so any delta that start itself reports is not counted in the gesture's
    // total.
    total.reset();
  }

  private static MotionEvent event(int action, float... xy) {
    int n = xy.length / 2;
    PointerProperties[] props = new PointerProperties[n];
    PointerCoords[] coords = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new PointerProperties();
      props[i].id = i;
      coords[i] = new PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // All times are 0 and x/y precision is 1; pointer ids run 0..n-1 in order, so index and id
    // agree.
    return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** One finger from (x0,y0) to (x1,y1) in two moves; checks the index it grabbed. */
  private void drag(float x0, float y0, float x1, float y1, int index) {
    tool.onTouch(event(MotionEvent.ACTION_DOWN, x0, y0));
    // The midpoint move splits the drag in two, so the deltas of successive moves must compose to
    // the full drag.
    tool.onTouch(event(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2));
    tool.onTouch(event(MotionEvent.ACTION_MOVE, x1, y1));
    assertEquals(index, tool.getSelectedIndex());
    // One finger is tracked during the drag, none after UP.
    assertEquals(1, tool.pointerCount());
    tool.onTouch(event(MotionEvent.ACTION_UP, x1, y1));
    assertEquals(0, tool.pointerCount());
  }

  /** Checks where the received matrix takes (x,y), and that the handles went with it. */
  private void assertMaps(float x, float y, float toX, float toY) {
    float[] p = {x, y};
    total.mapPoints(p);
    assertEquals(toX, p[0], 0.05f);
    assertEquals(toY, p[1], 0.05f);
    // getHandles must list the corners in rectPoints order, in which index 1 is (400,0) and index
    // 2 is (400,300).
    FloatPoint[] corners = FloatPoint.rectPoints(0, 0, 400, 300);
    FloatPoint.mapPoints(corners, total);
    for (int i = 0; i < 4; i++) {
      assertEquals(corners[i].x, tool.getHandles()[i].x, 0.05f);
      assertEquals(corners[i].y, tool.getHandles()[i].y, 0.05f);
    }
  }

  @Test
  public void bodyDragMovesEveryHandleByTheFingerInEachMode() {
    for (int mode = 0; mode < 3; mode++) {
      start(mode);
      // Index 8 is the body: grabbing the centre and moving by (60,40) must translate the whole
      // overlay by that amount in every mode.
      drag(200, 150, 260, 190, 8);
      assertMaps(0, 0, 60, 40);
      assertMaps(400, 300, 460, 340);
    }
  }

  @Test
  public void cornerDragTakesTheCornerToTheFinger() {
    // Rotating rect: turns and scales about the centre.
    start(0);
    // Mode 0 keeps the centre (200,150) fixed and turns and scales about it until the corner
    // reaches the finger.
    drag(400, 300, 450, 340, 2);
    assertMaps(400, 300, 450, 340);
    assertMaps(200, 150, 200, 150);
    // Perspective: the other corners stay.
    start(1);
    drag(400, 300, 450, 340, 2);
    assertMaps(400, 300, 450, 340);
    assertMaps(0, 0, 0, 0);
    assertMaps(400, 0, 400, 0);
    assertMaps(0, 300, 0, 300);
    // Affine: the two neighbours stay, so the opposite corner moves the other way.
    start(2);
    drag(400, 300, 450, 340, 2);
    assertMaps(400, 300, 450, 340);
    assertMaps(400, 0, 400, 0);
    assertMaps(0, 300, 0, 300);
    // An affine map keeps parallelograms, so with (400,0) and (0,300) fixed the opposite corner
    // goes to 400 + 0 - 450 = -50 and 0 + 300 - 340 = -40.
    assertMaps(0, 0, -50, -40);
  }

  @Test
  public void twoFingersTurnTheOverlayWithThem() {
    start(1);
    tool.onTouch(event(MotionEvent.ACTION_DOWN, 100, 150));
    // The action's index bits carry pointer index 1, marking the second finger as the new one.
    tool.onTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        100, 150, 300, 150));
    // Fingers 200 apart on a horizontal line end 200 apart on a vertical one with the same
    // midpoint (200,150): a 90-degree turn about the centre with no scaling.
    tool.onTouch(event(MotionEvent.ACTION_MOVE, 200, 50, 200, 250));
    assertEquals(2, tool.pointerCount());
    assertMaps(100, 150, 200, 50);
    assertMaps(300, 150, 200, 250);
  }

  @Test
  public void indexAtFindsCornersAndBodyOnlyWhileStarted() {
    start(0);
    // (398,3) lies 2 and 3 px from corner (400,0), near enough to pick handle 1.
    assertEquals(1, tool.indexAt(new FloatPoint(398, 3)));
    assertEquals(8, tool.indexAt(new FloatPoint(200, 150)));
    // (500,150) is 100 px right of the overlay and near no handle, so nothing is hit.
    assertEquals(-1, tool.indexAt(new FloatPoint(500, 150)));
    // Starting with no overlay leaves nothing to hit, so even the old centre gives -1.
    tool.start(null, new Matrix());
    assertEquals(-1, tool.indexAt(new FloatPoint(200, 150)));
  }
}
