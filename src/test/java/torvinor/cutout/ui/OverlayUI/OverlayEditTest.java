/*
 * Robolectric tests drive the overlay editor through its own controls and check what they do to
 * the stacked objects. Each test first starts an editor on its own workspace name using the
 * OverlayActivityTest helpers, then adds a red 80 by 20 object and a blue 20 by 80 one on top.
 * After that it works the undo and redo buttons, the layer list, the overflow menu and the screens
 * that menu starts. Started screens are answered with receiveResult, so the editor's own result
 * handling runs. Results are checked as ids in stacking order, as OverlayManager snapshots, or as
 * pixels of the saved image.
 */
package torvinor.cutout.ui.OverlayUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.add;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.click;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.drag;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.idle;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.solid;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.start;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.tap;
import static torvinor.cutout.ui.OverlayUI.OverlayActivityTest.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import com.renmelio.Raster;
import com.renmelio.util.ParcelHelper;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.ui.BlendUI.BlendActivity;
import torvinor.cutout.ui.BorderDecoUI.BorderDecoActivity;
import torvinor.cutout.ui.TextInputUI.TextInputActivity;

@RunWith(RobolectricTestRunner.class)
public class OverlayEditTest {
  /**
   * Holds the activity returned by start and is replaced by twoObjects in every test; menu, order
   * and state all read it, so twoObjects must run before them.
   */
  OverlayActivity a;
  /**
   * The object added second, tall, ends up selected: later tests treat the selection as tall until
   * they change it.
   */
  Overlay wide, tall;

  /** The editor with a red bar across and a blue bar upright on top, added by its cutout job. */
  private void twoObjects(String workspace) {
    a = start(workspace).get();
    wide = add(a, Color.RED, 80, 20);
    tall = add(a, Color.BLUE, 20, 80);
  }

  /** Picks a menu item the way the action bar does, through the menu's onClick binding. */
  private IntentForResult menu(int id) {
    // The PopupMenu only supplies an empty Menu for the inflater to fill; performIdentifierAction
    // then runs the item's bound handler, and the assertion fails when nothing handled that id.
    // The returned value is the next activity started for a result, or null when the action
    // started none.
    Menu menu = new PopupMenu(a, a.overlayView).getMenu();
    a.getMenuInflater().inflate(R.menu.overlay, menu);
    assertTrue(menu.performIdentifierAction(id, 0));
    return shadowOf(a).getNextStartedActivityForResult();
  }

