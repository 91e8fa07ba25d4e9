/*
 * Runs an image cutout editor. An input image is decoded into sourceImage and paired with
 * maskBitmap, the editable mask whose changes go into undoRedoStack; the image is shared, picked,
 * or fetched as a sample when no URI is given. setMode, driven by the mode buttons, decides what
 * onTrackingDone does when the CutoutView reports a finished gesture: record a drawn stroke, run a
 * color deselect or detail brush on selectionMask, or run a border cut along selectionHistory.
 * Heavy steps run in AsyncTasks behind progressDialog, and their results replace maskBitmap
 * through applyMaskChange. Temp files carry the image and masks across instance-state save and
 * restore, and finish deletes them.
 */
package torvinor.cutout.ui.CutoutUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcel;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ads.AdHelper;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.CascadedToolbarManager;
import com.renmelio.ui.CenterToast;
import com.renmelio.ui.DrawableButtons.BitmapStateDrawableButton;
import com.renmelio.ui.ImageButtonEx;
import com.renmelio.ui.SeekBar;
import com.renmelio.ui.SpinnerDialog;
import com.renmelio.util.UiTasks;
import com.renmelio.util.AsyncConsumer;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapState;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.CommonUtils;
import com.renmelio.util.Dimens;
import com.renmelio.util.ExitHandler;
import com.renmelio.util.FileOps;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.JsonFetcher;
import com.renmelio.util.MediaScanHelper;
import com.renmelio.util.MemoryLogger;
import com.renmelio.util.RectHelper;
import com.renmelio.util.SharedBitmap;

import java.io.File;

import torvinor.cutout.BitmapCache;
import torvinor.cutout.CutoutApi;
import torvinor.cutout.R;
import torvinor.cutout.Contour;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.ui.SeekBarDialog;
import torvinor.cutout.ui.WebHelpActivity;

/**
 * Implements TrackingDoneListener so the CutoutView wired in setupViews calls onTrackingDone after
 * each completed gesture; what happens next depends on currentMode.
 */
public class CutoutActivity extends Activity implements CutoutView.TrackingDoneListener {
	// modes that start the ripple effect: auto background, auto foreground, draw background, draw foreground, detail brush
	static private int[] rippleModes = new int[] {
		4,
		3,
		6,
		5,
		8
	};

	/**
	 * Read only by runDetailBrush, which switches it off unless a debugger is attached; while on,
	 * each detail-brush run dumps its inputs to numbered files.
	 */
	static private boolean debugSave = false;
	
	/**
	 * Null-tolerant, so fields that may not hold a bitmap yet, such as originalMask or
	 * selectionPreview, can be released without a check at each call site.
	 */
	static public void recycleBitmap(Bitmap b) {
		if (b != null)
			b.recycle();
	}

	// mode numbers, in the order of modeButtonIds
	static private final int[] modeIds = new int[] {
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8
	};
	
	/**
	 * Index i here pairs with modeIds[i]. onButtonMode maps a clicked view id to a mode through
	 * this pairing, and setMode uses it to activate the matching button, so both arrays must keep
	 * the same length and order.
	 */
	static private final int[] modeButtonIds = new int[] {
			R.id.auto_cut,
			R.id.manual_cut,
			R.id.auto_foreground,
			R.id.auto_background,
			R.id.draw_foreground,
			R.id.draw_background,
			R.id.shape_cut,
			R.id.detail_brush
	};
	
	private static final String TAG = "CutoutActivity";
	/**
	 * Temp file for originalMask: written in setSourceBitmap, read back in onRestoreInstanceState
	 * when the saved flag says one existed, and deleted in finish.
	 */
	private String originalMaskPath;

	/**
	 * Stack of back actions shared with the toolbar manager: setZoom pushes a zoom-off action, and
	 * onBackPressed pops one before it falls back to the double-press exit.
	 */
	private ExitHandler backHandler = new ExitHandler();

	// must be called from UI thread.
	private void loadImage(Uri uri) {
		// With no input URI, a fixed remote sample image is fetched instead. The file callback is
		// posted to the UI thread before the bitmap is set; a failed fetch sets none.
		if (uri == null) {
			String fileUrl = "http://media.example/l/images/flower.png";
			JsonFetcher.fetchFile(fileUrl, new JsonFetcher.FileCallback() {
				@Override
				public void onFileReady(final File file) {
					UiTasks.post(CutoutActivity.this, new Runnable() {
						@Override
						public void run() {
							// The decode runs inside the posted runnable, so it happens on the UI
							// thread; a null file turns into a null bitmap, which setSourceBitmap
							// ignores.
							Bitmap image = file == null ? null : Raster.loadBitmap(file.getPath());
							setSourceBitmap(image);
						}
					});
				}
			});
		} else {
			// Shown before the task starts and dismissed in onImageDecoded; runCutout,
			// runColorDeselect and runDetailBrush check isShowing, so no edit starts while the
			// image is still loading.
			progressDialog.show();
			new AsyncTask<Uri, Void, Bitmap>() {
				@Override protected Bitmap doInBackground(Uri... params) { return decodeImage(params); }
				@Override protected void onPostExecute(Bitmap result) { onImageDecoded(result); }
				
				protected Bitmap decodeImage(Uri... params) {
					Uri uri = params[0];
					// The sampling limit is half again above BitmapUtils.maxPixels; if maxPixels
					// were 1,000,000 this would allow 1,500,000. The picker path in
					// onActivityResult uses maxPixels itself.
					return BitmapUtils.loadUriSampled(CutoutActivity.this, uri, BitmapUtils.maxPixels * 3 / 2);
				}

				protected void onImageDecoded(Bitmap bitmap) {
					progressDialog.dismiss();
					if (bitmap != null) {   // in case of failure, close the activity
						setSourceBitmap(bitmap);
					} else {
						showToast("image not loaded");
						// RESULT_CANCELED with no data tells the caller nothing was loaded; finish
						// then deletes the temp files made in onCreate.
						setResult(Activity.RESULT_CANCELED, null);
						CutoutActivity.this.finish();
					}
				}
			}.execute(uri);
		}
	}

