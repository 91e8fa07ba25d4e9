/*
 * Lets the user blend a source image over a destination image with a chosen blend mode, clip mode
 * and weight, then return the result to the caller. The images and their placement matrices come
 * from the intent through BitmapCache tags. If either tag is missing, sample bitmaps are fetched
 * over the network instead. Each image is also queued for saving to a cache file, so
 * onRestoreInstanceState can reload it while the bundle holds only the matrices. Five slot buttons
 * show thumbnails of recently used modes. Picking a mode, clip or weight runs startBlendTask,
 * which blends in the background under the activity's lock and fills resultBitmap and resultMatrix
 * for BlendView to draw. onMenuAccept passes the result to BitmapCache and finishes.
 */
package torvinor.cutout.ui.BlendUI;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import com.renmelio.Raster;
import com.renmelio.blend.Compositor;
import com.renmelio.ads.AdHelper;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.DrawableButtons.BitmapDrawableButton;
import com.renmelio.ui.DrawableButtons.DrawableButton;
import com.renmelio.ui.PulseAnimator;
import com.renmelio.ui.SpinnerDialog;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.JsonFetcher;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.Prefs;
import com.renmelio.util.RectHelper;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.SharedBitmap;
import com.renmelio.util.Trans2D;
import com.renmelio.util.UiTasks;

import torvinor.cutout.BitmapCache;
import torvinor.cutout.R;

public class BlendActivity extends Activity {
	/**
	 * Factors indexed by blendWeight and applied by the full blend; the default index 2 gives 1f,
	 * and index 4 gives 3.0f.
	 */
	static float[] blendWeightValues = new float[] { 0.33333334f, 0.6666667f, 1f,
			1.5f, 3.0f };
	/**
	 * Size of the first mode button's drawable, read in onCreate; updatePreview renders at 1.5
	 * times this size.
	 */
	int drawableWidth;
	int drawableHeight;

	/**
	 * Holds one of clipModeValues and is OR'ed with blendMode when blending; 0 matches the
	 * clip_both button.
	 */
	int clipMode = 0;
	/**
	 * An index into blendWeightValues and weightIndices, not the factor itself.
	 */
	int blendWeight = 2;
	SharedBitmap srcImage = null;

	SharedBitmap destImage = null;
	/**
	 * Written by the background blend and drawn by BlendView while showingResult is set;
	 * onMenuAccept hands it to BitmapCache and clears the field, so onDestroy does not recycle it.
	 */
	Bitmap resultBitmap = null;
	Matrix destMatrix = new Matrix();
	Matrix srcMatrix = new Matrix();
	Matrix resultMatrix = new Matrix();
	/**
	 * Chooses whether BlendView draws the blend result or the two unblended images.
	 */
	boolean showingResult = false;

	Compositor blender = new Compositor();
	/**
	 * -1 means no mode is selected; otherwise this holds a mode value from recentBlendModes whose
	 * slot button is activated.
	 */
	int blendMode = -1;
	BlendView blendView = null;
	ResizeRule resizeRule = null;
	SpinnerDialog progressDialog = null;
	String srcPath = null, destPath = null;
	private BlendModeDialog modeDialog = null;

	/**
	 * The five slot buttons; slot i shows the mode in recentBlendModes[i].
	 */
	static int[] blendModeButtonIds = { R.id.blend_1, R.id.blend_2,
			R.id.blend_3, R.id.blend_4, R.id.blend_5 };
	static int[] blendModeNameIds = { R.string.blend_linear_light,
			R.string.blend_multiply, R.string.blend_screen,
			R.string.blend_darken, R.string.blend_lighten,
			R.string.blend_dissolve, R.string.blend_color_burn,
			R.string.blend_color_dodge, R.string.blend_linear_dodge,
			R.string.blend_overlay, R.string.blend_hard_light,
			R.string.blend_difference, R.string.blend_exclusion,
			R.string.blend_hue, R.string.blend_saturation,
			R.string.blend_color, R.string.blend_luminosity,
			R.string.blend_subtract, R.string.blend_division,
			R.string.blend_add, R.string.blend_pin_light,
			R.string.blend_seamless, R.string.blend_destination,
			R.string.blend_normal };
	/**
	 * Parallel to blendModeNameIds, so mode 12 maps to blend_linear_light, 0 to blend_seamless and
	 * 32 to blend_normal.
	 */
	public static int[] blendModeIds = { 12, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11,
			14, 15, 16, 17, 18, 19, 20, 21, 22, 13, 0, 27, 32 };

