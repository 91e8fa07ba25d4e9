/*
 * Adds new objects to the overlay editor. Gallery picks and camera shots are sent to the cutout
 * activity, whose result comes back as a new item, while imports, shapes, background images and
 * clipboard URLs are loaded and added here. Each button starts its activity with its own view id
 * as the request code, and handleActivityResult routes each returning code to the matching loader.
 * Every added bitmap is put in BitmapCache under the same tag that objects.addItem receives next;
 * the item is then placed, selected and recorded in history. The pending camera file path in
 * imagePath is kept across activity recreation by saveState and restoreState, and that file is
 * deleted when the toolbar hides.
 */
package torvinor.cutout.ui.OverlayUI;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.ActivityPlugin;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.ui.DrawableButtons.ColorDrawableButton;
import com.renmelio.ui.HorizontalAdapterView;
import com.renmelio.ui.OnColorChangedListener;
import com.renmelio.ui.PulseAnimator;
import com.renmelio.ui.ToolbarManager;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.Dimens;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.IntentFactory;
import com.renmelio.util.JsonFetcher;
import com.renmelio.util.MemoryLogger;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.RectHelper;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.Trans2D;
import com.renmelio.util.UiTasks;
import com.renmelio.util.ViewSet;

import java.io.File;

import torvinor.cutout.R;
import torvinor.cutout.BitmapCache;
import torvinor.cutout.BitmapRef;
import torvinor.cutout.Overlay;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.CutoutUI.CutoutActivity;
import torvinor.cutout.ui.ImportUI.ImportActivity;
import torvinor.cutout.ui.ShapeListView;

public class AddObjectToolbar extends ActivityPlugin {
       /**
        * Looked up once in setupViews. While it is null, colorButton, swatch and shapeList are
        * also unset, so the panel methods must not run before the toolbar has been shown once.
        */
       View                 toolbar = null;
       ColorDrawableButton  colorButton;
       ColorSwatchView      swatch;
       ShapeListView        shapeList;
       /**
        * Target file of the pending camera capture. It is set in startCapture, read by
        * captureImage after the camera returns, and its file is deleted when the toolbar hides.
        */
       private String       imagePath;
       /**
        * Closes both side panels. It is registered as the activity's deferred task while the
        * toolbar shows, and as the back action while either panel is open, so a back press
        * collapses them.
        */
       Runnable    hidePanelsTask = new Runnable() {
                        public void run() {setBackgroundPanelVisible(false); setShapePanelVisible(false); }
                    };