	private void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	// must be called from UI thread.
	private void setSourceBitmap(Bitmap bitmap) {
		// A null bitmap leaves the current image, masks and history untouched.
		if (bitmap != null) {
			// The old image, masks, selection and path are dropped before the new bitmap is
			// checked, so on the failure branch the activity finishes with nothing loaded.
			clearBitmaps();
			if (bitmap == null || bitmap.isRecycled() || !Raster.bitmapInfo(bitmap)) {
				// something wrong.
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
				// RESULT_FIRST_USER marks a bitmap that was recycled or that Raster.bitmapInfo
				// rejected, as distinct from the RESULT_CANCELED that a failed decode returns.
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				if (sourceImage != null)
					sourceImage.release();
				sourceImage = new SharedBitmap(bitmap);
				// Queued for saving to imagePath so onRestoreInstanceState can reload the source
				// from that file instead of decoding the input URI again.
				Raster.enqueueSave(sourceImage, imagePath);

				// The starting mask is derived from the source; resetMask calls applyColorLayer
				// the same way to return to this state.
				maskBitmap = Raster.applyColorLayer(bitmap, 3, null);
				// A count the view has not seen, so it rebuilds what it cached of the last image.
				editCount++;
				originalMask = null;
				// Only an input that already has transparency keeps a copy of this starting mask.
				// applyMaskChange ANDs each mask passed to it with that copy, so pixels that were
				// transparent in the input stay out of the cutout.
				if (Raster.hasAnyTransparentPixel(maskBitmap)) {
					originalMask = BitmapUtils.copyInto(maskBitmap, null);
					Raster.saveAsync(originalMask, originalMaskPath);
				}

				// The fresh mask becomes the undo base, with a history limit of 16.
				undoRedoStack.setBaseBitmap(maskBitmap);
				undoRedoStack.setHistoryLimit(16);
				
				CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
				cutoutView.recycleBitmaps();  // its buffers have the last image's size
				cutoutView.updateViewport();
			}
		}
	}
	
	/**
	 * Runs after a snapshot or mask save. The scan result is posted to the UI thread; a non-null
	 * content uri means the file was indexed, and the view_saved button is started so onViewSaved
	 * can open it.
	 */
	private void scanSavedImage(String filePath) {
		MediaScanHelper.scanFile(this, filePath, new MediaScannerConnection.OnScanCompletedListener() {
			@Override public void onScanCompleted(final String path, final Uri uri) { 
				UiTasks.post(CutoutActivity.this, new Runnable() { @Override public void run() {
					if (uri != null) {
						ImageButtonEx btn = (ImageButtonEx)findViewById(R.id.view_saved);
						btn.start();
					} else {
						showToast("Failed to save image");
					}
				}});
			}					
		});
	}

	/**
	 * Reference-counted holder of the decoded image; clearBitmaps expects its release to bring the
	 * count to zero.
	 */
	SharedBitmap sourceImage = null;
	/**
	 * Has the source's size and is replaced whole by task results; the old bitmap is recycled
	 * before the new one is assigned.
	 */
	Bitmap maskBitmap = null;
	/**
	 * Starts at -1 so the first setSourceBitmap makes it 0; onCutoutDone reads the value 1 as the
	 * first mask change after a load.
	 */
	int editCount = -1;
	Bitmap originalMask = null;
	/**
	 * Holds the base mask and the recorded changes. Its bitmap field, the last recorded state, is
	 * what blur cancel and onInvertLast copy from.
	 */
	BitmapState undoRedoStack = new BitmapState();
	/**
	 * Path points that runCutout hands to the border cut; cleared after a cut, on a mode change,
	 * and before whole-mask edits.
	 */
	Contour selectionHistory = new Contour();
	/**
	 * Built once and reused, so each back press gives the exit handler the same action.
	 */
	private Runnable backPressedRunnable;
	
	/**
	 * Stores the flag, then shows an 80 dp checkerboard thumbnail only if hasValidSelection also
	 * finds a selection mask with the source's size. The previous preview bitmap is passed to
	 * composeCheckerboard.
	 */
	private void updateSelectionPreview(boolean hasSelectionData) {
		hasSelection = hasSelectionData;
		final ImageView selectionView = (ImageView)findViewById(R.id.selection_mask_view);
		if (hasValidSelection()) {
			CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
			int size = Dimens.dpToPx(this, 80);
			selectionPreview = cutoutView.composeCheckerboard(size, size, selectionPreview);
			selectionView.setImageBitmap(selectionPreview);
			selectionView.setVisibility(View.VISIBLE);
		} else {
			selectionView.setVisibility(View.GONE);
		}
	}

	private void runCutout(boolean softEdge) {
		// Does nothing while a task runs, with no image loaded, or with no path points.
		if (!progressDialog.isShowing() && sourceImage != null && selectionHistory.size() != 0) {
			progressDialog.show();
			new AsyncTask<Void, Void, Bitmap>() {
				@Override protected Bitmap doInBackground(Void... params) { return runCutout(params); }
				@Override protected void onPostExecute(Bitmap result) { onCutoutDone(result); }
				
				protected Bitmap runCutout(Void... params) {
					final long start = System.currentTimeMillis();
					// Runs off the UI thread on the current source, mask and path; onTrackingDone
					// passes softEdge as true only for auto cut.
					Bitmap result = CutoutApi.borderCut(sourceImage.getBitmap(), maskBitmap, selectionHistory.points, softEdge);
					// A null result skips the speckle pass; onCutoutDone reports it as a path that
					// is too short.
					if (result != null)
						Raster.removeSpeckles(result, 4);
					Log.d(TAG, "Time elpased : " + (System.currentTimeMillis() - start));
					return result;
				}
				
				protected void onCutoutDone(Bitmap result) {
					progressDialog.dismiss();
					if (result != null) {
						recycleBitmap(maskBitmap);
						maskBitmap = result;
						applyMaskChange();
						// The value is 1 only for the first mask change after a load, before any
						// mode switch: the load raises -1 to 0 and applyMaskChange raises it to 1.
						// That case gets the invert tip, and later cuts get the invert-last tip.
						if (editCount == 1) {
							HelpTipManager.postKeyed(CutoutActivity.this, "invert", 4, new Runnable() {
								@Override
								public void run() {
									BubbleToast.makeBubble(CutoutActivity.this, R.string.invert, Toast.LENGTH_LONG)
										.showDelayed(BubbleToast.CENTER, R.id.invert);
								} }, 0);
						} else {
							HelpTipManager.postKeyed(CutoutActivity.this, "invert_last", 4, new Runnable() {
								@Override
								public void run() {
									BubbleToast.makeBubble(CutoutActivity.this, R.string.invert_last, Toast.LENGTH_LONG)
										.showDelayed(BubbleToast.CENTER, R.id.invert_last);
								} }, 0);
						}
					} else {
						CenterToast.makeCenterToast(CutoutActivity.this, R.string.path_too_short, Toast.LENGTH_SHORT).showUnlessRepeated();
					}
					// A failed cut on an open path keeps its points; a successful cut or a closed
					// path clears them.
					if (result != null || selectionHistory.isClosed()) {
						selectionHistory.clear();
					}
					invalidateCutoutView();
				}
			}.execute();   // start
		}
	}