	/**
	 * Static per-slot use stamps, refreshed whenever getButtonIdForMode or getModeForButtonId
	 * looks up a slot; selectBlendMode overwrites the slot with the smallest stamp.
	 */
	static long[] blendModeLastUsed = new long[] { 0, 0, 0, 0, 0 };
	/**
	 * Parallel to clipModeButtonIds; each value is OR'ed into the mode passed to the compositor.
	 */
	static int[] clipModeValues = { 0, 512, 256, 768, 1024 };
	static int[] clipModeButtonIds = { R.id.clip_both, R.id.clip_dest,
			R.id.clip_src, R.id.clip_and, R.id.clip_diff };
	static int[] weightIndices = { 0, 1, 2, 3, 4 };
	static int[] weightButtonIds = { R.id.weight_1_5, R.id.weight_2_5,
			R.id.weight_3_5, R.id.weight_4_5, R.id.weight_5_5 };

	View clipToolbar, weightToolbar;
	View showUnblendedButton;

	/**
	 * Mode shown in each slot; onCreate replaces these defaults with the array saved in
	 * preferences, if there is one.
	 */
	int[] recentBlendModes = new int[] { 0, 27, 32, 3, 14 };

	/**
	 * Mode whose thumbnail each slot currently shows; the -1 entries force a first render, and
	 * updateModeButtons skips any slot whose entry already matches.
	 */
	int[] appliedModes = { -1, -1, -1, -1, -1 };

	private void initViews() {
		blendView = (BlendView) findViewById(R.id.blend_view);
		clipToolbar = findViewById(R.id.clip_toolbar);
		weightToolbar = findViewById(R.id.weight_toolbar);
		showUnblendedButton = findViewById(R.id.show_unblended);
		progressDialog = new SpinnerDialog(this);

		findViewById(clipModeToButtonId(clipMode)).setActivated(true);
		findViewById(weightToButtonId(blendWeight)).setActivated(true);

		updatePreview();
	}

	private void updatePreview() {
		// The preview is 1.5 times the button drawable, so a 64x48 drawable gives a 96x72
		// checkerboard.
		int previewWidth = drawableWidth * 3 / 2;
		int previewHeight = drawableHeight * 3 / 2;
		Bitmap b = Raster.checkerBoard(previewWidth, previewHeight, Color.WHITE,
				0xffcccccc, null);
		Canvas c = new Canvas(b);
		Matrix screenMatrix = new Matrix();
		// With both images present, the union of their mapped bounds is fitted into the preview at
		// 0.9 scale, and each image's own matrix is followed by that fit, so their placement
		// relative to each other is kept; the destination is drawn first so the source lies on
		// top.
		if (srcImage != null && destImage != null) {
			RectF r = new RectF();
			RectHelper.mapBitmapBoundsInto(srcImage.getBitmap(), srcMatrix, r);
			RectHelper
					.unionBitmapBounds(destImage.getBitmap(), destMatrix, r);
			Trans2D.setRectFitWithScale(r, new RectF(0, 0, previewWidth, previewHeight),
					0.9f, screenMatrix);
			Matrix mat = new Matrix();
			mat.set(destMatrix);
			mat.postConcat(screenMatrix);
			c.drawBitmap(destImage.getBitmap(), mat, null);
			mat.set(srcMatrix);
			mat.postConcat(screenMatrix);
			c.drawBitmap(srcImage.getBitmap(), mat, null);
		} else if (srcImage != null) {
			Bitmap src = srcImage.getBitmap();
			Trans2D.setCenteredScale(src.getWidth(), src.getHeight(), previewWidth,
					previewHeight, .9f, screenMatrix);
			c.drawBitmap(src, screenMatrix, null);
		} else if (destImage != null) {
			Bitmap dest = destImage.getBitmap();
			Trans2D.setCenteredScale(dest.getWidth(), dest.getHeight(), previewWidth,
					previewHeight, .9f, screenMatrix);
			c.drawBitmap(dest, screenMatrix, null);
		}
		// Detaches the canvas before the bitmap is handed to the button.
		c.setBitmap(null);
		((ImageButton) findViewById(R.id.show_unblended))
				.setImageBitmap(b);
	}

