/*
 * Lets the user add a border around a loaded image, tune it live and return the bordered result to
 * the caller. The image comes from a URI with a view matrix and colour filter, is decoded off the
 * UI thread and rendered into imageBitmap. Each change of colour, width, distance metric, border
 * type, line or shape calls requestUpdate, which merges changes into one background render loop
 * whose output is copied into previewBitmap before the view is invalidated. Opacity and the X/Y
 * offsets only redraw the view and are applied on accept, where border and image are composed,
 * trimmed, scaled and handed back through BitmapCache and a matrix extra. Settings persist in
 * decoDef.01 keyed by image signature, in decoSetting.01 through the menu, and across recreation
 * through the instance state bundle.
 */
package torvinor.cutout.ui.BorderDecoUI;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ads.AdHelper;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.BitmapListView;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.ui.DrawableButtons.BitmapDrawableButton;
import com.renmelio.ui.DrawableButtons.ColorDrawableButton;
import com.renmelio.ui.DrawableButtons.TextDrawableButton;
import com.renmelio.ui.HorizontalAdapterView;
import com.renmelio.ui.OnColorChangedListener;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.ExitHandler;
import com.renmelio.util.FileOps;
import com.renmelio.util.JsonFetcher;
import com.renmelio.util.ParcelFile;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.RangeRateLimiter;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.UiTasks;

import java.io.File;

import torvinor.cutout.BitmapCache;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.ui.ShapeListView;

/**
 * Fields are used on the UI thread, except imageBitmap, decoratedBitmap and the captured settings
 * object, which the background render loop also reads or writes.
 */
public class BorderDecoActivity extends Activity {
    /**
     * The option panel currently visible, or null when none is open; onBackPressed closes it
     * before any exit handling.
     */
    private View activePanel;
    /**
     * Signature of the image last loaded by loadBitmap; finish writes it ahead of the settings in
     * decoDef.01, and it stays 0 if no image was loaded.
     */
    private int lastHash;

    private BorderDecoView decoView;

    private ColorDrawableButton colorButton;
    private TextDrawableButton opacityButton;
    private TextDrawableButton widthButton;
    private TextDrawableButton xOffsetButton;
    private TextDrawableButton yOffsetButton;
    private BitmapDrawableButton metricButton;
    private BitmapDrawableButton lineOrShapeButton;
    private BitmapDrawableButton borderButton;

    private ColorSwatchView colorSwatch;
    private SeekBar opacitySeekBar;
    private SeekBar widthSeekBar;
    private SeekBar xOffsetSeekBar;
    private SeekBar yOffsetSeekBar;

    private BitmapListView metricView;
    private BitmapListView borderTypeView;
    private BitmapListView lineListView;
    private ShapeListView shapeView;

    /**
     * Toolbar button whose panel is open, shown in the selected state.
     */
    private View selectedButton;

    /**
     * Source of the image as given by the launching intent; kept so onSaveInstanceState can pass
     * it on and the image can be loaded again after recreation.
     */
    private Uri imageUri = null;
    private Matrix imageMatrix = null;
    private ColorFilterWrapper filterSettings = new ColorFilterWrapper();

    /**
     * imageBitmap is the transformed, size-limited source; previewBitmap is the latest rendered
     * border, copied on the UI thread. loadBitmap recycles and replaces both.
     */
    public Bitmap imageBitmap = null, previewBitmap = null;
    /**
     * Filled by BitmapUtils.renderTransformed alongside imageBitmap; onMenuAccept adds the
     * placement, trim and scale steps before sending it back as the "mat" extra.
     */
    public Matrix resultMatrix = null;
    /**
     * Render target passed back into renderBorder on each render so it can be reused; onMenuAccept
     * reuses it again as the canvas for the final composite.
     */
    private Bitmap decoratedBitmap = null;
    private ExitHandler exitConfirm = new ExitHandler();
    private float buttonScale = 0.85f;
    private String defaultLabel = "00";
    /**
     * Adds a plus sign only to positive values: 5 gives "+5", 0 gives "0", and -3 keeps its own
     * "-3".
     */
    static String formatSigned(int v) {
        String t = Integer.toString(v);
        return v > 0 ? "+" + t : t;
    }