	/**
	 * Null until setupViews runs, which onCreate skips in the full-screen case. Its isShowing
	 * state is the busy flag that the editing tasks check.
	 */
	private SpinnerDialog progressDialog = null;
	// For color brushes, we need all of : 1. backGroundWandArea, 2. backgroundThreshold, 3. and selectionMask.
	// when we switch modes, we need to save current backGroundWandArea & backgroundThreshold for last mode.
	// when we restore a mode, we need to remember last saved backGroundWandArea and backgroundThreshold for that mode.
	float backgroundThreshold = 0.5f;
	boolean backgroundWandArea = true;
	float foregroundThreshold = 0.5f;
	/**
	 * Per-mode copies of the wand toolbar: setMode saves the toolbar into the pair of the mode
	 * being left (4 background, 3 foreground) and loads the pair of the mode being entered.
	 */
	boolean foregroundWandArea = true;
	/**
	 * Copied from the view after an auto or detail-brush gesture; hasValidSelection and the tasks
	 * accept it only at the source's size.
	 */
	Bitmap selectionMask = null;
	boolean hasSelection = false;
	TrackingView trackingView;
	
	/**
	 * The size comparison rejects a selection mask left over from an earlier, differently sized
	 * image.
	 */
	private boolean hasValidSelection() {
		if (hasSelection && sourceImage != null && selectionMask != null) {
			Bitmap bitmap = sourceImage.getBitmap();
			AppUtils.check(bitmap != null);
			if (bitmap.getWidth() == selectionMask.getWidth() && bitmap.getHeight() == selectionMask.getHeight())
				return true;
		}
		return false;
	}