	public static int getBlendModeNameId(int mode) {
		return AppUtils.lookup(mode, blendModeIds, blendModeNameIds);
	}

	private void loadImagesFromIntent() {
		Intent i = getIntent();
		String srcTag = i.getStringExtra("src");
		String destTag = i.getStringExtra("dest");
		// If either tag is missing, sample images are loaded instead, and neither intent image is
		// used.
		if (srcTag == null || destTag == null) {
			loadSampleImages();
			return;
		}
		// Each image is queued for saving to its cache path so a recreated activity can reload it
		// in onRestoreInstanceState.
		srcImage = new SharedBitmap(BitmapCache.take(srcTag));
		srcMatrix = ParcelHelper.matrixFromBytes(i
				.getByteArrayExtra("srcMat"));
		Raster.enqueueSave(srcImage, srcPath);
		destImage = new SharedBitmap(BitmapCache.take(destTag));
		destMatrix = ParcelHelper.matrixFromBytes(i
				.getByteArrayExtra("destMat"));
		Raster.enqueueSave(destImage, destPath);
		// Fitting is deferred to BlendView's next draw, when both matrices are set.
		blendView.requestFit();
		updatePreview();
		updateModeButtons();
	}

	static int clipModeToButtonId(int mode) {
		return AppUtils.lookup(mode, clipModeValues, clipModeButtonIds);
	}

	/**
	 * Starts two independent fetches whose callbacks may finish in either order; each callback
	 * posts its work to the UI thread and releases any image it replaces. The destination is
	 * fitted into the top-left four-fifths of the view and the source into the area from the
	 * quarter offsets to the far corner, so the two overlap. For a 1000x800 view, these are 0,0 to
	 * 800,640 and 250,200 to 1000,800.
	 */
	private void loadSampleImages() {
		JsonFetcher.loadBitmap(
				"http://samples.example/l/images/3/Green-Parrot-Wallpaper1.jpg",
				new JsonFetcher.BitmapCallback() {

					@Override
					public void onBitmapReady(final Bitmap bitmap) {
						// A null bitmap leaves the current image and matrix unchanged.
						if (bitmap != null) {
							UiTasks.post(BlendActivity.this, new Runnable() {
								@Override
								public void run() {
									if (destImage != null) {
										destImage.release();
									}
									destImage = new SharedBitmap(bitmap);
									Raster.enqueueSave(destImage, destPath);
									int w = blendView.getWidth();
									int h = blendView.getHeight();
									RectF d = new RectF(0, 0, w * 4 / 5, h * 4 / 5);
									Trans2D.setFitToRect(bitmap.getWidth(), bitmap.getHeight(),
											d, 0.9f, destMatrix);
									blendView.requestFit();
									updatePreview();
									updateModeButtons();
								}
							});
						}
					}
				});

		JsonFetcher.loadBitmap("http://samples.example/l/images/flower.png",
				new JsonFetcher.BitmapCallback() {
					@Override
					public void onBitmapReady(final Bitmap bitmap) {
						if (bitmap != null) {
							UiTasks.post(BlendActivity.this, new Runnable() {
								@Override
								public void run() {
									if (srcImage != null) {
										srcImage.release();
									}
									srcImage = new SharedBitmap(bitmap);
									Raster.enqueueSave(srcImage, srcPath);
									int w = blendView.getWidth();
									int h = blendView.getHeight();
									RectF d = new RectF(w / 4, h / 4, w, h);
									Trans2D.setFitToRect(bitmap.getWidth(),
											bitmap.getHeight(), d, 0.9f,
											srcMatrix);
									blendView.requestFit();
									updatePreview();
									updateModeButtons();
								}
							});
						}
					}
				});
	}