    /**
     * Offset seek bars have their zero point at progress 99, and both limiters are built with 94
     * and 105, around that point. Each receives the released progress, and when shouldTrigger
     * agrees, a bubble points the user to the long-click reset.
     */
    private RangeRateLimiter<Integer> xResetRange = new RangeRateLimiter<>(94, 105), yResetRange = new RangeRateLimiter<>(94, 105);
    /**
     * updatePending marks settings changed since they were last captured; updateBusy is true while
     * a render task runs, so requestUpdate starts at most one task and later requests are taken up
     * by it.
     */
    private boolean updatePending = false;
    private boolean updateBusy = false;
    /**
     * Set in onRestoreInstanceState when the bundle's settings came from an instance with a loaded
     * image, so loadBitmap keeps them instead of the file's.
     */
    private boolean settingsRestored = false;

    /**
     * Drops the previous result bitmaps before building new ones. A null source only clears the
     * view and leaves imageBitmap null.
     */
    private void loadBitmap(Bitmap source, Matrix viewMatrix, ColorFilterWrapper appliedFilter) {
        // Cleared first so a null source leaves no matrix from the previous image.
        resultMatrix = null;
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (source == null) {
            decoView.invalidate();
        } else {
            ColorFilter filter = appliedFilter != null ? appliedFilter.getColorFilter() : null;
            resultMatrix = new Matrix();
            // Output is limited to BitmapUtils.maxPixels in area and resultMatrix receives the
            // transform used; the decoded source is recycled right after, since only the rendered
            // copy is kept.
            imageBitmap = BitmapUtils.renderTransformed(source, viewMatrix, ResizeRule.maxArea(BitmapUtils.maxPixels), filter, resultMatrix);
            source.recycle();

            // decoDef.01 holds the signature of the image it was saved for, followed by the
            // settings. Saved settings are applied only when that signature matches the current
            // image, so they follow the same image and not a new one, and not over the settings
            // that onRestoreInstanceState applied. The settings are read even on a mismatch.
            int signature = Raster.getSignature(imageBitmap);
            String target = ProjectEnv.getProjectDir() + "/decoDef.01";
            ParcelFile file = ParcelFile.open(target, 1);
            if (file != null) {
                Parcel p = file.getParcel();
                int sig = p.readInt();
                BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
                config.readFromParcel(p);
                if (sig == signature && !settingsRestored) {
                    applySettings(config);
                }
                file.close();
            }
            // Kept for finish, which writes it as the key in front of the saved settings.
            lastHash = signature;
            // Renders the border for the new image with whatever the controls hold at this point.
            requestUpdate();
        }
    }

    /**
     * Decodes the file at the URI's path on a background thread and hands the bitmap to loadBitmap
     * on the UI thread. A null URI, a missing file or a failed decode leaves the current image
     * untouched; only the path is used, so the URI must name a local file.
     */
    private void loadFromUri(Uri uri, final Matrix viewMatrix, final ColorFilterWrapper appliedFilter) {
        if (uri != null) {
            final String path = uri.getPath();

            if (!FileOps.exists(path)) {
                Log.d("BorderEnhanceActivity", "fn is missing");
                return;
            }

            // doInBackground and onPostExecute only forward to decode and display, so the bitmap
            // field written on the worker thread is read on the UI thread after the work ends.
            new AsyncTask<Void, Void, Void>() {
                Bitmap bitmap;

                protected Void decode(Void... params) {
                    bitmap = Raster.loadBitmap(path);
                    return null;
                }

                protected void display(Void aVoid) {
                    // Raster.loadBitmap returning null is dropped here; loadBitmap is never called
                    // with a null source from this path.
                    if (bitmap != null) {
                        loadBitmap(bitmap, viewMatrix, appliedFilter);
                    }
                }

                protected void onPostExecute(Void aVoid) {
                    display(aVoid);
                }

                protected Void doInBackground(Void... params) {
                    return decode(params);
                }
            }.execute();
        }
    }