  /** Ids bottom to top; undo and redo put copies in place of the objects. */
  private List<Integer> order() {
    // Index 0 is the bottom object, so two objects give [wide, tall] until something reorders
    // them; ids are compared because restored objects are new instances.
    Integer[] ids = new Integer[a.objects.itemCount()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = a.objects.itemAt(i).id;
    return Arrays.asList(ids);
  }

  @Test
  public void undoAndRedoButtonsStepThroughTheHistory() {
    // The two undos take tall off first and then wide, and the two redos put them back in the
    // order they were added.
    twoObjects("undo");
    a.findViewById(R.id.ovl_undo).performClick();
    assertEquals(Arrays.asList(wide.id), order());
    a.findViewById(R.id.ovl_undo).performClick();
    assertEquals(0, a.objects.itemCount());
    a.findViewById(R.id.ovl_redo).performClick();
    a.findViewById(R.id.ovl_redo).performClick();
    assertEquals(Arrays.asList(wide.id, tall.id), order());

    // A tap that changes nothing, then a drag, a delete and an opacity change: one step each.
    OverlayManager.Snapshot[] states = {state(), null, null, null};
    // c is the screen point of the selected tall object, used as the start of both the tap and the
    // drag.
    float[] c = OverlayActivityTest.onScreen(a, a.objects.selected);
    tap(a.overlayView, c[0], c[1]);
    drag(a.overlayView, c[0], c[1], 30, 20);
    states[1] = state();
    menu(R.id.ovl_delete);
    states[2] = state();
    tap(a.overlayView, c[0], c[1]);
    click(a, R.id.ovl_color, R.id.opacity);
    SeekBar bar = a.findViewById(R.id.seekbar_opacity).findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a user drag to progress 40 would
    // report it.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
    // The second opacity click comes before the snapshot, so states[3] holds the changed opacity.
    click(a, R.id.opacity);
    states[3] = state();
    // Undoing from states[3] has to land on states[2], then states[1], then states[0]; the redo
    // loop then walks forward through the same three.
    for (int i = 2; i >= 0; i--) {
      a.findViewById(R.id.ovl_undo).performClick();
      assertTrue(a.objects.matches(states[i]));
    }
    for (int i = 1; i <= 3; i++) {
      a.findViewById(R.id.ovl_redo).performClick();
      assertTrue(a.objects.matches(states[i]));
    }
  }

  /**
   * Copies the manager's current objects into a fresh Snapshot, which matches can later compare
   * against.
   */
  private OverlayManager.Snapshot state() {
    OverlayManager.Snapshot s = new OverlayManager.Snapshot();
    a.objects.saveTo(s);
    return s;
  }

  @Test
  public void layerListSelectsHidesAndLocksLayers() {
    twoObjects("layers");
    a.findViewById(R.id.ovl_layers).performClick();
    ListView list = a.findViewById(R.id.ovl_layer_list);
    assertEquals(View.VISIBLE, list.getVisibility());
    // The list runs top first, so position 0 is tall, the object added last.
    assertEquals(tall.id, list.getItemIdAtPosition(0));
    // Row 1 is wide's row, built straight from the adapter; its show button both selects wide and
    // hides it.
    View row = list.getAdapter().getView(1, null, list);
    row.findViewById(R.id.layer_item_show).performClick();
    assertEquals(wide, a.objects.selected);
    assertFalse(wide.visible);
    row.findViewById(R.id.layer_item_lock).performClick();
    assertTrue(wide.locked);
    // A click on tall's row selects it and leaves its visible and locked flags untouched.
    list.performItemClick(row, 0, tall.id);
    assertEquals(tall, a.objects.selected);
    assertTrue(tall.visible);
    assertFalse(tall.locked);
  }

  @Test
  public void menuDeletesDuplicatesAndReordersTheSelection() {
    twoObjects("order");
    // Each reorder acts on the selected tall: to_back puts it under wide, and raise brings it back
    // up.
    menu(R.id.ovl_to_back);
    assertEquals(Arrays.asList(tall.id, wide.id), order());
    menu(R.id.ovl_raise);
    assertEquals(Arrays.asList(wide.id, tall.id), order());
    // Lower followed by to_front cancel out, so the order is back to wide under tall.
    menu(R.id.ovl_lower);
    menu(R.id.ovl_to_front);
    assertEquals(Arrays.asList(wide.id, tall.id), order());
    menu(R.id.ovl_duplicate);
    Overlay copy = a.objects.selected;
    assertEquals(3, a.objects.itemCount());
    assertEquals(copy, a.objects.itemAt(2));
    // The copy gets its own id but shares tall's Bitmap instance, since == is used rather than
    // pixel equality.
    assertTrue(copy.id != tall.id && copy.getBitmap() == tall.getBitmap());
    menu(R.id.ovl_delete);
    assertEquals(Arrays.asList(wide.id, tall.id), order());
    // The undo goes straight through the history, without the button, and brings the deleted copy
    // back as a third object.
    a.history.undo(a.objects);
    assertEquals(3, a.objects.itemCount());
  }

  @Test
  public void fitAnimationMovesTheObjectItStartedOn() {
    twoObjects("fit");
    Matrix before = new Matrix(tall.matrix);
    // zoomToDefault starts an animation; the selection is cleared while it runs and 300 ms are
    // idled, yet tall's matrix still changes, so the animation keeps the object it began with.
    a.overlayView.zoomToDefault();
    a.objects.setSelected(null);  // a tap on empty space while it runs
    idle(300);
    assertNotEquals(before, tall.matrix);
  }

  @Test
  public void textIsAddedAndThenEdited() {
    twoObjects("text");
    IntentForResult start = menu(R.id.ovl_text);
    assertEquals(TextInputActivity.class.getName(), start.intent.getComponent().getClassName());
    // With a non-text object selected the text action starts the input screen with no "text"
    // extra, which makes the result a new object.
    assertNull(start.intent.getStringExtra("text"));
    String setting = "{\"color\":" + Color.GREEN + "}";
    // The reply is the request intent with extras added; the setting holds only a color key.
    shadowOf(a).receiveResult(start.intent, Activity.RESULT_OK,
        start.intent.putExtra("text", "Hello").putExtra("setting", setting));
    Overlay text = a.objects.selected;
    assertEquals(3, a.objects.itemCount());
    assertEquals("Hello", text.caption);
    assertTrue(Raster.hasOpaquePixel(text.getBitmap()));
    // The height of the one-line bitmap is the baseline that the two-line edit must exceed.
    int oneLine = text.getBitmap().getHeight();

    // Now the selection is the text object, so the same menu item opens the input screen on its
    // caption and stored setting.
    IntentForResult edit = menu(R.id.ovl_text);
    assertEquals("Hello", edit.intent.getStringExtra("text"));
    assertEquals(setting, edit.intent.getStringExtra("setting"));
    // Only the text is changed; the setting extra is still on the reused request intent.
    shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, edit.intent.putExtra("text", "Hello\nworld"));
    assertEquals(3, a.objects.itemCount());
    assertEquals("Hello\nworld", a.objects.itemAt(2).caption);
    // The edited object stays at index 2, on top, and keeps the first version's matrix.
    assertEquals(text.matrix, a.objects.itemAt(2).matrix);
    assertTrue(a.objects.itemAt(2).getBitmap().getHeight() > oneLine);
  }