	static int buttonToClipMode(int bid) {
		return AppUtils.lookup(bid, clipModeButtonIds, clipModeValues);
	}

	/**
	 * Needs both images. Each slot whose thumbnail is stale is re-composited with its mode at the
	 * size of the button's current bitmap, with weight 1f and no clip bits, and then relabelled.
	 */
	private void updateModeButtons() {
		if (srcImage == null || destImage == null)
			return;
		for (int i = 0; i < blendModeButtonIds.length; i++) {
			int mode = recentBlendModes[i];
			if (appliedModes[i] == mode)
				continue;
			BitmapDrawableButton btn = (BitmapDrawableButton) findViewById(blendModeButtonIds[i]);
			Bitmap old = btn.getBitmap();
			ResizeRule rule = new ResizeRule(1,
					old.getWidth(), old.getHeight());
			Bitmap b = blender.composite(mode,
					destImage.getBitmap(), destMatrix, srcImage.getBitmap(),
					srcMatrix, rule, null, 1f, old);
			btn.setBitmap(b);
			appliedModes[i] = mode;
			btn.setText((getBlendModeLabel(mode)));
		}
	}

	static int weightToButtonId(int weight) {
		return AppUtils.lookup(weight, weightIndices, weightButtonIds);
	}

	static int buttonToWeight(int bid) {
		return AppUtils.lookup(bid, weightButtonIds, weightIndices);
	}