    public AddObjectToolbar(ToolbarManager manager, int parentId) {
        super(manager, R.id.add_toolbar, parentId);

        final OverlayActivity activity  = (OverlayActivity) getContext();
        // Showing wires the views on first use and registers hidePanelsTask. Hiding removes that
        // registration and deletes any captured photo still left at imagePath.
        setVisibilityListener(new ActivityPlugin.VisibilityListener() {
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    setupViews();
                    Analytics.logEvent("OverlayAdd");
                    activity.addDeferredTask(hidePanelsTask);

                    int wscount = Workspace.countWorkspaces();
                    // The import button is offered only when at least two workspaces exist.
                    activity.findViewById(R.id.import_object).setVisibility(wscount >= 2 ? View.VISIBLE : View.GONE);

                    HelpTipManager.postKeyed(activity, "gallery-flash", 5, new Runnable() {
                        public void run() {PulseAnimator.pulse(activity.findViewById(R.id.gallery));}
                    } , 0);

                    MemoryLogger.logMemoryInfo(activity);
                }
                else {
                    activity.removeDeferredTask(hidePanelsTask);
                    activity.updateAddButton();
                    if (imagePath != null) {
                        File file = new File(imagePath);
                        if (file.exists())
                            file.delete();
                        imagePath = null;
                    }
                }
           }
        });
    }

    /**
     * Squared Euclidean distance over the RGB channels, with alpha ignored; no square root is
     * needed because callers only compare results. For example, pure red against rgb(64,64,255)
     * gives 191² + 64² + 255² = 105602.
     */
    private static int colorDistance(int color1, int color2) {
        int dr = Color.red(color1) - Color.red(color2);
        int dg = Color.green(color1) - Color.green(color2);
        int db = Color.blue(color1) - Color.blue(color2);
        return dr * dr + dg * dg + db * db;
    }

    // picks the palette color farthest from the given color
    private static int farthestColor(int color, int[] palette) {
        // A color of exactly 0 takes the first palette entry without any comparison. Otherwise the
        // strict > keeps the earlier entry on ties: against white, blue, green and red each score
        // 191² + 191² = 72962, so blue wins.
        int farthest = 0;
        if (color == 0)
            farthest = palette[0];
        else {
            int bestDistance = 0;
            for (int paletteColor : palette) {
                int distance = colorDistance(color, paletteColor);
                if (distance > bestDistance) {
                    farthest = paletteColor;
                    bestDistance = distance;
                }
            }
        }
        return farthest;
    }

    private void addShape(int itemIndex) {
        // The path's bounds give the natural width and height, which ResizeRule turns into the
        // size the shape is rendered at.
        Path path = BorderShapes.shapePath(BorderShapes.shapeNames[itemIndex]);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        ResizeRule rule  = new ResizeRule(5, Dimens.getDisplayArea(getContext())/4);
        Point size = rule.computeSize(Math.round(bounds.width()), Math.round(bounds.height()));

        OverlayActivity activity    = (OverlayActivity) getContext();
        final int shadePalette[]    = {Color.rgb(64,64,255), Color.rgb(64, 255, 64), Color.rgb(255, 64,64)};
        // The fill is picked from backgroundColor, which holds the background colour set by the swatch
        // below, so the shape stands out from it.
        int fillColor               = farthestColor(activity.backgroundColor, shadePalette);
        final Bitmap shapeBitmap    = BitmapUtils.renderPathStretched(path, size.x, size.y, fillColor, 0, null);
        // The shape reuses the "background" cache tag that addBackground also uses.
        BitmapCache.put("background", shapeBitmap);

        Overlay    item = activity.objects.addItem(activity, "background");
        // addItem may return null, in which case nothing is placed; the toolbar is hidden either
        // way.
        if (item != null) {
            // The 0.6 fit factor matches the one used when a cutout result is placed.
            activity.overlayView.computeTransform(item.getBitmap().getWidth(), item.getBitmap().getHeight(), 0.6f, item.matrix);
            item.visible = true;
            activity.objects.setSelected(item);
            activity.setZoomMode(false);
            activity.history.pushState(activity.objects, "addshape " + activity.objects.selectedId());
        }
        hideToolbar();
    }

    // fit bkimage, shrink to make room for foreground objects
    private void addBackground(final OverlayActivity activity, Bitmap bmap) {
        // The bounds of the existing objects are taken before the new item is added, so the union
        // covers only the foreground.
        RectF    fgBounds = new RectF();
        activity.objects.unionAllBounds(fgBounds);

        BitmapCache.put("background", bmap);
        Overlay    item = activity.objects.addItem(activity, "background");
        if (item != null) {
            // With no foreground, the image is simply fitted to the view at 0.95. Otherwise a fit
            // between the foreground union and the bitmap's rect is computed at 0.9, then inverted
            // in place, which reverses the direction of that mapping.
            if (fgBounds.isEmpty())
                activity.overlayView.computeTransform(item.getBitmap().getWidth(), item.getBitmap().getHeight(), 0.95f, item.matrix);
            else {
                RectF bgBounds = RectHelper.getBitmapRectF(item.getBitmap());
                Trans2D.setRectFitWithScale(fgBounds, bgBounds, 0.9f, item.matrix);
                item.matrix.invert(item.matrix);
            }

            activity.objects.setSelected(item);
            // The new item is selected before sendToBack so that it becomes the one moved below
            // the others.
            activity.objects.sendToBack();
            activity.history.pushState(activity.objects, "add background " + activity.objects.selectedId());
            activity.setZoomMode(false);
            // Once other objects exist, the view is refitted so the whole scene is in sight.
            if (activity.objects.itemCount() > 1)
                activity.overlayView.fitAll();
        }
    }

    // load an image picked from the gallery as background
    private void loadBackgroundImage(final OverlayActivity activity, final Uri imageUri) {
        // Decoding runs off the UI thread, while onPostExecute runs back on it, which is where the
        // dialog is dismissed and the item added. A null bitmap shows a toast and adds nothing.
        activity.progressDialog.show();
        new AsyncTask<Uri, Void, Bitmap>() {
            protected Bitmap doInBackground(Uri... uris) {
                  Uri uri = uris[0];
                  return BitmapUtils.loadUri(activity, uri);
            }
            protected void onPostExecute(Bitmap bmap) {
                activity.progressDialog.dismiss();
                if (bmap != null)
                    addBackground(activity, bmap);
                else
                    activity.showToast("failed to load image.");
            }
        }.execute(imageUri);
    }

    /**
     * Loads the file whose path the import screen returned, in the background. It then applies the
     * transform and color filter that screen also returned, before refitting.
     */
    private void importObject(final OverlayActivity activity, final String path, final Matrix trans, final ColorFilterWrapper colorAdjustment) {
        activity.progressDialog.show();
        new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap doInBackground(Void... voids) {
                return Raster.loadBitmap(path);
            }

            protected void onPostExecute(Bitmap bmap) {
                activity.progressDialog.dismiss();
                if (bmap == null) {
                    activity.showToast("failed to load image");
                    return;
                }

                BitmapCache.put("add_object", bmap);
                Overlay item = activity.objects.addItem(activity, "add_object");
                if (item != null) {
                    activity.setZoomMode(false);
                    // A returned matrix replaces the item's own matrix. Either way, item.matrix is
                    // the starting point that computeFitMatrix refits at 0.4 around the filled
                    // bounds.
                    if (trans != null)
                        item.matrix = trans;
                    if (colorAdjustment != null)
                        item.params = colorAdjustment;

                    RectF bounds = new RectF();
                    item.fillBounds(bounds);
                    item.matrix = activity.overlayView.computeFitMatrix(item.matrix, bounds, 0.4f);

                    activity.objects.setSelected(item);
                    activity.history.pushState(activity.objects, "importui");
                }
            }
        }.execute();
    }

    /**
     * Runs after the camera returns. With no pending imagePath nothing happens; when no file was
     * written there, a toast is shown instead.
     */
    private void captureImage(OverlayActivity activity) {
           if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                startCutout(activity, Uri.fromFile(file));
            } else {
                activity.showToast("capturing image is failed.");
            }
        }
    }

    private void startCutout(OverlayActivity activity, Uri imageUri) {
        BitmapRef.trimLive(activity.objects.itemCount());
        Intent intent = new Intent(activity, CutoutActivity.class);
        intent.setData(imageUri);
        intent.putExtra("premultiplied", false);
        // The request code R.id.action_cutout_done routes the result to the cutout branch of
        // handleActivityResult, which adds the item by the tag it returns.
        activity.startActivityForResult(intent, R.id.action_cutout_done);
    }

    private void startCapture(final OverlayActivity activity) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can take a picture, nothing happens and no message is shown.
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // The path is stored before launching so saveState can keep it if the activity is
            // recreated while the camera is open.
            imagePath = ProjectEnv.getAlbumDir() + "/" + System.currentTimeMillis() + ".jpg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(activity, "torvinor.cutout", new File(imagePath));
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + imagePath));
            }
            activity.startActivityForResult(captureIntent, R.id.capture);
        }
    }

    private void setupViews() {
        // Runs only on the first show; later shows reuse the listeners already attached.
        if (toolbar == null) {
            final OverlayActivity activity = (OverlayActivity) getContext();
            toolbar = activity.findViewById(R.id.add_toolbar);

            colorButton = (ColorDrawableButton) toolbar.findViewById(R.id.bkcolor);

            swatch = (ColorSwatchView) activity.findViewById(R.id.color_swatch_background);
            swatch.setMatchColor(activity.backgroundColor);
            swatch.setOnColorChangedListener(new OnColorChangedListener() {
                public void onColorChanged(int rgba) {
                    colorButton.setColorDrawable(rgba);
                    // The button always shows the picked color, but the canvas is redrawn only
                    // when the background color actually changes.
                    if (activity.backgroundColor != rgba) {
                        activity.backgroundColor = rgba;
                        activity.overlayView.invalidate();
                    }
                }
            });

            shapeList = (ShapeListView) activity.findViewById(R.id.shape_list_view_2);
            shapeList.loadShapes(BorderShapes.shapeNames);
            shapeList.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener() {
                public void onIndexChanged(int position) {
                    // Index changes while the list is hidden are ignored. A pick closes the panel
                    // before the shape is added.
                    if (shapeList.getVisibility() == View.VISIBLE) {
                        setShapePanelVisible(false);
                        addShape(position);
                    }
                }
            });

            ViewSet toolbarSet  = new ViewSet((ViewGroup) activity.findViewById(R.id.add_toolbar));
            toolbarSet.setExternalListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int         viewId = v.getId();
                    // A click on any button other than the one owning a panel closes that panel,
                    // while the owning buttons toggle their own panel below, so at most one panel
                    // is open after any click.
                    if (viewId != R.id.bkcolor)
                        setBackgroundPanelVisible(false);
                    if (viewId != R.id.shape)
                        setShapePanelVisible(false);

                    switch (viewId) {
                    // Request codes are the view ids, matched again in handleActivityResult. The
                    // gallery uses R.id.add_object, so its pick goes on to the cutout activity.
                    case R.id.gallery:
                        activity.startActivityForResult(IntentFactory.galleryIntent(), R.id.add_object);
                        break;
                    case R.id.import_object:
                        activity.startActivityForResult(new Intent(activity, ImportActivity.class), R.id.import_object);
                        break;
                    case R.id.capture:
                        startCapture(activity);
                        break;
                    case R.id.shape:
                        setShapePanelVisible(shapeList.getVisibility() != View.VISIBLE);
                        break;
                    case R.id.bkcolor:
                        setBackgroundPanelVisible(swatch.getVisibility() != View.VISIBLE);
                        break;
                    case R.id.bkimage:
                        activity.startActivityForResult(IntentFactory.galleryIntent(), R.id.bkimage);
                        break;
                    case R.id.paste:
                        pasteFromClipboard(activity);
                        break;
                    }
                }
            });
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes a presence flag and then the path; restoreState must read the same fields in the
        // same order.
        Parcel p = Parcel.obtain();
        if (imagePath != null) {
            p.writeInt(1);
            p.writeString(imagePath);
        } else
            p.writeInt(0);
        bundle.putByteArray("AddObjectToolbar", p.marshall());
        p.recycle();
    }

    public void pasteFromClipboard(final OverlayActivity activity) {
        // get primary clip
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read. Its text is kept only if it starts with
        // "http", which also admits https.
        ClipData clipData    = clipboardManager.getPrimaryClip();
        String url = null;
        if (clipData != null) {
            ClipData.Item clipItem = clipData.getItemAt(0);
            android.util.Log.d("AddObjectToolbar", clipItem.toString());

            url = AppUtils.toStringOrNull(clipItem.getText());

            if (url != null) {
                android.util.Log.d("AddObjectToolbar", "ClipItem (text) = " + url);
                if (!url.startsWith("http"))
                    url = null;
            }
        }

        // Without an http URL in the clipboard, a toast is shown and nothing is fetched.
        if (url != null) {
            activity.progressDialog.show();
            // The progress dialog stays up until the fetch calls back; a null file just dismisses
            // it with no message.
            JsonFetcher.fetchFile(url, new JsonFetcher.FileCallback() {
                public void onFileReady(final File file) {
                    // The fetch callback is routed through UiTasks.post before it starts an
                    // activity or touches the dialog.
                    UiTasks.post(activity, new Runnable() {
                        public void run() {
                            if (file != null)
                                startCutout(activity, Uri.fromFile(file));
                            activity.progressDialog.dismiss();
                        }
                    });
                }
            });
        } else
            activity.showToast("URL is not a valid web image.");
    }

           /**
            * Acts only when the requested state differs from the current one, so each open pushes
            * hidePanelsTask once and each close removes it once.
            */
           public void setBackgroundPanelVisible(boolean visible) {
        if (visible != (swatch.getVisibility() == View.VISIBLE)) {
            swatch.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible)
                getHost().pushBackAction(hidePanelsTask);
            else
                getHost().removeBackAction(hidePanelsTask);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, final int resultCode, Intent data) {
        // Returns true for the five request codes this toolbar starts, and false for any other
        // code.
        switch (requestCode) {
        case R.id.add_object:
        case R.id.capture:
        case R.id.bkimage:
        case R.id.action_cutout_done:
        case R.id.import_object:
            final OverlayActivity activity = (OverlayActivity) getContext();
            // RESULT_FIRST_USER is taken here as a failed image load.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                activity.showToast("failed to open image");
            } else if (resultCode == Activity.RESULT_OK) {
                // A gallery pick goes to the cutout activity first; its item arrives later under
                // action_cutout_done.
                if (requestCode == R.id.add_object) {
                    startCutout(activity, data.getData());
                } else if (requestCode == R.id.import_object) {
                    // An import without a path extra is ignored. The matrix and color filter
                    // extras are optional and are decoded from bytes.
                    String  path = data.getStringExtra("path");
                    if (path != null) {
                        byte[] mat   = data.getByteArrayExtra("mat");
                        Matrix trans = null;
                        if (mat != null)
                            trans = ParcelHelper.matrixFromBytes(mat);

                        byte[] cf = data.getByteArrayExtra("cfw");
                        ColorFilterWrapper cfw = null;
                        if (cf != null) {
                            cfw = new ColorFilterWrapper();
                            ParcelHelper.restoreFrom(cfw, cf);
                        }
                        importObject(activity, path, trans, cfw);
                    }
                } else if (requestCode == R.id.capture)
                    captureImage(activity);
                else if (requestCode == R.id.bkimage) {
                    // The background image is loaded 200 ms later rather than inside this
                    // callback.
                    final Uri uri = data.getData();
                    UiTasks.postDelayed(activity, new Runnable() {
                        public void run() {
                            loadBackgroundImage(activity, uri);
                        }
                    }, 200);
                } else if (requestCode == R.id.action_cutout_done) {
                    // The cutout result is added by the tag it returned but kept invisible. 200 ms
                    // later it is fitted at 0.6, shown, selected and recorded in history.
                    final Overlay addedItem = activity.objects.addItem(activity, data.getStringExtra("tag"));

                    if (addedItem != null) {
                        addedItem.visible = false;
                        UiTasks.postDelayed(activity, new Runnable() {
                            public void run() {
                                activity.overlayView.computeTransform(addedItem.getBitmap().getWidth(), addedItem.getBitmap().getHeight(), 0.6f, addedItem.matrix);
                                addedItem.visible = true;
                                activity.objects.setSelected(addedItem);
                                activity.setZoomMode(false);
                                activity.history.pushState(activity.objects, "cutoutdone " + activity.objects.selectedId());
                            }
                        }, 200);
                    }
                }
                // Only these three codes hide the toolbar here. Gallery and capture results lead
                // on to the cutout activity, so the toolbar stays shown until that returns.
                // Because hiding deletes the file at imagePath, the captured photo stays on disk
                // while the cutout activity uses it.
                if (requestCode == R.id.action_cutout_done || requestCode == R.id.bkimage || requestCode == R.id.import_object)
                    hideToolbar();
            } else {
                // A cancel, or any code other than OK or RESULT_FIRST_USER, closes the toolbar.
                hideToolbar();
            }
            return true;
        }
    	return false;
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Reads back the flag-then-path layout written by saveState; a zero flag leaves imagePath
        // as it was.
        Parcel p = Parcel.obtain();
        byte[] data = bundle.getByteArray("AddObjectToolbar");
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);
        if (p.readInt() != 0)
            imagePath = p.readString();
        p.recycle();
    }

    /**
     * Same pairing rule as setBackgroundPanelVisible, applied to the shape list.
     */
    public void setShapePanelVisible(boolean visible) {
        if (visible != (shapeList.getVisibility() == View.VISIBLE)) {
            shapeList.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible)
                getHost().pushBackAction(hidePanelsTask);
            else
                getHost().removeBackAction(hidePanelsTask);
        }
    }

}