    /**
     * Looks up every control, wires each to its effect and gives the eight toolbar buttons one
     * shared click handler. Controls that change the border's shape call requestUpdate for a new
     * render, while opacity and the two offsets only invalidate decoView. Each text button label
     * is filled once from its seek bar's current progress so it is right before the first change.
     */
    private void bindViews() {
        decoView = (BorderDecoView) findViewById(R.id.border_enhancer_view);
        colorButton = (ColorDrawableButton) findViewById(R.id.button_color);
        colorSwatch = (ColorSwatchView) findViewById(R.id.color_swatch_view);
        colorSwatch.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colorButton.setColorDrawable(color);
                requestUpdate();
            }
        });
        colorSwatch.setMatchColor(0xffff0000);

        opacityButton = (TextDrawableButton) findViewById(R.id.button_opacity);
        opacitySeekBar = (SeekBar) findViewById(R.id.opacity_seek_bar);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                opacityButton.layoutText(Integer.toString(progress), defaultLabel, buttonScale);
                decoView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        opacityButton.layoutText(Integer.toString(opacitySeekBar.getProgress()), defaultLabel, buttonScale);

        widthButton = (TextDrawableButton) findViewById(R.id.button_width);
        widthSeekBar = (SeekBar) findViewById(R.id.width_seek_bar);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                widthButton.layoutText(Integer.toString(progress), defaultLabel, buttonScale);
                requestUpdate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        widthButton.layoutText(Integer.toString(widthSeekBar.getProgress()), defaultLabel, buttonScale);

        xOffsetButton = (TextDrawableButton) findViewById(R.id.button_xofs);
        xOffsetSeekBar = (SeekBar) findViewById(R.id.x_offset_seek_bar);
        xOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 99 is the zero offset: progress 104 shows "+5" and progress 90 shows
                // "-9".
                xOffsetButton.layoutText(formatSigned(progress - 99), defaultLabel, buttonScale);
                decoView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (xResetRange.shouldTrigger(seekBar.getProgress()))
                    BubbleToast.makeBubble(BorderDecoActivity.this, R.string.reset_at_long_click, Toast.LENGTH_LONG).showDelayed(BubbleToast.BOTTOM_RIGHT, R.id.button_xofs);
            }
        });
        xOffsetButton.layoutText(formatSigned(xOffsetSeekBar.getProgress() - 99), defaultLabel, buttonScale);
        xOffsetButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-click puts the offset back to zero; when the value changes, setProgress
                // fires onProgressChanged, which updates the label and redraws.
                xOffsetSeekBar.setProgress(99);
                return true;
            }
        });

        yOffsetButton = (TextDrawableButton) findViewById(R.id.button_yofs);
        yOffsetSeekBar = (SeekBar) findViewById(R.id.y_offset_seek_bar);
        yOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                yOffsetButton.layoutText(formatSigned(progress - 99), defaultLabel, buttonScale);
                decoView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (yResetRange.shouldTrigger(seekBar.getProgress()))
                    BubbleToast.makeBubble(BorderDecoActivity.this, R.string.reset_at_long_click, Toast.LENGTH_LONG).showDelayed(BubbleToast.BOTTOM_RIGHT, R.id.button_yofs);
            }
        });
        yOffsetButton.layoutText(formatSigned(yOffsetSeekBar.getProgress() - 99), defaultLabel, buttonScale);
        yOffsetButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                yOffsetSeekBar.setProgress(99);
                return true;
            }
        });

        metricButton = (BitmapDrawableButton) findViewById(R.id.button_metric);
        metricView = (BitmapListView) findViewById(R.id.border_metric_view);
        metricView.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                metricButton.setBitmap(metricView.getBitmap());
                requestUpdate();
            }
        });

        lineOrShapeButton = (BitmapDrawableButton) findViewById(R.id.button_line_or_shape);
        lineListView = (BitmapListView) findViewById(R.id.line_list_view);
        shapeView = (ShapeListView) findViewById(R.id.shape_list_view);
        shapeView.loadShapes(BorderShapes.SHAPES);

        final Resources resources = getResources();
        borderButton = (BitmapDrawableButton) findViewById(R.id.button_border);
        borderTypeView = (BitmapListView) findViewById(R.id.border_type_view);
        borderTypeView.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                borderButton.setBitmap(borderTypeView.getBitmapAt(index));

                // Border types 0 and 1 take no line or shape choice, so that button is disabled.
                // Type 2 shows the current line style and type 3 the current shape, each with its
                // label; an index above 3 enables the button but leaves its picture and label as
                // they were.
                if (index < 2) {
                    lineOrShapeButton.setEnabled(false);
                }
                else {
                    lineOrShapeButton.setEnabled(true);
                    if (index == 2) {
                        lineOrShapeButton.setBitmap(lineListView.getBitmap());
                        lineOrShapeButton.setText(resources.getText(R.string.button_line));
                    }
                    else if (index == 3) {
                        lineOrShapeButton.setBitmap(shapeView.getBitmap());
                        lineOrShapeButton.setText(resources.getText(R.string.button_shape));
                    }
                }

                requestUpdate();
            }
        });

        lineListView.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                // A line or shape pick only re-renders while its border type is selected;
                // otherwise the choice is kept in the list for later.
                if (borderTypeView.getIndex() == 2) {
                    lineOrShapeButton.setBitmap(lineListView.getBitmap());
                    requestUpdate();
                }
            }
        });

        shapeView.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                if (borderTypeView.getIndex() == 3) {
                    lineOrShapeButton.setBitmap(shapeView.getBitmap());
                    requestUpdate();
                }
            }
        });

        // Shared by all eight buttons: opens the panel for the clicked button, hides the one shown
        // before and moves the selected highlight.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the button whose panel is open keeps it open; only onBackPressed closes
                // a panel.
                if (view == selectedButton) {
                    return;
                }

                if (selectedButton != null) {
                    selectedButton.setSelected(false);
                    selectedButton = null;
                }

                View nextPanel = null;

                switch (view.getId()) {
                    case R.id.button_color:
                        nextPanel = colorSwatch;
                        break;
                    case R.id.button_opacity:
                        nextPanel = opacitySeekBar;
                        break;
                    case R.id.button_width:
                        nextPanel = widthSeekBar;
                        break;
                    case R.id.button_xofs:
                        nextPanel = xOffsetSeekBar;
                        break;
                    case R.id.button_yofs:
                        nextPanel = yOffsetSeekBar;
                        break;
                    case R.id.button_metric:
                        nextPanel = metricView;
                        break;
                    case R.id.button_border:
                        nextPanel = borderTypeView;
                        break;
                    case R.id.button_line_or_shape:
                        // The line-or-shape button opens whichever list fits the current border
                        // type; for other types nextPanel stays null and no panel is shown.
                        int selected = borderTypeView.getIndex();
                        if (selected == 2) {
                            nextPanel = lineListView;
                        }
                        else if (selected == 3) {
                            nextPanel = shapeView;
                        }
                        break;
                }

                if (activePanel != null) {
                    if (activePanel == nextPanel) {
                        return;
                    }
                    activePanel.setVisibility(View.INVISIBLE);
                }
                activePanel = nextPanel;
                if (activePanel != null) {
                    activePanel.setVisibility(View.VISIBLE);
                }
                selectedButton = view;
                selectedButton.setSelected(true);
            }
        };

        View[] buttonSet = {colorButton, opacityButton, widthButton, xOffsetButton, yOffsetButton, metricButton, borderButton, lineOrShapeButton};
        for (View v : buttonSet) {
            v.setOnClickListener(onClick);
        }
    }

    /**
     * Merges render requests: it always marks an update as pending, then either leaves it to the
     * running task or captures the controls' settings and starts one background task. Example:
     * three quick slider moves during a render set updatePending three times, but the task
     * captures settings once at its next progress step and renders only the latest state.
     */
    private void requestUpdate() {
        updatePending = true;
        Log.d("BorderEnhanceActivity", "update avail");
        if (updateBusy) {
            Log.d("BorderEnhanceActivity", "update busy = true");
            return;
        }
        updateBusy = true;

        // No image yet: drop any stale preview and redraw; busy is cleared so the call made after
        // loading can start a render.
        if (imageBitmap == null) {
            if (previewBitmap != null) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
            decoView.invalidate();
            updateBusy = false;
            return;
        }

        final BorderRenderer.BorderSettings settings = new BorderRenderer.BorderSettings();
        captureSettings(settings);

        // Cleared after capture so that only changes made from here on cause another pass.
        updatePending = false;

        // renders again as long as the settings changed while the last render was running
        new AsyncTask<Void, Void, Boolean>() {
            // keepRunning ends the worker loop. rendering stays true from a finished render until
            // applyProgress on the UI thread has shown it and captured settings again, so the
            // worker never reads settings while they are being rewritten.
            boolean keepRunning = true;
            boolean rendering = false;

            // Worker loop: renders once, publishes, then polls until the UI thread either re-arms
            // it with fresh settings or tells it to stop. The result is true when a decorated
            // bitmap exists.
            protected Boolean decorate(Void... p) {
                while (keepRunning) {
                    if (!rendering) {
                        Log.d("BorderEnhanceActivity", "BorderDecorator.decorate");
                        // onMenuAccept and onDestroy use these bitmaps under the same lock; once
                        // onDestroy has dropped them, nothing is rendered.
                        synchronized (BorderDecoActivity.this) {
                            if (imageBitmap != null)
                                decoratedBitmap = BorderRenderer.renderBorder(imageBitmap, settings, decoratedBitmap);
                        }
                        rendering = true;
                        publishProgress();
                    }
                    // Poll interval while waiting for applyProgress; no new render starts until
                    // that step clears the flag.
                    AppUtils.sleep(50);
                }
                if (decoratedBitmap != null) {
                    return true;
                }
                return false;
            }

            protected void finishUpdate(Boolean aBoolean) {
                updateBusy = false;
                Log.d("BorderEnhanceActivity", "* Update done *");
                // A request made after the last progress step, while the loop was ending, renders now.
                if (updatePending) {
                    requestUpdate();
                }
            }

            // Runs on the UI thread after each render: copies the result into previewBitmap,
            // passing the old preview to BitmapUtils.copyInto, redraws, then decides whether the
            // loop goes on.
            protected void applyProgress(Void... values) {
                Log.d("BorderEnhanceActivity", "onProgressUpdate");
                if (decoratedBitmap != null) {
                    previewBitmap = BitmapUtils.copyInto(decoratedBitmap, previewBitmap);
                    decoView.invalidate();
                }

                // Newer changes arrived during the render: capture them into the same settings
                // object the worker reads and keep looping; otherwise the worker exits after its
                // current sleep.
                if (updatePending) {
                    keepRunning = true;
                    captureSettings(settings);
                    updatePending = false;
                }
                else {
                    keepRunning = false;
                }

                // Cleared last, after the new settings are in place; this is what lets the worker
                // start its next render.
                rendering = false;
            }

            protected void onPostExecute(Boolean aBoolean) {
                finishUpdate(aBoolean);
            }

            protected void onProgressUpdate(Void... values) {
                applyProgress(values);
            }

            protected Boolean doInBackground(Void... p) {
                return decorate(p);
            }
        }.execute();
    }

    /**
     * Signed offset, progress minus 99, or 0 before the seek bar is bound; onMenuAccept uses it to
     * place the image.
     */
    int getXOffset() {
        return xOffsetSeekBar == null ? 0 : xOffsetSeekBar.getProgress() - 99;
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies every control's value into settings; offsets are stored relative to progress 99, so
     * progress 120 is saved as 21. Here it runs on the UI thread, including from applyProgress
     * while the worker waits.
     */
    public void captureSettings(BorderRenderer.BorderSettings settings) {
        settings.color = colorSwatch.getColor();
        settings.alpha = opacitySeekBar.getProgress();
        settings.width = widthSeekBar.getProgress();
        settings.distIndex = metricView.getIndex();
        settings.borderType = borderTypeView.getIndex();
        settings.dashStyle = lineListView.getIndex();
        settings.patternIndex = shapeView.getIndex();
        settings.xOffset = xOffsetSeekBar.getProgress() - 99;
        settings.yOffset = yOffsetSeekBar.getProgress() - 99;
    }

    int getYOffset() {
        return yOffsetSeekBar == null ? 0 : yOffsetSeekBar.getProgress() - 99;
    }

    /**
     * Inverse of captureSettings: offsets get 99 added back, so a saved 21 becomes progress 120.
     * Seek bar changes fire their listeners, so labels follow, and the requestUpdate calls this
     * causes are merged by the busy flag.
     */
    public void applySettings(BorderRenderer.BorderSettings src) {
        colorSwatch.setMatchColor(src.color);
        opacitySeekBar.setProgress(src.alpha);
        widthSeekBar.setProgress(src.width);
        metricView.setIndex(src.distIndex);
        borderTypeView.setIndex(src.borderType);
        lineListView.setIndex(src.dashStyle);
        shapeView.setIndex(src.patternIndex);
        xOffsetSeekBar.setProgress(src.xOffset + 99);
        yOffsetSeekBar.setProgress(src.yOffset + 99);
    }

    /**
     * Treats progress as a percentage of a paint alpha with integer division: 100 gives 255 and 50
     * gives 127; 255 before the seek bar is bound.
     */
    int getOpacityAlpha() {
        return opacitySeekBar == null ? 255 : opacitySeekBar.getProgress() * 255 / 100;
    }

    /**
     * Sets up a fullscreen layout with an ad and binds the controls. On a first start it loads the
     * image named by the intent's data with its "mat" matrix and "cfw" filter extras; without
     * data, a fetched sample file is loaded with an identity matrix and no filter. When the
     * display is wider than tall, it requests portrait and loads nothing here, though the URI,
     * matrix and filter are still stored for onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean portraitOnly = false;
        Point xy = new Point();
        getWindowManager().getDefaultDisplay().getSize(xy);
        if (xy.x > xy.y) {
            portraitOnly = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Logged only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            Analytics.logEvent("BorderDecoStart");
        }

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attr);

        setContentView(R.layout.activity_border_deco_ad);
        AdHelper.loadAd(this, R.id.adView);

        Resources res = getResources();
        exitConfirm.setExitMessage(res.getString(R.string.press_back_button_again_to_exit));

        bindViews();
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                imageUri = uri;
                imageMatrix = ParcelHelper.readMatrixExtra(intent, "mat");
                ParcelHelper.restoreFromExtra(filterSettings, intent, "cfw");
                if (!portraitOnly) {
                    loadFromUri(imageUri, imageMatrix, filterSettings);
                }
            }
            else {
                if (!portraitOnly) {
                    JsonFetcher.fetchFile("http://images.example/l/images/flower.png", new JsonFetcher.FileCallback() {
                        @Override
                        public void onFileReady(final File file) {
                            UiTasks.post(BorderDecoActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    loadFromUri(Uri.fromFile(file), new Matrix(), null);
                                }
                            });
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.border, menu);
        // Menu items are hidden through AppUtils.hideMenuItems unless isTrialVersion reports true.
        if (!AppUtils.isTrialVersion(this)) {
            AppUtils.hideMenuItems(menu);
        }

        return true;
    }

    /**
     * Saves the current settings as a preset in decoSetting.01, apart from the per-image
     * decoDef.01 and without an image signature, so it can be loaded for any image.
     */
    public boolean onMenuSaveSettings(MenuItem item) {
        String settingsPath = ProjectEnv.getProjectDir() + "/decoSetting.01";
        BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
        captureSettings(config);
        ParcelFile.save(config, settingsPath);
        return true;
    }

    /**
     * Applies the preset and re-renders only when restore reports success; otherwise the controls
     * stay as they are.
     */
    public boolean onMenuLoadSettings(MenuItem item) {
        String settingsPath = ProjectEnv.getProjectDir() + "/decoSetting.01";
        BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
        if (ParcelFile.restore(config, settingsPath)) {
            applySettings(config);
            requestUpdate();
        }
        return true;
    }

    public boolean onMenuOpenImage(MenuItem item) {
        showToast("onMenuOpenImage");
        return true;
    }

    // Synchronized with the render loop, which draws into decoratedBitmap.
    public synchronized boolean onMenuAccept(MenuItem item) {
        // With no rendered preview the result is cancelled; either way finish runs, which also
        // saves the settings to decoDef.01.
        if (previewBitmap == null) {
            setResult(RESULT_CANCELED);
        }
        else {
            Intent intent = getIntent();
            intent.putExtra("tag", "decoBitmap");

            // decoratedBitmap becomes the composite target, shaped like the preview and cleared to
            // transparent.
            decoratedBitmap = BitmapUtils.reuseLike(previewBitmap, decoratedBitmap);
            decoratedBitmap.eraseColor(0);

            Canvas canvas = new Canvas(decoratedBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // The border is drawn at the opacity setting, then the image at full alpha on top of
            // it.
            paint.setAlpha(getOpacityAlpha());

            canvas.drawBitmap(previewBitmap, 0, 0, paint);
            // The image sits at 100 minus the offset on each axis: xOffset 5 places it at x 95,
            // and xOffset -3 at x 103.
            int imageX = 100 - getXOffset();
            int imageY = 100 - getYOffset();
            paint.setAlpha(255);
            canvas.drawBitmap(imageBitmap, imageX, imageY, paint);

            // preTranslate applies before the existing transform, so resultMatrix first gains the
            // image's placement and then the top-left corner of the opaque area found by
            // findOpaqueRect.
            resultMatrix.preTranslate(-imageX, -imageY);
            // Detaches the canvas from decoratedBitmap before the bitmap is scanned and trimmed.
            canvas.setBitmap(null);
            Rect area = new Rect();
            Raster.findOpaqueRect(decoratedBitmap, area);
            resultMatrix.preTranslate(area.left, area.top);

            Bitmap trimmed = Raster.trimMask(decoratedBitmap, null);
            int ow = trimmed.getWidth(), oh = trimmed.getHeight();

            //enforce to restricted size
            Bitmap scaledBitmap = Raster.scaleBitmap(trimmed, ResizeRule.maxArea(BitmapUtils.maxPixels));

            int nw = scaledBitmap.getWidth(), nh = scaledBitmap.getHeight();
            if (nw != ow || nh != oh) {
                // Uniform scale recovered from the area ratio: trimming to 2000x1500 and scaling
                // to 1000x750 gives sqrt(750000/3000000) = 0.5.
                float scale = (float) Math.sqrt((float) (nw*nh)/(ow*oh));
                resultMatrix.preScale(scale, scale);
            }

            // The bitmap travels through BitmapCache under the same "decoBitmap" key set as the
            // tag extra; only the matrix goes in the intent, as bytes.
            BitmapCache.put("decoBitmap", scaledBitmap);
            intent.putExtra("mat", ParcelHelper.matrixToBytes(resultMatrix));

            setResult(RESULT_OK, intent);

            Analytics.logEvent("BorderDecoEnd");
        }
        finish();
        return true;
    }

    /**
     * Back first closes an open panel and clears the button highlight; only with no panel open
     * does ExitHandler decide, and when popBackAction returns false the activity cancels and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (activePanel != null) {
            activePanel.setVisibility(View.INVISIBLE);
            activePanel = null;
            if (selectedButton != null) {
                selectedButton.setSelected(false);
                selectedButton = null;
            }
        }
        else if (!exitConfirm.popBackAction(this)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Accept and back-button exits both call finish, so the settings are stored under lastHash in
     * decoDef.01, written as the int and then the settings, the order loadBitmap reads back.
     */
    @Override
    public void finish() {
        //need save settings
        BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
        captureSettings(config);
        String target = ProjectEnv.getProjectDir() + "/decoDef.01";
        ParcelFile file = ParcelFile.open(target, 2);
        if (file != null) {
            Parcel p = file.getParcel();
            p.writeInt(lastHash);
            config.writeToParcel(p, 0);
            file.close();
        }

        super.finish();
    }

    @Override
    protected synchronized void onDestroy() {
        AdHelper.destroyAd(findViewById(R.id.adView));
        super.onDestroy();
        // The bitmaps are owned here and recycled on destroy, together with the renderer's
        // distance map. The lock waits for a render still running in the background.
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        if (imageBitmap != null) {
            imageBitmap.recycle();
        }
        if (decoratedBitmap != null) {
            decoratedBitmap.recycle();
        }
        previewBitmap = null;
        imageBitmap = null;
        decoratedBitmap = null;

        BorderRenderer.releaseDistanceMap();
    }

    @Override
    protected void onPause() {
        AdHelper.pauseAd(findViewById(R.id.adView));
        super.onPause();
    }

    @Override
    protected void onResume() {
        AdHelper.resumeAd(findViewById(R.id.adView));
        super.onResume();
    }

    /**
     * Packs URI, matrix, colour filter and current settings into one Parcel marshalled into a byte
     * array; onRestoreInstanceState reads them in this exact order, so both must change together.
     * BorderDecoLoaded records whether an image had been loaded.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcel par = Parcel.obtain();
        ParcelHelper.writeUri(par, imageUri);
        ParcelHelper.writeMatrix(par, imageMatrix);
        filterSettings.writeToParcel(par, 0);

        BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
        captureSettings(config);
        config.writeToParcel(par, 0);

        byte[] buffer = par.marshall();
        par.recycle();

        outState.putByteArray("BorderEnhanceActivity", buffer);
        outState.putBoolean("BorderDecoLoaded", imageBitmap != null);
    }

    /**
     * Runs after onCreate, so the controls exist when the saved settings are applied. Settings are
     * applied before the image loads, and settingsRestored keeps loadBitmap from replacing them
     * with decoDef.01.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        byte[] buffer = savedInstanceState.getByteArray("BorderEnhanceActivity");
        Parcel p = Parcel.obtain();
        p.unmarshall(buffer, 0, buffer.length);
        p.setDataPosition(0);
        imageUri = ParcelHelper.readUri(p);
        imageMatrix = ParcelHelper.readMatrix(p);

        if (filterSettings == null) {
            filterSettings = new ColorFilterWrapper();
        }
        // A failed filter read is printed and passed to AppUtils.check(false).
        try {
            filterSettings.readFromParcel(p);
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.check(false);
        }

        BorderRenderer.BorderSettings config = new BorderRenderer.BorderSettings();
        config.readFromParcel(p);
        applySettings(config);
        // Only an instance that had loaded its image had applied the saved file's settings.
        settingsRestored = savedInstanceState.getBoolean("BorderDecoLoaded");

        p.recycle();

        // Loads the image again in the background; the settings already on the controls then drive
        // its first render.
        if (imageUri != null) {
            loadFromUri(imageUri, imageMatrix, filterSettings);
        }
    }
}
