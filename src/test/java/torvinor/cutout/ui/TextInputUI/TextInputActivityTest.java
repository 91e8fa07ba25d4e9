package torvinor.cutout.ui.TextInputUI;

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
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.ui.FontGridView;
import com.renmelio.ui.ToggleImageButton;
import com.renmelio.util.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import torvinor.cutout.R;
import torvinor.cutout.TextRenderer;
import torvinor.cutout.ui.Workspaces;

/**
 * Started as the editor starts it, with "text" and "setting", after a TrueType family (DejaVu
 * Sans regular and bold, fonts-dejavu-core) was copied onto external storage for the font scan.
 */
@RunWith(RobolectricTestRunner.class)
public class TextInputActivityTest {
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
  private static final String SETTING = "{\"color\":-16777216,\"bold\":false,\"italic\":false,"
      + "\"align\":\"left\",\"invert\":\"none\"}";
  private final Application app = RuntimeEnvironment.getApplication();
  private TextInputActivity activity;
  private FontGridView grid;

  @Before
  public void setUp() throws Exception {
    // At its top: Robolectric keeps it under /tmp, and the scan skips folders named like "tmp".
    File fonts = Environment.getExternalStorageDirectory();
    for (String name : new String[] { "DejaVuSans.ttf", "DejaVuSans-Bold.ttf" })
      Files.copy(new File(DEJAVU + name).toPath(), new File(fonts, name).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    Font.clearCache(app);
    Intent intent = new Intent(app, TextInputActivity.class).putExtra("text", "Hi")
        .putExtra("setting", SETTING);
    activity = Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    grid = activity.findViewById(R.id.font_grid_view);
    waitFonts();
  }

  /** The scan runs on an AsyncTask, which writes the cache file before it fills the grid. */
  private void waitFonts() throws InterruptedException {
    File cache = new File(app.getFilesDir(), "font.list");
    for (int i = 0; i < 500 && !cache.exists(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertFalse(grid.isLoading());
  }

  /** Position of the scanned DejaVu Sans family in the grid, or -1. */
  private int dejaVu() {
    for (int i = 0; i < grid.getCount(); i++)
      if ("DejaVu Sans".equals(((Font.Family) grid.getItemAtPosition(i)).getDisplayName()))
        return i;
    return -1;
  }

  private EditText editor() {
    return activity.findViewById(R.id.edit_text);
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
  }

  private static int countColour(Bitmap b, int colour) {
    int n = 0;
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = 0; x < b.getWidth(); x++)
        if (b.getPixel(x, y) == colour)
          n++;
    return n;
  }

  @Test
  public void styledTextIsReturnedAndRendersInItsColour() throws Exception {
    editor().setText("Hello\nWorld");
    int position = dejaVu();
    grid.performItemClick(null, position, position);
    click(R.id.bold);
    click(R.id.italic); // the family has no italic face, so the button flips back
    assertFalse(((ToggleImageButton) activity.findViewById(R.id.italic)).isChecked());
    click(R.id.align_center);
    click(R.id.invert_even);
    activity.onColorSwatchView(null);
    ColorSwatchView swatch = activity.findViewById(R.id.color_swatch_view);
    swatch.setMatchColor(0xff2040c0);
    int colour = swatch.getColor();
    assertEquals(colour, editor().getCurrentTextColor());

    click(R.id.preview);
    shadowOf(Looper.getMainLooper()).idle();
    View preview = activity.findViewById(R.id.text_input_preview);
    assertEquals(View.VISIBLE, preview.getVisibility());
    Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(),
        Bitmap.Config.ARGB_8888);
    preview.draw(new Canvas(shown));
    assertTrue(countColour(shown, colour) > 0);

    activity.onMenuAccept(null);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Hello\nWorld", result.getStringExtra("text"));
    JSONObject setting = new JSONObject(result.getStringExtra("setting"));
    assertEquals(colour, setting.getInt("color"));
    assertTrue(setting.getBoolean("bold"));
    assertFalse(setting.getBoolean("italic"));
    assertEquals("center", setting.getString("align"));
    assertEquals("even", setting.getString("invert"));
    assertEquals("DejaVu Sans", new JSONObject(setting.getString("font")).getString("name"));
    Bitmap bitmap = TextRenderer.renderText("Hello\nWorld", setting.toString(), 0, 20000, null);
    assertTrue(countColour(bitmap, colour) > 0);
  }

  /** The top left pixel of a tool button, where its background shows its state. */
  private int corner(int id) {
    View button = activity.findViewById(id);
    Bitmap b = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
    button.draw(new Canvas(b));
    return b.getPixel(1, 1);
  }

  @Test
  public void toolButtonsShowAWordAndCheckedOnesAnotherColour() {
    for (int id : new int[] { R.id.bold, R.id.italic, R.id.align_left, R.id.align_center,
        R.id.align_right, R.id.invert_none, R.id.invert_even, R.id.invert_odd, R.id.invert_all })
      assertTrue(Workspaces.showsWord(
          ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap()));
    click(R.id.bold);
    assertNotEquals(corner(R.id.italic), corner(R.id.bold));
  }

  @Test
  public void savedTextAndStyleLoadBackAndFontsRescan() throws Exception {
    editor().setText("Saved");
    grid.performItemClick(null, dejaVu(), 0);
    click(R.id.align_right);
    click(R.id.bold);
    activity.onSave(null);
    assertTrue(new File(app.getExternalFilesDir(null), "text_input.dat").exists());
    String saved = activity.getSettings().toString();

    editor().setText("Other");
    click(R.id.align_left);
    click(R.id.bold);
    activity.onLoad(null);
    assertEquals("Saved", activity.getEditorText());
    assertEquals(saved, activity.getSettings().toString());

    File cache = new File(app.getFilesDir(), "font.list");
    assertTrue(cache.exists());
    activity.onClearFontCache(null);
    assertFalse(cache.exists());
    activity.onRescanFontFiles(null);
    waitFonts();
    assertNotEquals(-1, dejaVu());
  }

  @Test
  public void unchangedOrEmptyTextCancelsAndBackAsksTwice() {
    editor().setText("Changed");
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    assertEquals(activity.getString(R.string.press_back_button_again_to_exit),
        ShadowToast.getTextOfLatestToast());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

    editor().setText("Hi");
    activity.onMenuAccept(null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    editor().setText(" \n");
    activity.onMenuAccept(null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
