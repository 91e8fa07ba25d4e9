/*
 * Edits a block of text together with its rendering settings (color, font family, bold, italic,
 * alignment, invert) and returns both to the caller as a text string and a JSON settings string.
 * getSettings reads the widget states into JSON, and applySettings sets the widgets back from
 * JSON; this pair serves intent extras, instance state and the save and load menu items alike.
 * Each visible change bumps the public revision counter, which TextInputPreviewView compares to
 * decide when to render again. Without a hardware keyboard, a keyboard detector swaps the font
 * panel into the space the soft keyboard leaves when it closes.
 */
package torvinor.cutout.ui.TextInputUI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.CenterToast;
import com.renmelio.ui.CheckableImageButton;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.ui.FontGridView;
import com.renmelio.ui.OnColorChangedListener;
import com.renmelio.ui.RadioImageButton;
import com.renmelio.ui.RadioImageGroup;
import com.renmelio.ui.ToggleImageButton;
import com.renmelio.util.AnimatorAdapter;
import com.renmelio.util.AppUtils;
import com.renmelio.util.CommonUtils;
import com.renmelio.util.Counter;
import com.renmelio.util.ExitHandler;
import com.renmelio.util.FileIo;
import com.renmelio.util.Font;
import com.renmelio.util.SoftKeyboardDetector;
import com.renmelio.util.UiTasks;

import java.io.File;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import torvinor.cutout.R;

public class TextInputActivity extends Activity {
    /**
     * Stays null when a hardware keyboard is present, and is set back to null by onMenuAccept
     * after stopping. Code that uses it checks for null first.
     */
    private SoftKeyboardDetector keyboardDetector = null;
    private Counter history = new Counter(3);