	/**
	 * Creates progressDialog and the toolbars, and hooks the view and slider listeners; the tasks
	 * and slider handlers rely on these being set.
	 */
	private void setupViews() {
		toolbarManager = new CascadedToolbarManager(this, backHandler);
		modeToolbar = new ShapeCutToolbar(toolbarManager, R.id.cutout_mode_toolbar);
		
		progressDialog = new SpinnerDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		backHandler.setExitMessage(getResources().getString(R.string.press_back_button_again_to_cancel));
		trackingView = (TrackingView)findViewById(R.id.tracking_view);
		
		CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
		cutoutView.setTrackingDoneListener(this);

		View btn = findViewById(R.id.auto_cut);
		// The start mode is auto cut (currentMode = 1), so its button begins activated.
		btn.setActivated(true);

		SeekBar seekBar = (SeekBar)findViewById(R.id.wand_threshold);
		seekBar.setHintAdapter(new SeekBar.HintAdapter() {
			String prefix = CutoutActivity.this.getResources().getString(R.string.threshold) + " ";
			@Override public String formatHint(int progress) { return prefix + progress; }			
		});
		seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			int startProgress = 0;
			@Override public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {}
			// The value at touch start is remembered so that a drag made while a task is busy can
			// be rolled back.
			@Override public void onStartTrackingTouch(android.widget.SeekBar seekBar) { startProgress = seekBar.getProgress(); }
			@Override public void onStopTrackingTouch(android.widget.SeekBar seekBar) { 
				if (progressDialog.isShowing()) {
					Toast.makeText(CutoutActivity.this, "busy for color selection", Toast.LENGTH_SHORT).show();
					seekBar.setProgress(startProgress);
				} else if (CutoutActivity.this.hasValidSelection() && undoRedoStack.canUndo()) {
					undoRedoStack.undo(maskBitmap);
					runColorDeselect();
				}
			}
		});
		
		ImageButtonEx viewSaved = (ImageButtonEx)findViewById(R.id.view_saved);
		viewSaved.setOnTriggerListener(new ImageButtonEx.OnTriggerListener() {
			@Override public void onTrigger() { 
				BubbleToast.showBubble(CutoutActivity.this, 5, R.string.save_done, BubbleToast.TOP_LEFT, R.id.view_saved);
			}
		});
	}

	/**
	 * Adds or removes mask area by color within selectionMask as a background task. A size
	 * mismatch does nothing, and a selection with no opaque pixel only hides the preview.
	 */
	private void runColorDeselect() {
		if (!progressDialog.isShowing() && sourceImage != null && selectionMask != null) {
			final Bitmap bitmap = sourceImage.getBitmap();
			if (bitmap.getWidth() != selectionMask.getWidth() || bitmap.getHeight() != selectionMask.getHeight())
				return;
			if (!Raster.hasOpaquePixel(selectionMask)) {  // no selection
				updateSelectionPreview(false);
				return;
			}
			
			progressDialog.show();
			new AsyncTask<Void, Void, Bitmap>() {
				@Override protected Bitmap doInBackground(Void... params) {
					return runDeselect(params);
				}
				@Override protected void onPostExecute(Bitmap result) { onDeselectDone(result); }
				
				// Both flags are fixed when the task is built, on the UI thread: value 2 when the
				// wand subtracts, value 1 for any mode but auto background. Auto foreground with
				// add gives 0 | 1 = 1; auto background with subtract gives 2 | 0 = 2.
				int deselectFlags = (isWandAreaAdd() ? 0 : 2);
				{
					deselectFlags |= (currentMode != 4 ? 1 : 0);  // 4: auto background
				}
				// Read when the task is built, so slider moves during the run do not affect it.
				float wandThreshold = getWandThreshold();
				
				protected Bitmap runDeselect(Void... params) {
					return CutoutApi.deselectByColorSelection(sourceImage.getBitmap(), maskBitmap, wandThreshold, selectionMask, deselectFlags, null);
				}
				
				protected void onDeselectDone(Bitmap result) {
					progressDialog.dismiss();
					if (result != null) {
						recycleBitmap(maskBitmap);
						maskBitmap = result;
						applyMaskChange();
					}
					// Raised even on a null result, when the mask itself is unchanged.
					editCount++;
					invalidateCutoutView();
				}
			}.execute();   // start
		}
	}
	
	private void runDetailBrush() {
		if (!progressDialog.isShowing() && sourceImage != null && selectionMask != null) {
			// Debug dumps stay on only while a debugger is attached.
			if (debugSave && !Debug.isDebuggerConnected())
				debugSave = false;
			final Bitmap bitmap = sourceImage.getBitmap();
			if (bitmap.getWidth() != selectionMask.getWidth() || bitmap.getHeight() != selectionMask.getHeight())
				return;
			if (!Raster.hasOpaquePixel(selectionMask)) {  // no selection
				return;
			}
			
			progressDialog.show();
			new AsyncTask<Void, Void, Bitmap>() {
				@Override protected Bitmap doInBackground(Void... params) { return runDetailBrush(params); }
				@Override protected void onPostExecute(Bitmap result) { onDetailBrushDone(result); }
				
				protected Bitmap runDetailBrush(Void... params) {
					// The first dump makes a time-stamped folder and saves the source once. Each
					// run then writes the mask and the selection with a three-digit frame index,
					// for example mask-000.png and then mask-001.png.
					if (debugSave) {
						if (debugDir == null) {
							debugDir = "/sdcard/temp/" + String.valueOf(System.currentTimeMillis());
							FileOps.mkdirs(debugDir);
							Raster.saveBitmap(sourceImage.getBitmap(), debugDir + "/image.jpg");
							debugFrame = 0;
						}
						Raster.saveBitmap(maskBitmap, String.format("%s/mask-%03d.png", debugDir, debugFrame));
						Raster.saveBitmap(selectionMask, String.format("%s/selMask-%03d.png", debugDir, debugFrame));
						debugFrame++;
					}
					return CutoutApi.detailBrush(sourceImage.getBitmap(), maskBitmap, selectionMask, null);
				}
				
				protected void onDetailBrushDone(Bitmap result) {
					progressDialog.dismiss();
					if (result != null) {
						recycleBitmap(maskBitmap);
						maskBitmap = result;
						applyMaskChange();
					}
					editCount++;
					invalidateCutoutView();
				}
			}.execute();   // start
		}
	}

	/**
	 * Created by the first debug dump and kept for the life of the activity, so frames from later
	 * runs accumulate in one folder.
	 */
	private String debugDir = null;
	private int debugFrame = 0;

	CascadedToolbarManager toolbarManager;
	ShapeCutToolbar modeToolbar;
	/**
	 * Both start at auto cut; lastMode holds the mode before the latest switch, for
	 * revertToPreviousMode.
	 */
	int lastMode = 1, currentMode = 1;
	protected void invalidateCutoutView() {
		View v = findViewById(R.id.cutout_view);
		if (v != null)
			v.invalidate();
	}
	
	public void setMode(int mode) {
		// Picking the current mode again is a no-op, so the selection and path survive.
		if (mode == currentMode)
			return;
		updateSelectionPreview(false);
		
		if (selectionHistory.size() > 0) {
			selectionHistory.clear();
		}
		// remember threshold & wandArea for mode only.
		if (currentMode == 4) {  // auto background
			// The toolbar still shows the old mode's values here, so they must be saved before
			// currentMode changes and the new mode's values are loaded.
			backgroundWandArea = isWandAreaAdd();
			backgroundThreshold = getWandThreshold();
		} else if (currentMode == 3) {  // auto foreground
			foregroundWandArea = isWandAreaAdd();
			foregroundThreshold = getWandThreshold();
		}
		
		lastMode = currentMode;
		currentMode = mode;
		editCount++;
		if (currentMode == 4) {
			updateWandToolbar(backgroundWandArea, backgroundThreshold);
		} else if (currentMode == 3) {
			updateWandToolbar(foregroundWandArea, foregroundThreshold);
		} else {
			hideWandToolbar();
		}
		
		// update mode buttons only
		for (int i = 0; i < modeButtonIds.length; i++) {
			View v = findViewById(modeButtonIds[i]);
			v.setActivated(currentMode != 7 && currentMode == modeIds[i]);  // no button is active in shape cut mode
		}
		if (currentMode == 7) {  // shape cut
			modeToolbar.showToolbar();
		} 
		CutoutView v = (CutoutView)findViewById(R.id.cutout_view);
		// Only the modes listed in rippleModes start the ripple on the view.
		for (int rippleMode: rippleModes) {
			if (currentMode == rippleMode) {
				v.startRipple();
				break;
			}
		}

		invalidateCutoutView();
	}
	
	boolean showMaskOnly = false;
	Menu optionsMenu = null;
	
	boolean zoomOn = false;
	/**
	 * A repeat of the current state is ignored, so the zoom-off action is pushed at most once per
	 * zoom-in; back then turns zoom off instead of leaving.
	 */
	public void setZoom(boolean setOn) {
		if (setOn == zoomOn)
			return;
		zoomOn = setOn;
		View zoom = findViewById(R.id.zoom);
		zoom.setActivated(zoomOn);
		AppUtils.setAnimationRunning(zoom, zoomOn);
		if (zoomOn) {
			if (zoomOffRunnable == null)
				zoomOffRunnable = new Runnable() { @Override public void run() { setZoom(false); } }; 
			backHandler.pushBackAction(zoomOffRunnable);
		} else {
			backHandler.removeBackAction(zoomOffRunnable);
		}
	}
	
	private Runnable zoomOffRunnable = null;

	void updateWandToolbar(boolean wandAdd, float value) {
		View toolbar = findViewById(R.id.wand_toolbar);
		BitmapStateDrawableButton wandAreaButton = (BitmapStateDrawableButton)toolbar.findViewById(R.id.wand_area);
		wandAreaButton.setCurrentId(wandAdd ? 0 : 1);
		
		// A 0..1 threshold is rounded to progress, then clamped: 0.456 gives 45.6 + 0.5 = 46.1,
		// cast to 46, and 1.2 gives 120, clamped to 100. getWandThreshold divides back, so 46
		// reads as 0.46.
		int progress = (int)(100 * value + 0.5f);
		progress = (progress < 0 ? 0 : (progress >= 100 ? 100 : progress));

		SeekBar seekBar = (SeekBar)toolbar.findViewById(R.id.wand_threshold);
		seekBar.setProgress(progress);

		toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves undoRedoStack alone; setSourceBitmap and onDestroy set its base themselves
	 * afterwards.
	 */
	protected void clearBitmaps() {
		if (sourceImage != null) {
			AppUtils.check(sourceImage.release() == 0); // should release all reference here.
			sourceImage = null;
		}
		recycleBitmap(maskBitmap);
		maskBitmap = null;
		
		recycleBitmap(originalMask);
		originalMask = null;

		recycleBitmap(selectionMask);
		selectionMask = null;

		recycleBitmap(selectionPreview);
		selectionPreview = null;
		
		selectionHistory.clear();
	}
	
	// actions
	protected void resetMask() {
		selectionHistory.clear();
		// The starting mask is rebuilt into the existing bitmap and made the new undo base, and
		// the path is cleared first.
		maskBitmap = Raster.applyColorLayer(sourceImage.getBitmap(), 3, maskBitmap);
		undoRedoStack.setBaseBitmap(maskBitmap);
		editCount++;
		invalidateCutoutView();
	}
	
	/**
	 * Common tail of task results and menu edits: AND with originalMask, count the edit, then
	 * record an undo step. The recorded state therefore already excludes the input's transparent
	 * pixels.
	 */
	protected void applyMaskChange() {
		if (originalMask != null) {
			if (!Raster.maskAnd(maskBitmap, originalMask)) {
				// A failed AND only logs, and the mask is still recorded as it is.
				Log.d(TAG, "maskAnd fails");
			}
		}
		editCount++;
		undoRedoStack.recordChange(maskBitmap);
		invalidateCutoutView();
	}
	
	@Override
	public void onTrackingDone() {
		if (currentMode == 5 || currentMode == 6) {  // draw foreground / draw background
			// Draw modes only record the current mask as an undo step; they skip applyMaskChange
			// and editCount.
			undoRedoStack.recordChange(maskBitmap);
			Analytics.logEvent(currentMode == 6 ? "CoDrawBackground" : "CoDrawForeground");
		} else if (currentMode == 4 || currentMode == 3) {  // auto background / auto foreground
			CutoutView cv = (CutoutView)findViewById(R.id.cutout_view);
			// The old selectionMask is passed to getMaskCopy, and the preview is shown before the
			// deselect task starts.
			selectionMask = cv.getMaskCopy(selectionMask);
			updateSelectionPreview(true);
			runColorDeselect();
			Analytics.logEvent(currentMode == 4 ? "CoAutoBackground" : "CoAutoForeground");
		} else if (currentMode == 8) { // detail brush
			CutoutView cv = (CutoutView)findViewById(R.id.cutout_view);
			selectionMask = cv.getMaskCopy(selectionMask);
			runDetailBrush();
			Analytics.logEvent("CoDetailBrush");
		} else {
			// Auto cut, manual cut and shape cut need more than three path points; with three or
			// fewer the gesture is ignored and the points stay.
			if (selectionHistory.size() > 3) {
				runCutout(currentMode == 1);  // 1: auto cut
				Analytics.logEvent(currentMode == 1 ? "CoAutoCut" : "CoManualCut");
			}
		}
	}
	
	/**
	 * setMode makes the mode being left the new lastMode, so two calls in a row toggle between two
	 * modes.
	 */
	public void revertToPreviousMode() {
		setMode(lastMode);
	}
	
	@Override public void finish() {
		// Each temp file is removed if present before the activity closes. The result bitmap goes
		// to the caller through BitmapCache in onMenuCutoutDone, not through these files.
		CommonUtils.Callback<String> clobberFile = new CommonUtils.Callback<String>() {
			@Override public void accept(String fn) {
				File f = new File(fn);
				if (f.exists())
					f.delete();
			}
		};
		clobberFile.accept(imagePath);
		clobberFile.accept(maskPath);
		clobberFile.accept(originalMaskPath);
		super.finish();
	}

	void hideWandToolbar() {
		View v = findViewById(R.id.wand_toolbar);
		v.setVisibility(View.GONE);
	}

	boolean isWandAreaAdd() {
		// Button state 0 means add and 1 means subtract, as updateWandToolbar sets it.
		return ((BitmapStateDrawableButton)findViewById(R.id.wand_area)).getCurrentId() == 0;
	}
	
	float getWandThreshold() {
		SeekBar seekBar = (SeekBar)findViewById(R.id.wand_threshold);
		return seekBar.getProgress() / 100.0f;
	}

	String lastSavedPath = null;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onOptionsItemSelected starts the picker with the menu item id as its request code.
		if (requestCode == R.id.action_load_image && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			// Unlike loadImage, this decodes on the UI thread, with the plain maxPixels limit.
			Bitmap bitmap = Raster.loadFromUri(this, selectedImage, BitmapUtils.maxPixels);
			setSourceBitmap(bitmap);
		}
	}
	private Bitmap selectionPreview = null;
	
	/**
	 * True when the activity was started by an image ACTION_SEND; it picks which finishing menu
	 * item is visible.
	 */
	public boolean fromShare = false;
	Uri inputUri = null;
	private String imagePath;
	private String maskPath;

	@Override public void onBackPressed() {
		// A pending back action, such as zoom-off, is consumed first.
		if (backHandler.popBackAction(this))
			return;
		this.setResult(RESULT_CANCELED);
		// With edits to undo, leaving needs a second back press within 3000 ms; the runnable
		// passed along posts a Cancelled tip that resets the SaveAndReturn tip count. With no
		// edits, back closes at once.
		if (undoRedoStack.canUndo()) {
			if (backPressedRunnable == null)
				backPressedRunnable = new Runnable() { @Override public void run() {
					HelpTipManager.postKeyed(CutoutActivity.this, "Cancelled", 3, new Runnable() {
						@Override public void run() {
							HelpTipManager.resetCount(CutoutActivity.this, "SaveAndReturn");
						} }, 0); }};
			backHandler.exitWithAction(this, 3000, backPressedRunnable);
		} else {
			finish();
		}
	}

	public void onBtnWandLocal(View v) {
		if (progressDialog.isShowing())
			return;
		BitmapStateDrawableButton btn = (BitmapStateDrawableButton)v;
		int id = btn.getCurrentId();
		// Flips add and subtract, then, as the threshold slider does, undoes the last step and
		// reruns the deselect with the new direction.
		btn.setCurrentId(id == 0 ? 1 : 0);
		
		if (hasValidSelection() && undoRedoStack.canUndo()) {
			undoRedoStack.undo(maskBitmap);
			runColorDeselect();
		}
	}

	public void onButtonBlur(View v) {
		hideWandToolbar();
		if (maskBitmap == null) {
			showToast("mask is empty.");
			return;
		}
		// Margin in pixels added around the mask's opaque rect before cropping. For example, an
		// opaque span of 100..200 on a mask 220 wide grows to 70..230 and is clipped to 70..220.
		final int kExtraBound = 30;
		final SeekBarDialog d = new SeekBarDialog(this, "blur mask");
		d.setValues(0, 30);
		d.setValueListener(new AsyncConsumer<Integer>(){
			final CutoutActivity activity = CutoutActivity.this; 
			Rect croppedMaskRect = new Rect();
			Bitmap croppedMask;
			Bitmap processedMask;
			
			{
				// The initializer runs once when the listener is made, so every slider value blurs
				// the same crop of the mask as it was when the dialog opened.
				Raster.findOpaqueRect(activity.maskBitmap, croppedMaskRect); 
				croppedMaskRect = RectHelper.copyExpandedRect(croppedMaskRect, kExtraBound);
				croppedMaskRect.intersect(0, 0, activity.maskBitmap.getWidth(), activity.maskBitmap.getHeight());
				croppedMask = Bitmap.createBitmap(activity.maskBitmap, 
						croppedMaskRect.left, croppedMaskRect.top, croppedMaskRect.width(), croppedMaskRect.height());
			}

			@Override public void process(Integer amount) {
				// Amount 0 copies the crop unchanged, which puts the original area back.
				if (amount == 0) {
					processedMask = Raster.copy(croppedMask, processedMask);
				} else {
					processedMask = Raster.blur(croppedMask, amount, processedMask);
				}
				// The blur result goes into processedMask here, and it is pasted into maskBitmap
				// only in the runnable posted to the UI thread.
				UiTasks.post(activity, new Runnable() {
					@Override public void run() {
						Raster.pasteRect(activity.maskBitmap, croppedMaskRect, processedMask, RectHelper.getBitmapRect(processedMask));
						activity.editCount++;
						activity.invalidateCutoutView();
					} });
			}
			@Override public void process(Integer amount, boolean commit) {
				// Commit pastes the last preview again, and cancel restores the mask from the last
				// recorded undo state; both then go through applyMaskChange, so a cancel also
				// records a step.
				if (commit) {
					if (processedMask != null)
						Raster.pasteRect(activity.maskBitmap, croppedMaskRect, processedMask, RectHelper.getBitmapRect(processedMask));
				} else {
					activity.maskBitmap = Raster.copy(activity.undoRedoStack.bitmap, activity.maskBitmap);  // cancel
				}
				applyMaskChange();
				
				if (processedMask != null) {
					processedMask.recycle();
				}
				croppedMask.recycle();
				findViewById(R.id.cutout_toolbar).setVisibility(View.VISIBLE);
			}
		});
		// The main toolbar stays hidden while the dialog is open and is shown again in
		// process(amount, commit).
		findViewById(R.id.cutout_toolbar).setVisibility(View.GONE);
		d.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.requestStoragePermission(this);
		boolean gotFullScreen = AppUtils.isLandscape(this);
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		// A display wider than tall requests portrait and counts as full screen. In that case ads,
		// setupViews and loadImage are skipped in this pass.
		if (screenSize.x > screenSize.y) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);   // wide screen: request portrait
			gotFullScreen = true;
		}
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		setContentView(R.layout.activity_cutout_ad);

		// init layout starts
		if (!gotFullScreen) {
			AdHelper.loadAd(this, R.id.adView);
		}

		// New temp names are made on every creation. A restore replaces them with the saved ones.
		// The three come from the same millisecond, so only their endings tell them apart.
		imagePath = ProjectEnv.tempFileName(".jpg");
		maskPath = ProjectEnv.tempFileName(".png");
		originalMaskPath = ProjectEnv.tempFileName(".org.png");
		if (!gotFullScreen) 
			setupViews();
		// init layout ends

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			final String action = intent.getAction();
			final String type = intent.getType();
			// A shared image arrives as EXTRA_STREAM; any other start uses the intent data, and
			// when that is null loadImage fetches the sample.
			if (action != null && action.equals(Intent.ACTION_SEND) && type != null && type.startsWith("image")) {
				fromShare = true;
				inputUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			} else {
				fromShare = false;
				inputUri = intent.getData();
			}
			if (!gotFullScreen)
				loadImage(inputUri);
			Analytics.logEvent(fromShare ? "CutOutIntent" : "CutoutStart");
		}
		MemoryLogger.logMemoryInfo(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cutout, menu);
		
		if (!AppUtils.isTrialVersion(this)) {
			AppUtils.hideMenuItems(menu);
		}
		
		// Shared starts save to the gallery, and other starts return the cutout to the caller, so
		// only one of the two items is shown.
		if (fromShare)
			menu.findItem(R.id.action_cutout_done).setVisible(false);
		else
			menu.findItem(R.id.action_save_image).setVisible(false);
		optionsMenu = menu;

		// The tip targets whichever finishing item stayed visible.
		HelpTipManager.postKeyedLimited(this, "SaveAndReturn", new Runnable() {
			@Override public void run() {
				BubbleToast.makeBubble(CutoutActivity.this, R.string.add_cutout_and_return, Toast.LENGTH_LONG).showDelayed(
						BubbleToast.CENTER, fromShare ? R.id.action_save_image : R.id.action_cutout_done); 
			}
		}, 1000);

		return true;
	}

	@Override
	protected void onDestroy() {
		AdHelper.destroyAd(findViewById(R.id.adView));
		clearBitmaps();
		// The base is set to null after clearBitmaps, so the stack keeps no mask from this
		// activity.
		undoRedoStack.setBaseBitmap(null);
		super.onDestroy();
	}
		
	public void onInvert(View v) {
		if (maskBitmap != null) {
			selectionHistory.clear();
			// Flips the whole mask and then runs the same removeSpeckles pass with 4 as after a
			// border cut.
			Raster.invert(maskBitmap);
			Raster.removeSpeckles(maskBitmap, 4);
			applyMaskChange();
			Analytics.logEvent("CoInvert");
		}
	}
	
	public void onInvertLast(View v) {
		if (maskBitmap != null && undoRedoStack.canUndo()) {
			// The bitmap returned for index 1 is owned here and recycled at the end.
			Bitmap lastChange = undoRedoStack.getBitmapAt(1, null);
			if (lastChange == null) {
				showToast("nothing to revert");
			} else {
				selectionHistory.clear();
				maskBitmap = Raster.invertLast(lastChange, undoRedoStack.bitmap, maskBitmap);
				if (maskBitmap != null) {
					Raster.removeSpeckles(maskBitmap, 4);
					applyMaskChange();
				} else {  // revert
					// When invertLast gives null, the mask is copied back from the last recorded
					// state and no undo step is recorded.
					maskBitmap = Raster.copyBitmap(undoRedoStack.bitmap);
					this.invalidateCutoutView();
				}
				lastChange.recycle();
				Analytics.logEvent("CoInvertLast");
			}
		}
	}

	public boolean onMenuAntialias(MenuItem item) {
		CutoutView view = (CutoutView)findViewById(R.id.cutout_view);
		boolean on = !view.getAntialias();
		view.setAntialias(on);
		item.setTitle(on ? "antialias on" : "antialias off");
		return true;
	}
	
	/**
	 * With no mask, the whole source is copied, if one has loaded. Otherwise the source is trimmed
	 * to the mask's opaque rect, and a mask with no opaque pixel gives no result. Results under 25
	 * pixels are dropped: 4x6 = 24 is rejected, while 5x5 is kept. The caller gets RESULT_CANCELED
	 * whenever there is no bitmap.
	 */
	public boolean onMenuCutoutDone(MenuItem item) {
		Intent intent = getIntent();
		Bitmap cutoutBitmap = null;
		try {
			if (maskBitmap == null) {  // get original image.
				if (sourceImage != null)  // none while the sample is still downloading
					cutoutBitmap = Bitmap.createBitmap(sourceImage.getBitmap());
			} else {
				Rect maskRect = new Rect();
				if (Raster.findOpaqueRect(maskBitmap, maskRect)) {
					cutoutBitmap = Raster.applyTrimMaskInRect(sourceImage.getBitmap(), maskBitmap, maskRect, null);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			showToast("OUT OF MEMORY ERROR, TASK ABANDONED.");
		}

		if (cutoutBitmap != null && cutoutBitmap.getWidth() * cutoutBitmap.getHeight() < 5 * 5) {
			cutoutBitmap.recycle();
			cutoutBitmap = null;
		}
		if (cutoutBitmap != null) {
			String tag = "cutoutBitmap";
			// Only the cache key travels in the intent; the bitmap itself is stored in BitmapCache
			// under that key for the caller.
			intent.putExtra("tag", tag);
			BitmapCache.put(tag, cutoutBitmap);
		}
		setResult(cutoutBitmap != null ? RESULT_OK : RESULT_CANCELED, intent);
		undoRedoStack.setBaseBitmap(null);
		Analytics.logEvent("CutOutDone");
		finish();
		return true;
	}
	
	public boolean onMenuSaveImage(MenuItem item) {
		if (sourceImage != null) {
			// With no mask, the full source is written as a JPEG on the UI thread and the activity
			// closes right away.
			if (maskBitmap == null) {
				final String folder = ProjectEnv.getAlbumDir().getPath();
				String path = folder + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg"; 
				Raster.saveBitmap(sourceImage.getBitmap(), path);
				finish();
			} else {
				Toast.makeText(this, "saving result to the gallery.", Toast.LENGTH_SHORT).show();
				progressDialog.show();
				item.setEnabled(false);

				new AsyncTask<Void, Void, Void>(){
					String outputPath;
					Bitmap trimmed;
					{
						outputPath = ProjectEnv.getAlbumDir() + "/" + String.valueOf(System.currentTimeMillis()) + ".png";
						// The initializer runs on the UI thread when the task is created, so the
						// masked and trimmed bitmap is built before execute and only the file
						// write runs in the background.
						Bitmap applied = Raster.applyMask(sourceImage.getBitmap(), maskBitmap, null);
						trimmed = Raster.trimMask(applied, null);
						applied.recycle();
					}
					
					@Override protected Void doInBackground(Void... params) { return saveInBackground(params); }
					@Override protected void onPostExecute(Void result) { onSaved(result); }

					protected Void saveInBackground(Void... params) {
						Raster.saveBitmap(trimmed, outputPath);
						return null;
					}
					
					protected void onSaved(Void result) {
						progressDialog.dismiss();
						trimmed.recycle();
						MediaScanHelper.scanFile(CutoutActivity.this, outputPath);
						Analytics.logEvent("CutOutSave");
						CutoutActivity.this.finish();
					}
				}.execute();
			}
		}
		return true;
	}

	public boolean onMenuSaveSnapshot(MenuItem item) {
		if (sourceImage != null) {
			Toast.makeText(this, "saving snapshot to the gallery.", Toast.LENGTH_SHORT).show();
			progressDialog.show();
			
			new AsyncTask<Void, Void, Void>(){
				Bitmap snapshot;
				{
					// lastSavedPath is set when the task is built, so onViewSaved can open the
					// file after the scan; a later save replaces it.
					CutoutActivity.this.lastSavedPath = ProjectEnv.getAlbumDir() + "/" + String.valueOf(System.currentTimeMillis()) + ".png";
					// Unlike onMenuSaveImage, the snapshot keeps the full image size and is not
					// trimmed.
					snapshot = Raster.applyMask(sourceImage.getBitmap(), maskBitmap, null);
				}
				@Override protected Void doInBackground(Void... params) { return saveInBackground(params); }
				@Override protected void onPostExecute(Void result) { onSaved(result); }

				protected Void saveInBackground(Void... params) {
					Raster.saveBitmap(snapshot, lastSavedPath);
					return null;
				}
				
				protected void onSaved(Void result) {
					snapshot.recycle();
					progressDialog.dismiss();
					scanSavedImage(lastSavedPath);
					Analytics.logEvent("CutOutSaveSnapshot");
				}
			}.execute();
		}
		return true;
	}

	public boolean onMenuShowMaskOnly(MenuItem item) {
		showMaskOnly = !showMaskOnly;
		item.setTitle(showMaskOnly ? "show all" : "show mask only");
		// Raising editCount makes the view treat the toggle like an edit.
		editCount++;
		invalidateCutoutView();
		return true;
	}

	public boolean onMenuMaskBorder(MenuItem item) {
		CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
		cutoutView.setShowOutline(!cutoutView.isShowOutline());
		item.setTitle(cutoutView.isShowOutline() ? "*Hide Mask Border" : "*Show Mask Border");
		return true;
	}

	public boolean onMenuThreshold(MenuItem item) {
		if (maskBitmap != null) {
			// Thresholds the mask at 128 in place and records the result as an undo step.
			maskBitmap = Raster.threshold(maskBitmap, 128, maskBitmap);
			applyMaskChange();
		}
		return true;
	}

	public boolean onMenuSaveOriginalMask(MenuItem item) {
		// Writes only when the input image had transparency, because originalMask is null
		// otherwise.
		if (originalMask != null)
			Raster.saveBitmap(originalMask, "/sdcard/temp/1.png");
		return true;
	}

	public boolean onMenuClearMask(MenuItem item) {
		selectionHistory.clear();
		// Every mask pixel becomes 0, and the cleared mask is recorded as one undo step.
		Raster.fillBitmap(maskBitmap, 0);
		applyMaskChange();
		return true;
	}

	public boolean onMenuSaveMask(MenuItem item) {
		if (maskBitmap != null) {
			Toast.makeText(this, "saving mask to the gallery.", Toast.LENGTH_SHORT).show();
			progressDialog.show();
			
			new AsyncTask<Void, Void, Void>(){
				{
					CutoutActivity.this.lastSavedPath = ProjectEnv.getAlbumDir() + "/" + String.valueOf(System.currentTimeMillis()) + ".png";
				}
				@Override protected Void doInBackground(Void... params) { return saveInBackground(params); }
				@Override protected void onPostExecute(Void result) { onSaved(result); }

				protected Void saveInBackground(Void... params) {
					// The live maskBitmap is written, then scanned so that view_saved can open it.
					Raster.saveBitmap(maskBitmap, lastSavedPath);
					return null;
				}

				protected void onSaved(Void result) {
					progressDialog.dismiss();
					scanSavedImage(lastSavedPath);
					Analytics.logEvent("CutOutSaveMask");
				}
			}.execute();
		}
		return true;
	}

	public boolean onMenuHelp(MenuItem item) {
		WebHelpActivity.start(this);
		return true;
	}

	public void onButtonMode(View v) {
		// Zoom is turned off before any mode switch, even for a view id that matches no mode.
		setZoom(false);
		int viewId = v.getId();
		int mode = -1;
		for (int i = 0; i < modeButtonIds.length; i++) {
			if (viewId == modeButtonIds[i]) {
				mode = modeIds[i];
				break;
			}
		}
		if (mode == -1) {
			Log.d(TAG, "unknown mode input");
		} else {
			setMode(mode);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		final int itemId = item.getItemId();
		
		if (itemId == R.id.action_load_image) {
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			// The menu item id doubles as the request code that onActivityResult checks.
			startActivityForResult(i, itemId);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() { AdHelper.pauseAd(findViewById(R.id.adView)); super.onPause(); }
	@Override
	protected void onResume() { AdHelper.resumeAd(findViewById(R.id.adView)); super.onResume(); }

	/**
	 * Button onClick Handlers
	 *
	 */
	
	public void onRedo(View v) {
		if (maskBitmap != null && undoRedoStack.canRedo()) {
			// Hides the selection preview, then writes the next recorded mask into maskBitmap in
			// place.
			updateSelectionPreview(false);
			undoRedoStack.redo(maskBitmap);
			editCount++;
			invalidateCutoutView();
		} else {
			showToast("redo stack is empty");
		}
	}

	public void onUndo(View v) {
		if (maskBitmap != null && undoRedoStack.canUndo()) {
			// Hides the selection preview, then writes the previous recorded mask into maskBitmap
			// in place.
			updateSelectionPreview(false);
			undoRedoStack.undo(maskBitmap);
			editCount++;
			invalidateCutoutView();
		} else {
			showToast("undo stack is empty");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Parcel parcel = Parcel.obtain();
		// Fields are read in exactly the order onSaveInstanceState writes them, and the nested
		// flags exist only when the enclosing flag was written as 1, so both methods must change
		// together.
		byte[] bytes = inState.getByteArray("CutoutActivity");
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		imagePath = parcel.readString();
		maskPath = parcel.readString();
		originalMaskPath = parcel.readString();
		boolean hasImage = parcel.readInt() != 0;
		if (hasImage) {
			if (sourceImage != null)    // clear bitmaps.
				sourceImage.release();
			// The source comes back from the file that setSourceBitmap queued for saving.
			Bitmap image = Raster.loadBitmap(imagePath);
			sourceImage = new SharedBitmap(image);
			boolean hasMask = parcel.readInt() != 0;
			if (hasMask) {
				maskBitmap = Raster.loadBitmap(maskPath);
				// editCount was stored only together with a mask; without one it restarts at 0.
				editCount = parcel.readInt();
			} else {
				maskBitmap = null;
				editCount = 0;
			}
			boolean orgLoaded = parcel.readInt() != 0;
			originalMask = orgLoaded ? Raster.loadBitmap(originalMaskPath) : null;
			undoRedoStack.setBaseBitmap(maskBitmap);
			selectionHistory.readFromParcel(parcel);
		}
		fromShare = parcel.readInt() > 0;
		boolean hasInputUri = parcel.readInt() != 0;
		if (hasInputUri)
			inputUri = Uri.parse(parcel.readString());
		else
			inputUri = null;
		invalidateOptionsMenu();
		parcel.recycle();
		
		// No image was saved, so the source is reloaded from the input URI, which goes through
		// setSourceBitmap. As in onCreate, nothing loads while the views are not set up.
		if (sourceImage == null && progressDialog != null) {
			loadImage(inputUri);   // => setSourceBitmap(Bitmap bitmap)
		}
		CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
		cutoutView.updateViewport();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Parcel parcel = Parcel.obtain();
		parcel.writeString(imagePath);
		parcel.writeString(maskPath);
		parcel.writeString(originalMaskPath);
		parcel.writeInt(sourceImage == null ? 0 : 1);   // bitmap are too big in general => uri, temp image and params
		if (sourceImage != null) {
			parcel.writeInt(maskBitmap == null ? 0 : 1);
			if (maskBitmap != null) {
				// The mask is written to maskPath in the background; the loop below waits for
				// pending saves before this method returns.
				Raster.saveAsync(maskBitmap, maskPath);
				parcel.writeInt(editCount);
			}
			parcel.writeInt(originalMask == null ? 0 : 1);
			selectionHistory.writeToParcel(parcel, 0);
		}
		parcel.writeInt(fromShare ? 1 : 0);
		parcel.writeInt(inputUri != null ? 1 : 0);
		if (inputUri != null)
			parcel.writeString(inputUri.toString());
		
		outState.putByteArray("CutoutActivity", parcel.marshall());
		parcel.recycle();
		// Polls every 200 ms on the UI thread until Raster reports no save in progress.
		while (Raster.isSaveBusy()) {
			Log.d(TAG, "WAIT FOR Raster.asyncSave");
			AppUtils.sleepQuietly(200);
		}
	}

	public void onSelectionIndicator(View v) {
		updateSelectionPreview(false);
	}

	public void onViewSaved(View v) {
		// Opens the last saved snapshot or mask through a file uri; if no app can handle it, only
		// a toast is shown.
		if (lastSavedPath != null) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse("file://" + lastSavedPath), "image/*");
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "Failed to open image in the gallery.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onZoom(View v) {
		setZoom(!v.isActivated());
	}
	
	public void onChangeBackground(View v) {
		// Leaves mask-only view and fixes the menu title so the new checkerboard color is visible,
		// then steps the color id by one.
		showMaskOnly = false;
		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.action_show_mask_only);
			if (item != null)
				item.setTitle("show mask only");
		}
		CutoutView cutoutView = (CutoutView)findViewById(R.id.cutout_view);
		cutoutView.setCheckerboardColorId(cutoutView.getCheckerboardColorId() + 1);
		cutoutView.invalidate();
	}

	public boolean onMenuResetMask(MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm")
			   .setMessage("Press Ok to reset mask.")
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   // resetMask runs only on Ok; Cancel just closes the dialog.
		        	   resetMask();
		           }
		       })
		       .setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}
}