  @Test
  public void blendReplacesTheSelectionAndTheObjectUnderIt() {
    twoObjects("blend");
    IntentForResult start = menu(R.id.ovl_blend);
    assertEquals(BlendActivity.class.getName(), start.intent.getComponent().getClassName());
    // The selected tall object goes out as "src" and the object under it as "dest", each as a
    // BitmapCache key with a matrix extra.
    assertEquals(Color.BLUE, BitmapCache.take(start.intent.getStringExtra("src")).getPixel(0, 0));
    assertEquals(Color.RED, BitmapCache.take(start.intent.getStringExtra("dest")).getPixel(0, 0));
    assertEquals(tall.matrix, ParcelHelper.readMatrixExtra(start.intent, "srcMat"));
    assertEquals(wide.matrix, ParcelHelper.readMatrixExtra(start.intent, "destMat"));

    Matrix placed = new Matrix();
    placed.setTranslate(5, 7);
    BitmapCache.put("Blended", solid(Color.MAGENTA, 30, 30));
    // The reply names the bitmap put under the tag "Blended", a translation of 5 and 7, and
    // posList echoed from the request.
    shadowOf(a).receiveResult(start.intent, Activity.RESULT_OK, new Intent().putExtra("tag", "Blended")
        .putExtra("mat", ParcelHelper.matrixToBytes(placed)).putExtra("posList", start.intent.getByteArrayExtra("posList")));
    // Both objects are replaced by a single selected one that carries the returned bitmap and
    // matrix.
    assertEquals(1, a.objects.itemCount());
    assertEquals(Color.MAGENTA, a.objects.selected.getBitmap().getPixel(0, 0));
    assertEquals(placed, a.objects.selected.matrix);
  }

  @Test
  public void borderReplacesTheSelectionInItsPlace() throws Exception {
    twoObjects("border");
    a.objects.setSelected(wide);
    // The request hands the selected bitmap over as a file named by its data path, read back two
    // lines below, so the test waits until Raster reports no save in progress.
    waitUntil(() -> !Raster.isSaveBusy());
    IntentForResult start = menu(R.id.ovl_border);
    assertEquals(BorderDecoActivity.class.getName(), start.intent.getComponent().getClassName());
    assertEquals(Color.RED, BitmapFactory.decodeFile(start.intent.getData().getPath()).getPixel(0, 0));
    assertEquals(wide.matrix, ParcelHelper.readMatrixExtra(start.intent, "mat"));
    assertNotNull(start.intent.getByteArrayExtra("cfw"));

    Matrix placed = new Matrix();
    placed.setScale(2, 2);
    BitmapCache.put("decoBitmap", solid(Color.GREEN, 30, 30));
    shadowOf(a).receiveResult(start.intent, Activity.RESULT_OK, start.intent.putExtra("tag", "decoBitmap")
        .putExtra("mat", ParcelHelper.matrixToBytes(placed)));
    // The bordered result takes wide's place at index 0 and stays selected, with tall still above
    // it.
    assertEquals(2, a.objects.itemCount());
    assertEquals(a.objects.selected, a.objects.itemAt(0));
    assertEquals(Color.GREEN, a.objects.itemAt(0).getBitmap().getPixel(0, 0));
    assertEquals(placed, a.objects.itemAt(0).matrix);
    assertEquals(tall, a.objects.itemAt(1));
  }

  @Test
  public void savedImageHoldsTheComposition() {
    twoObjects("save");
    menu(R.id.ovl_save_image);
    // Exactly one file is expected in the album: the composed image.
    File[] saved = ProjectEnv.getAlbumDir().listFiles();
    assertEquals(1, saved.length);
    Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
    int w = image.getWidth(), h = image.getHeight();
    // Where the bars cross in the middle the top object, blue, shows; at mid height near the left
    // edge only red lies; the corner is covered by neither and stays fully transparent.
    assertEquals(Color.BLUE, image.getPixel(w / 2, h / 2));
    assertEquals(Color.RED, image.getPixel(w / 20, h / 2));
    assertEquals(0, image.getPixel(w / 20, h / 20));
  }

  @Test
  public void frameCutsTheSavedImageToItsShape() {
    twoObjects("frame");
    menu(R.id.ovl_frame);
    assertTrue(a.frame.active);
    // The frame is set to wide's bounds, so the saved image should come out about 80 by 20.
    a.frame.bounds.set(OverlayActivityTest.bounds(wide));
    // Three presses of the shape item leave shapeIndex at 3.
    for (int i = 0; i < 3; i++)
      menu(R.id.ovl_frame_shape);
    assertEquals(3, a.frame.shapeIndex);
    File album = ProjectEnv.getAlbumDir();
    menu(R.id.ovl_save_image);
    Bitmap image = BitmapFactory.decodeFile(album.listFiles()[0].getPath());
    int w = image.getWidth(), h = image.getHeight();
    // A width to height ratio near 4 matches wide's 80 by 20, which shows the saved image was cut
    // to the frame.
    assertEquals(4.0, (double) w / h, 0.1);
    assertEquals(Color.BLUE, image.getPixel(w / 2, h / 2));
    assertEquals(Color.RED, image.getPixel(w / 20, h / 2));
    assertEquals(0, image.getPixel(w / 20, h / 20));
    // A second press of the frame item turns the frame off.
    menu(R.id.ovl_frame);
    assertFalse(a.frame.active);
  }
}