    /**
     * Set by typing, style toggles and opening the color swatch, and cleared at the end of
     * onCreate. onBackPressed uses it to choose between finishing at once and asking for a second
     * back press.
     */
    private boolean changed;
    /**
     * Holds the back actions that a back press runs before exiting, and shows the exit prompt when
     * there are unsaved changes.
     */
    private ExitHandler exitHandler = new ExitHandler();
    /**
     * Hides the color swatch only if it is showing, and removes itself from the exit handler so
     * the next back press no longer targets the swatch. It runs on every text change, editor tap,
     * preview click and preview mode switch, so any of these closes the swatch.
     */
    private Runnable hideSwatchTask = new Runnable() {
        @Override
        public void run() {
            View view = findViewById(R.id.color_swatch_view);
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.INVISIBLE);
                exitHandler.removeBackAction(this);
            }
        }
    };
    /**
     * The family last chosen in the font grid. Null means the system default, and toggleStyle then
     * changes the style on the current typeface instead of choosing a font file.
     */
    private Font.Family fontFamily = null;
    /**
     * Rises by one on each change that affects rendering. TextInputPreviewView keeps the value it
     * last rendered with and renders again when they differ.
     */
    public int revision = 0;

    private void toggleStyle(CheckableImageButton button, int flag) {
        changed = true;
        EditText editText = findViewById(R.id.edit_text);
        int style = 0;
        Typeface tf = editText.getTypeface();
        if (tf != null) {
            style = tf.getStyle();
        }

        // Sets or clears only the given flag. Example: with style BOLD (1) and flag ITALIC (2),
        // checking gives 3, and unchecking from 3 gives 1.
        int newStyle = button.isChecked() ? style | flag : style & ~flag;

        if (newStyle != style) {
            // With no chosen family or a system family, the platform derives the style from the
            // current typeface. A custom family needs a separate font file for each style.
            if (fontFamily == null || fontFamily.isSystemFamily()) {
                editText.setTypeface(Typeface.create(tf, newStyle));
            } else {
                int newFileIndex = fontFamily.findBestFileIndex(newStyle);
                int oldFileIndex = fontFamily.findBestFileIndex(style);

                // When both styles map to the same file, the family has no variant for the new
                // style. The button is toggled back so its state matches the text that is shown.
                if (newFileIndex == oldFileIndex) {
                    CenterToast.makeCenterToast(this,
                            "style not changed", Toast.LENGTH_SHORT).showUnlessRepeated();
                    button.toggle();
                } else {
                    editText.setTypeface(fontFamily.createTypeface(newStyle));
                }
            }

            bumpRevision();
        }
    }

    /**
     * Resets every control to the JSON values, or to defaults when a key is absent: opaque black,
     * bold and italic off, left alignment and no inversion. The text is cleared first, so callers
     * set it afterwards. align and invert hold the tag of a radio button; a tag that matches no
     * button leaves the current choice. It can only return true, so a false from restoreSettings
     * comes only from a parse error.
     */
    private boolean applySettings(JSONObject jsonOptions) {
        Font.Family family = null;

        EditText editText = findViewById(R.id.edit_text);
        editText.setText("");

        ColorSwatchView colorSwatchView = findViewById(R.id.color_swatch_view);
        if (jsonOptions.has("color")) {
            colorSwatchView.setMatchColor(jsonOptions.optInt("color"));
        } else {
            colorSwatchView.setMatchColor(0xff000000);
        }

        ToggleImageButton bold = findViewById(R.id.bold);
        if (jsonOptions.has("bold")) {
            bold.setChecked(jsonOptions.optBoolean("bold"));
        } else {
            bold.setChecked(false);
        }

        ToggleImageButton italic = findViewById(R.id.italic);
        if (jsonOptions.has("italic")) {
            italic.setChecked(jsonOptions.optBoolean("italic"));
        } else {
            italic.setChecked(false);
        }

        if (jsonOptions.has("align")) {
            String align = jsonOptions.optString("align");
            RadioImageGroup alignGroup = findViewById(R.id.align);
            RadioImageButton button = alignGroup.findViewWithTag(align);
            if (button != null) {
                button.setChecked(true);
            }
        } else {
            RadioImageButton button = findViewById(R.id.align_left);
            button.setChecked(true);
        }

        if (jsonOptions.has("invert")) {
            String invert = jsonOptions.optString("invert");
            RadioImageGroup invertGroup = findViewById(R.id.invert);
            RadioImageButton button = invertGroup.findViewWithTag(invert);
            if (button != null) {
                button.setChecked(true);
            }
        } else {
            RadioImageButton button = findViewById(R.id.invert_none);
            button.setChecked(true);
        }

        if (jsonOptions.has("font")) {
            try {
                // The font entry is a nested JSON string written by getSettings from
                // Font.Family.toString. A parse error, or a family with any file missing, leaves
                // family null, so the grid falls back to no family.
                JSONObject jsonFF = new JSONObject(jsonOptions.optString("font"));
                family = Font.Family.fromJson(jsonFF);
                if (!family.allFilesExist()) {
                    family = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FontGridView fontGrid = findViewById(R.id.font_grid_view);
        fontGrid.setFontFamily(family);

        return true;
    }

    /**
     * Returns false when jsonString is not valid JSON. In that case no control is touched, because
     * applySettings is not reached.
     */
    private boolean restoreSettings(String jsonString) {
        boolean ok = false;

        try {
            JSONObject jsonOptions = new JSONObject(jsonString);
            ok = applySettings(jsonOptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * The preview is redrawn only while it is visible. setPreviewMode bumps the counter again when
     * it shows the preview, so changes made while it was hidden still appear.
     */
    private void bumpRevision() {
        ++revision;

        View view = findViewById(R.id.text_input_preview);
        if (view.getVisibility() == View.VISIBLE) {
            view.invalidate();
        }
    }

    private void setupFontPanel() {
        // With a hardware keyboard there is no soft keyboard to swap with. The font button is
        // hidden, and the font frame stays visible with weight 1 to share the height with the
        // editor.
        if (SoftKeyboardDetector.hasHardwareKeyboard(this)) {
            findViewById(R.id.font).setVisibility(View.GONE);
            FrameLayout fontFrame = findViewById(R.id.font_frame);
            fontFrame.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fontFrame.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.weight = 1;
            fontFrame.setLayoutParams(layoutParams);

        } else {
            // Without a hardware keyboard, the font panel and the soft keyboard take turns on the
            // same space. The panel shows only while the keyboard is hidden, and it takes the
            // keyboard's height.
            keyboardDetector = new SoftKeyboardDetector();
            keyboardDetector.listen(this, new SoftKeyboardDetector.KeyboardListener() {
                @Override
                public void onKeyboardShown() {
                    final View editFrame = findViewById(R.id.edit_frame);
                    LinearLayout.LayoutParams editFrameParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
                    // Fixes the editor frame at its current pixel height with weight 0. The edit
                    // area then keeps its size while the keyboard and the font panel swap.
                    editFrameParams.height = editFrame.getHeight();
                    editFrameParams.weight = 0;
                    editFrame.setLayoutParams(editFrameParams);
                }

                @Override
                public void onKeyboardChanged(boolean shown, int keyboardHeight) {
                    FrameLayout fontFrame = findViewById(R.id.font_frame);
                    boolean fontPanelShown = (fontFrame.getVisibility() == View.VISIBLE);
                    // Keyboard shown hides the panel, and keyboard hidden shows it. Other
                    // combinations already match and are left as they are.
                    if (shown && fontPanelShown) {
                        fontFrame.setVisibility(View.GONE);
                    } else if (!shown && !fontPanelShown) {
                        fontFrame.setVisibility(View.VISIBLE);
                    }

                    if (fontFrame.getVisibility() == View.VISIBLE) {
                        ViewGroup.LayoutParams fontFrameParams = fontFrame.getLayoutParams();
                        if (fontFrameParams.height != keyboardHeight) {
                            fontFrameParams.height = keyboardHeight;
                            fontFrame.setLayoutParams(fontFrameParams);
                        }
                    } else {
                        // With the panel gone, the editor frame first takes weight 1 to fill the
                        // free space, and it also leaves preview mode. The posted task then runs
                        // after layout, reads the height the editor got, and fixes that height
                        // again with weight 0.
                        final View editFrame = findViewById(R.id.edit_frame);
                        LinearLayout.LayoutParams editFrameParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
                        editFrameParams.height = 0;
                        editFrameParams.weight = 1;
                        editFrame.setLayoutParams(editFrameParams);

                        setPreviewMode(false);
                        UiTasks.post(TextInputActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout.LayoutParams editFrameParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
                                editFrameParams.height = editFrame.getHeight();
                                editFrameParams.weight = 0;
                                editFrame.setLayoutParams(editFrameParams);
                            }
                        });
                    }

                    CheckableImageButton fontButton = findViewById(R.id.font);
                    fontPanelShown = (fontFrame.getVisibility() == View.VISIBLE);
                    // The font button mirrors the panel visibility. The toast warns that the grid
                    // may be empty while its font scan is still running.
                    fontButton.setChecked(fontPanelShown);
                    if (fontPanelShown) {
                        FontGridView fontGridView = findViewById(R.id.font_grid_view);
                        if (fontGridView.isLoading()) {
                            CenterToast.makeCenterToast(TextInputActivity.this,
                                    "busy scanning font files", Toast.LENGTH_SHORT).showUnlessRepeated();
                        }
                    }
                }
            });

            EditText editText = findViewById(R.id.edit_text);
            // Gives the editor focus at start so typed text goes into it.
            editText.requestFocus();
        }
    }

    private void setupFontListener() {
        FontGridView fontGridView = findViewById(R.id.font_grid_view);
        fontGridView.setOnFontFamilySeletListener(new FontGridView.OnFontFamilySeletListener() {
            @Override
            public void onFontFamilySelected(Font.Family fontFamily) {
                // Stores the family for later toggleStyle calls. Bold and italic stay only if the
                // family has those styles, and a button for a missing style is unchecked to match.
                TextInputActivity.this.fontFamily = fontFamily;
                EditText editText = findViewById(R.id.edit_text);
                int style = 0;
                ToggleImageButton boldButton = findViewById(R.id.bold);
                if (boldButton.isChecked()) {
                    if (fontFamily == null || fontFamily.hasBold()) {
                        style |= Typeface.BOLD;
                    } else {
                        boldButton.setChecked(false);
                    }
                }

                ToggleImageButton italicButton = findViewById(R.id.italic);
                if (italicButton.isChecked()) {
                    if (fontFamily == null || fontFamily.hasItalic()) {
                        style |= Typeface.ITALIC;
                    } else {
                        italicButton.setChecked(false);
                    }
                }

                if (fontFamily != null) {
                    editText.setTypeface(fontFamily.createTypeface(style));
                } else {
                    // A null family means the platform default typeface with the computed style.
                    editText.setTypeface(Typeface.create((Typeface) null, style));
                }
                // setTextSize with a single float uses scaled pixels, so every font selection
                // resets the size to 26sp.
                editText.setTextSize(26);
                bumpRevision();
            }
        });
    }

    private void setupPreviewToggle() {
        // preview button
        ToggleImageButton previewCheckBox = findViewById(R.id.preview);
        previewCheckBox.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageButton checkableImageButton, boolean b) {
                setPreviewMode(b);
            }
        });
    }

    private void setupAlignListener() {
        RadioImageGroup alignGroup = findViewById(R.id.align);
        alignGroup.setOnCheckedChangeListener(new RadioImageGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioImageGroup group, int checkedId) {
                EditText editText = findViewById(R.id.edit_text);
                int gravity;
                // Any other id keeps the current gravity. The check below then finds no change, so
                // no revision bump follows.
                switch (checkedId) {
                    case R.id.align_left:
                        gravity = Gravity.LEFT;
                        break;
                    case R.id.align_center:
                        gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case R.id.align_right:
                        gravity = Gravity.RIGHT;
                        break;
                    default:
                        gravity = editText.getGravity();
                        break;
                }
                if (gravity != editText.getGravity()) {
                    editText.setGravity(gravity);
                    bumpRevision();
                }
            }
        });
    }

    private void setupTextListeners() {
        EditText editText = findViewById(R.id.edit_text);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSwatchTask.run();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changed = true;
                hideSwatchTask.run();
            }
        });
    }

    void setupColorSwatch() {
        ColorSwatchView cv = findViewById(R.id.color_swatch_view);
        cv.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                EditText editText = findViewById(R.id.edit_text);
                editText.setTextColor(color);
                bumpRevision();
            }
        });

        // Starts at opaque black, which is the same default applySettings uses.
        cv.setMatchColor(0xff000000);
    }

    public void setEditorText(String text) {
        EditText editText = findViewById(R.id.edit_text);
        editText.setText(text);
    }

    /**
     * Switches between the editable text and its rendered preview, and slides the text tool bar to
     * reveal or cover the decoration bar. Each part is guarded by a comparison with the current
     * state, so repeated calls with the same value do no work. The swatch is always closed at the
     * end.
     */
    public void setPreviewMode(boolean preview) {
        int visibility = preview ? View.VISIBLE : View.INVISIBLE;
        final View textDecoToolBar = findViewById(R.id.text_deco_bar);

        // The animation runs only when the decoration bar's visibility differs from the target, so
        // calling this again with the current mode does not slide the tool bar.
        if (textDecoToolBar.getVisibility() != visibility) {
            if (AppUtils.isDebugging()) {
                CenterToast.makeCenterToast(this, preview ? "Preview Mode" : "Edit Mode",
                        Toast.LENGTH_SHORT).showUnlessRepeated();
            }

            final View toolbar = findViewById(R.id.text_tool_bar);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();

            int len = textDecoToolBar.getWidth();
            // Animates the tool bar's left margin over 100 ms. Example: with a 240 px decoration
            // bar, entering preview slides the margin from 0 to 240, and leaving slides it from
            // 240 to 0.
            int from = visibility == View.VISIBLE ? 0 : len;
            int to = visibility == View.VISIBLE ? len : 0;
            ValueAnimator animator = ValueAnimator.ofInt(from, to);
            animator.setDuration(100);
            animator.addListener(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // On hide, the bar becomes invisible only at the end, and on show it becomes
                    // visible at the start. In both cases it stays visible while the tool bar
                    // slides over it.
                    if (visibility == View.INVISIBLE) {
                        textDecoToolBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (visibility == View.VISIBLE) {
                        textDecoToolBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int left = (Integer) valueAnimator.getAnimatedValue();
                    layoutParams.setMargins(left, 0, 0, 0);
                    toolbar.setLayoutParams(layoutParams);
                }
            });

            animator.start();
        }

        ToggleImageButton previewButton = findViewById(R.id.preview);
        // The button is updated only when it disagrees. A call that came from the button's own
        // listener therefore does not set it again.
        if (previewButton.isChecked() != preview) {
            previewButton.setChecked(preview);
        }

        EditText editText = findViewById(R.id.edit_text);
        TextInputPreviewView previewView = findViewById(R.id.text_input_preview);
        boolean previewShown = previewView.getVisibility() == View.VISIBLE;
        // The revision bump makes the preview render the current text and settings as soon as it
        // becomes visible.
        if (preview && !previewShown) {
            editText.setVisibility(View.GONE);
            previewView.setVisibility(View.VISIBLE);
            bumpRevision();
        } else if (!preview && previewShown) {
            previewView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
        }

        hideSwatchTask.run();
    }

    void setupInvertListener() {
        RadioImageGroup invert = findViewById(R.id.invert);
        invert.setOnCheckedChangeListener(new RadioImageGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioImageGroup group, int checkedId) {
                // Inversion only changes rendering, so it just triggers a preview redraw.
                bumpRevision();
            }
        });
    }

    void setupPreviewClick() {
        findViewById(R.id.text_input_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the preview first closes an open swatch. Only a tap with no swatch open
                // returns to edit mode.
                ColorSwatchView cv = findViewById(R.id.color_swatch_view);
                if (cv.getVisibility() == View.VISIBLE) {
                    hideSwatchTask.run();
                } else {
                    setPreviewMode(false);
                }
            }
        });
    }

    /**
     * Gives the text used by the preview, the accept result, saving and instance state.
     */
    public String getEditorText() {
        EditText editText = findViewById(R.id.edit_text);
        String text = editText.getText().toString();
        // Strips leading newlines and all trailing whitespace. Leading spaces stay. Example: "\n\n
        // Hi \n" becomes " Hi", and whitespace alone becomes "".
        text = text.replaceAll("^\n+|\\s+$", "");
        return text;
    }

    /**
     * Writes the keys that applySettings reads. font is present only when a family is chosen, and
     * align and invert store the tag of the checked radio button. Returns null if any put fails.
     */
    public JSONObject getSettings() {
        JSONObject jsonSettings = new JSONObject();
        try {
            ColorSwatchView cv = findViewById(R.id.color_swatch_view);
            jsonSettings.put("color", cv.getColor());

            FontGridView fontGridView = findViewById(R.id.font_grid_view);
            Font.Family family = fontGridView.getFontFamily();
            if (family != null) {
                jsonSettings.put("font", family.toString());
            }

            ToggleImageButton bold = findViewById(R.id.bold);
            jsonSettings.put("bold", bold.isChecked());

            ToggleImageButton italic = findViewById(R.id.italic);
            jsonSettings.put("italic", italic.isChecked());

            jsonSettings.put("align", findViewById(((RadioImageGroup) findViewById(R.id.align)).
                    getCheckedId()).getTag());

            jsonSettings.put("invert", findViewById(((RadioImageGroup) findViewById(R.id.invert)).
                    getCheckedId()).getTag());
        } catch (JSONException e) {
            jsonSettings = null;
            e.printStackTrace();
        }

        return jsonSettings;
    }

    public void onColorSwatchView(View v) {
        changed = true;
        ColorSwatchView cv = findViewById(R.id.color_swatch_view);
        // Toggles the swatch and pushes the hide task, so the next back press closes the swatch
        // instead of leaving.
        int visibility = cv.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        cv.setVisibility(visibility);
        exitHandler.pushBackAction(hideSwatchTask);
    }

    /**
     * Only hides the soft keyboard. The keyboard listener then opens the font panel.
     * keyboardDetector is null with a hardware keyboard, where this button is hidden.
     */
    public void onFontButton(View v) {
        if (keyboardDetector != null) {
            keyboardDetector.hideKeyboard(this);
        }
    }

    public void onBold(View v) {
        toggleStyle((CheckableImageButton) v, Typeface.BOLD);
    }

    public void onItalic(View v) {
        toggleStyle((CheckableImageButton) v, Typeface.ITALIC);
    }

    @Override
    public void onBackPressed() {
        // Back first runs a pending back action, such as closing the swatch. Only when none is
        // pending does it consider leaving.
        if (exitHandler.popBackAction(this)) {
            return;
        }

        if (!changed) {
            finish();
        } else {
            // With unsaved changes, leaving is handed to the exit handler with 3000 and the exit
            // message set in onCreate.
            exitHandler.exit(this, 3000);
        }
    }

    public void onTest(MenuItem item) {
        try {
            JSONObject options = getSettings();
            String text = getEditorText();
            // A pixel budget of 640 × 480 = 307200 passed to the renderer. The bitmap it returns
            // is saved, then recycled.
            int approxPixelCount = 640 * 480;
            Bitmap bm = torvinor.cutout.TextRenderer.renderTextWithOptions(text, options, 0,
                    approxPixelCount, null);
            if (bm != null) {
                Raster.saveBitmap(bm, "/sdcard/temp/1.png");
                Log.d("TextInput", "save image to /sdcard/temp/1.png");
                bm.recycle();
            } else {
                Log.d("TextInput", "failed to TextRenderer.render");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTest2(MenuItem item) {
        String text = getEditorText();

        // s1 round-trips the text through the platform default charset, s2 through UTF-8, s3
        // through a text file, and a through a two-entry string array file. All four are logged
        // for comparison.
        String s1 = new String(text.getBytes());
        Charset utf8 = Charset.forName("UTF-8");
        String s2 = new String(text.getBytes(utf8), utf8);
        File tf = new File("/sdcard/temp/1.txt");
        FileIo.writeString(tf, text);
        String s3 = FileIo.readString(tf);
        tf.delete();

        File tf2 = new File("/sdcard/temp/1.tmp");
        FileIo.writeStringArray(tf2, new String[]{text, text});
        String[] a = FileIo.readStringArray(tf2);

        Log.d("TextInput", "s1 = " + s1);
        Log.d("TextInput", "s2 = " + s2);
        Log.d("TextInput", "s3 = " + s3);

        Log.d("TextInput", "a[0] = " + a[0]);
        Log.d("TextInput", "a[1] = " + a[1]);
    }

    public void onSave(MenuItem item) {
        JSONObject options = getSettings();
        String text = getEditorText();
        // Nothing is written when getSettings fails. The file holds two entries: the settings JSON
        // first and the text second, which is the order onLoad reads.
        if (options != null) {
            File f = new File(getExternalFilesDir(null), "text_input.dat");
            FileIo.writeStringArray(f, new String[]{options.toString(), text});
        }
    }

    public void onLoad(MenuItem item) {
        File file = new File(getExternalFilesDir(null), "text_input.dat");
        String[] aText = FileIo.readStringArray(file);

        String strOptions = null;
        String strText = null;
        // A null array leaves strOptions null, so the current state stays untouched.
        if (aText != null) {
            strOptions = aText[0];
            strText = aText[1];
        }

        if (strOptions != null) {
            try {
                JSONObject jsonOptions = new JSONObject(strOptions);
                // applySettings clears the text, so the saved text is set after it.
                applySettings(jsonOptions);
                setEditorText(strText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("TextInputStart");

        setContentView(R.layout.activity_text_input);

        // The setup steps run after setContentView because each one looks up views from the
        // layout. They also run before restoring, so the listeners react to the restored values.
        setupFontPanel();
        setupFontListener();
        setupPreviewToggle();
        setupAlignListener();
        setupTextListeners();
        setupColorSwatch();
        setupInvertListener();
        setupPreviewClick();

        exitHandler.setExitMessage(getResources().getString(R.string.press_back_button_again_to_exit));

        // Restores from intent extras only on a fresh start; recreation goes through
        // onRestoreInstanceState instead. The text is applied only if both extras exist and the
        // settings parse.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            String intentKeyText = intent.getStringExtra("text");
            String intentSetting = intent.getStringExtra("setting");
            if (intentKeyText != null && intentSetting != null && restoreSettings(intentSetting)) {
                setEditorText(intentKeyText);
            }
        }

        // Reset last, because setting the text above fires the text watcher, which marks the
        // editor as changed.
        changed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_input, menu);
        // The menu items stay visible only when isTrialVersion returns true.
        if (!AppUtils.isTrialVersion(this)) {
            AppUtils.hideMenuItems(menu);
        }
        return true;
    }

    public void onRescanFontFiles(MenuItem item) {
        FontGridView fontGridView = findViewById(R.id.font_grid_view);
        fontGridView.reload();
    }

    public void onClearFontCache(MenuItem item) {
        Font.clearCache(this);
    }

    /**
     * Cancels when the text is empty, or when both text and settings equal the extras the activity
     * was started with. The comparison is on the JSON string, so equal settings must serialize
     * identically. Example: started with "Hi" and settings S, and accepted with "Hi" and S, gives
     * RESULT_CANCELED. Otherwise the starting intent is returned with updated extras.
     */
    public void onMenuAccept(MenuItem item) {
        String text = getEditorText();
        if (text.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = getIntent();

            String settings = getSettings().toString();
            String intentKeyText = intent.getStringExtra("text");
            String intentSetting = intent.getStringExtra("setting");
            if (CommonUtils.equalsNullSafe(intentKeyText, text) &&
                    CommonUtils.equalsNullSafe(intentSetting, settings)) {
                setResult(RESULT_CANCELED);
            } else {
                intent.putExtra("text", text);
                intent.putExtra("setting", settings);
                setResult(RESULT_OK, intent);
            }
        }

        if (keyboardDetector != null) {
            keyboardDetector.stop(this);
            // Cleared after stopping, so onDestroy does not stop the detector a second time.
            keyboardDetector = null;
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (keyboardDetector != null) {
            keyboardDetector.stop(this);
            // Closes the soft keyboard through the content view's window token, so it does not
            // stay open after the editor is gone.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).
                    getWindowToken(), 0);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String jsonTextSettings = savedInstanceState.getString("setting");
        // Text and settings are restored only when both were saved. The changed flag is restored
        // afterwards, because setEditorText would otherwise mark the state as changed.
        if (jsonTextSettings != null) {
            String text = savedInstanceState.getString("text");
            if (text != null) {
                restoreSettings(jsonTextSettings);
                setEditorText(text);
            }
        }
        changed = savedInstanceState.getBoolean("changed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String text = getEditorText();
        outState.putString("text", text);

        // Written under the same keys onRestoreInstanceState reads: text, setting and changed.
        String jsonTextSettings = getSettings().toString();
        outState.putString("setting", jsonTextSettings);
        outState.putBoolean("changed", changed);

    }
}