	/**
	 * Called from the mode dialog. A mode already in a slot reuses that slot; otherwise the slot
	 * with the oldest stamp is replaced. For stamps {5,2,9,7,3}, slot 1 is replaced, and on ties
	 * the first slot wins because the test is strict.
	 */
	private void selectBlendMode(int mode) {
		int idx = -1;
		for (int i = 0; i < recentBlendModes.length; i++) {
			if (recentBlendModes[i] == mode) {
				idx = i;
				break;
			}
		}
		if (idx == -1) {
			long minStamp = Long.MAX_VALUE;
			for (int i = 0; i < blendModeLastUsed.length; i++) {
				if (blendModeLastUsed[i] < minStamp) {
					minStamp = blendModeLastUsed[i];
					idx = i;
				}
			}
		}
		// The thumbnail is re-rendered and the slot list is persisted only when the slot actually
		// changes.
		if (recentBlendModes[idx] != mode) {
			recentBlendModes[idx] = mode;
			updateModeButtons();
			Prefs.putIntArray(this, BLEND_MODES_RECENT, recentBlendModes);
		}
		// unselect current button
		if (blendMode != -1) {
			View cur = findViewById(getButtonIdForMode(blendMode));
			if (cur != null)
				cur.setActivated(false);
			// Reset so that onBlendMode below does not see the chosen mode as already active and
			// switch to the unblended view.
			blendMode = -1;
		}
		// For the first three slots, the mode toolbar is scrolled back to its start; later slots
		// leave the scroll position as it is.
		if (idx <= 2) {
			HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.mode_toolbar);
			scroll.scrollTo(0, 0);
		}
		View btn = findViewById(blendModeButtonIds[idx]);
		onBlendMode(btn);
		PulseAnimator.pulse(btn);
	}

	/**
	 * Expects mode to be present in recentBlendModes, and stamps the matching slot as just used as
	 * a side effect.
	 */
	int getButtonIdForMode(int mode) {
		int idx = AppUtils.indexOf(mode, recentBlendModes);
		blendModeLastUsed[idx] = System.currentTimeMillis();
		return blendModeButtonIds[idx];
	}

	/**
	 * Does nothing while no mode is selected, while either image is missing or while the progress
	 * dialog is showing. The dialog appears only after a 200 ms delay.
	 */
	private void startBlendTask() {
		if (blendMode == -1 || srcImage == null || destImage == null)
			return;
		if (progressDialog.isShowing())
			return;
		Log.d("BlendA", "blend mode : " + Compositor.blendModeNames[blendMode]);
		progressDialog.showAfterDelay(200);
		// The raw AsyncTask forwards doInBackground and onPostExecute to the typed helpers below.
		new AsyncTask() {
			protected Void blendInBackground(Void... params) {
				Matrix mat = new Matrix();
				// onDestroy releases the images and the blender under the same lock, so a closed
				// activity blends nothing.
				synchronized (BlendActivity.this) {
					if (blender == null)
						return null;
					// The blend and clip bits are combined into one mode, the weight index becomes
					// its factor, resizeRule bounds the output size, and mat receives the result's
					// placement.
					Bitmap b = blender.composite(blendMode | clipMode,
							destImage.getBitmap(), destMatrix,
							srcImage.getBitmap(), srcMatrix, resizeRule, mat,
							blendWeightValues[blendWeight], null);
					// The previous result is recycled before being replaced, so only one result
					// bitmap is kept.
					if (resultBitmap != null)
						resultBitmap.recycle();
					resultBitmap = b;
					resultMatrix = mat;
				}
				return null;
			}

			// Runs on the UI thread, and switches BlendView to the result and reveals the button
			// that returns to the unblended view.
			protected void onBlendDone(Void result) {
				progressDialog.dismiss();
				showingResult = true;
				blendView.invalidate();
				showUnblendedButton.setVisibility(View.VISIBLE);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return blendInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onBlendDone((Void) result);
			}
		}.execute(new Void[0]);
	}

	/**
	 * The inverse of getButtonIdForMode; it also stamps the slot as just used.
	 */
	int getModeForButtonId(int bid) {
		int idx = AppUtils.indexOf(bid, blendModeButtonIds);
		blendModeLastUsed[idx] = System.currentTimeMillis();
		return recentBlendModes[idx];
	}

	CharSequence getBlendModeLabel(int mode) {
		return getResources().getText(getBlendModeNameId(mode));
	}

	/**
	 * Clicking the slot of the active mode returns to the unblended view instead of blending
	 * again.
	 */
	public void onBlendMode(View v) {
		int mode = getModeForButtonId(v.getId());
		if (mode == blendMode) {
			onShowUnblended(findViewById(R.id.show_unblended));
			return;
		}
		if (progressDialog == null) {
			progressDialog = new SpinnerDialog(BlendActivity.this);
		}
		// Clicks are ignored while a blend's dialog is showing.
		if (progressDialog.isShowing()) {
			Log.d("BlendA", "onBlendMode is busy");
			return;
		}
		if (blendMode != -1) {
			View cur = findViewById(getButtonIdForMode(blendMode));
			if (cur != null)
				cur.setActivated(false);
		}
		v.setActivated(true);
		blendMode = mode;
		clipToolbar.setVisibility(View.VISIBLE);
		HelpTipManager.showHelp(this, R.id.clip_toolbar,
				BubbleToast.TOP_LEFT, R.string.clip_mode);
		// seamless, destination and normal take no weight
		if (mode == 0
				|| mode == 27
				|| mode == 32) {
			weightToolbar.setVisibility(View.GONE);
		} else {
			weightToolbar.setVisibility(View.VISIBLE);
			HelpTipManager.showHelp(this, R.id.weight_toolbar,
					BubbleToast.BOTTOM_LEFT, R.string.blend_weight);
		}
		// The toolbars are shown before the blend starts, so clip and weight can be changed once
		// the result appears.
		startBlendTask();
	}

	/**
	 * Picking the current weight does nothing; any other weight moves the activation and blends
	 * again.
	 */
	public void onBlendWeight(View v) {
		int weight = buttonToWeight(v.getId());
		if (weight == blendWeight)
			return;
		findViewById(weightToButtonId(blendWeight)).setActivated(false);
		v.setActivated(true);
		blendWeight = weight;
		startBlendTask();
	}

	/**
	 * A -1 from the lookup is logged and ignored; picking the current clip does nothing; otherwise
	 * the clip is switched and the blend is run again.
	 */
	public void onClipMode(View v) {
		int clip = buttonToClipMode(v.getId());
		if (clip == -1) {
			Log.d("BlendA", "CLIPMODE = -1");
			return;
		}
		if (clip == clipMode) {
			return;
		}
		findViewById(clipModeToButtonId(clipMode)).setActivated(false);
		v.setActivated(true);
		clipMode = clip;
		startBlendTask();
	}

	/**
	 * Preference key under which recentBlendModes is stored as an int array.
	 */
	private final static String BLEND_MODES_RECENT = "BModes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Orientation is measured before the portrait request, and the ad is loaded only when the
		// display was not wider than tall.
		boolean landscape = size.x > size.y;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Logged only on a fresh start, not when the activity is recreated.
		if (savedInstanceState == null) {
			Analytics.logEvent("BlendStart");
		}
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		setContentView(R.layout.activity_blend_ad);

		// Size rule used for full blends; thumbnails build their own rule from the button bitmap
		// size.
		resizeRule = new ResizeRule(9, BitmapUtils.maxPixels);
		DrawableButton b = (DrawableButton) findViewById(R.id.blend_1);
		drawableWidth = b.getDrawableWidth();
		drawableHeight = b.getDrawableHeight();
		int[] modes = Prefs.getIntArray(this, BLEND_MODES_RECENT);
		if (modes != null)
			recentBlendModes = modes;

		// The paths must be set before loadImagesFromIntent queues saves, and
		// onRestoreInstanceState reads the same files.
		srcPath = AppUtils.getCacheDirectory() + "/BlendSrc.png";
		destPath = AppUtils.getCacheDirectory() + "/BlendDest.png";
		initViews();
		// Only a fresh start reads the intent; after recreation, onRestoreInstanceState supplies
		// the images.
		if (savedInstanceState == null) {
			loadImagesFromIntent();
		}
		if (!landscape)
			AdHelper.loadAd(this, R.id.adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.blend, menu);
		if (!AppUtils.isTrialVersion(this)) {
			AppUtils.hideMenuItems(menu);
		}
		// The accept-button help tip is posted one second after the menu is built.
		UiTasks.postDelayed(this, new Runnable() {
			@Override
			public void run() {
				HelpTipManager.showHelp(BlendActivity.this,
						R.id.action_accept, BubbleToast.TOP_RIGHT,
						R.string.save_and_return);
			}
		}, 1000);
		return true;
	}

	/**
	 * Releases the shared images, the result bitmap, the blender and the dialog's renderer. It
	 * waits for a running blend, which holds the same lock.
	 */
	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		// The renderer goes first: its previews are rendered from the images released below.
		if (modeDialog != null) {
			modeDialog.releaseRenderer();
		}
		if (destImage != null) {
			destImage.release();
			destImage = null;
		}
		if (srcImage != null) {
			srcImage.release();
			srcImage = null;
		}
		if (resultBitmap != null) {
			resultBitmap.recycle();
			resultBitmap = null;
		}
		if (blender != null) {
			blender.releaseScratch();
			blender = null;
		}
	}

	/**
	 * Without a result, the activity finishes as cancelled; otherwise the bitmap and its placement
	 * are returned.
	 */
	public void onMenuAccept(MenuItem item) {
		if (resultBitmap == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			String tag = "Blended";
			result.putExtra("tag", tag);
			// Ownership moves to BitmapCache under the tag; clearing the field keeps onDestroy
			// from recycling it.
			BitmapCache.put(tag, resultBitmap);
			resultBitmap = null;
			result.putExtra("mat",
					ParcelHelper.matrixToBytes(resultMatrix));
			// The caller's posList bytes are passed back unchanged when present.
			byte[] bytes = getIntent().getByteArrayExtra(
					"posList");
			if (bytes != null) {
				result.putExtra("posList", bytes);
			}
			setResult(RESULT_OK, result);
			Analytics.logEvent("BlendEnd");
		}
		finish();
	}

	/**
	 * The dialog is created once and reused; each selection goes through selectBlendMode.
	 */
	public void onModeDialog(View v) {
		if (modeDialog == null) {
			modeDialog = new BlendModeDialog(this);
			modeDialog
					.setOnModeSelectedListener(new BlendModeDialog.OnModeSelectedListener() {
						@Override
						public void onModeSelected(int blendMode) {
							selectBlendMode(blendMode);
						}
					});
		}
		modeDialog.show();
	}

	/**
	 * The parcel layout must match onSaveInstanceState: a flag int, plus a matrix when the flag is
	 * set, first for the destination and then for the source.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// the images are reloaded from their saved files; the bundle holds
		// only their matrices
		super.onRestoreInstanceState(savedInstanceState);
		if (destImage != null) {
			destImage.release();
			destImage = null;
		}
		if (srcImage != null) {
			srcImage.release();
			srcImage = null;
		}
		Parcel parcel = Parcel.obtain();
		byte[] bytes = savedInstanceState.getByteArray("BlendA");
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		if (parcel.readInt() != 0) {
			// Read even when the file is missing, so the source's bytes follow.
			ParcelHelper.readMatrixInto(parcel, destMatrix);
			Bitmap b = Raster.loadBitmap(destPath);
			if (b != null) {
				destImage = new SharedBitmap(b);
			}
		}
		// The source matrix is read only if the file loads; it is the last entry, so nothing after
		// it is misaligned.
		if (parcel.readInt() != 0) {
			Bitmap b = Raster.loadBitmap(srcPath);
			if (b != null) {
				srcImage = new SharedBitmap(b);
				ParcelHelper.readMatrixInto(parcel, srcMatrix);
			}
		}
		parcel.recycle();
		blendView.requestFit();
		updatePreview();
		updateModeButtons();
	}

	/**
	 * Each image writes flag 1 followed by its matrix, or flag 0 alone, destination first.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Parcel p = Parcel.obtain();
		if (destImage != null) {
			p.writeInt(1);
			ParcelHelper.writeMatrix(p, destMatrix);
		} else {
			p.writeInt(0);
		}
		if (srcImage != null) {
			p.writeInt(1);
			ParcelHelper.writeMatrix(p, srcMatrix);
		} else {
			p.writeInt(0);
		}
		outState.putByteArray("BlendA", p.marshall());
		p.recycle();
	}

	/**
	 * Hides the toolbars and the result, and clears the active mode; the result bitmap itself is
	 * kept.
	 */
	public void onShowUnblended(View v) {
		clipToolbar.setVisibility(View.GONE);
		weightToolbar.setVisibility(View.GONE);
		showUnblendedButton.setVisibility(View.GONE);
		showingResult = false;
		blendView.invalidate();
		if (blendMode != -1) {
			View cur = findViewById(getButtonIdForMode(blendMode));
			if (cur != null)
				cur.setActivated(false);
			blendMode = -1;
		}
	}
}
