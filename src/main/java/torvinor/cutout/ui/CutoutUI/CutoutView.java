/*
 * A custom Android view for a cutout editor. It draws the source image, the cut-out result, a red
 * mask overlay, the lasso path and a movable shape, and it turns touches into zooming, path
 * drawing, mask painting or shape adjustment. Its state is shared with the hosting CutoutActivity,
 * reached by casting the context: currentMode chooses both the draw layers and the touch
 * behaviour, and ctx.editCount serves as a version number. The cached bitmaps (maskBitmap,
 * cutoutCache, srcRect) record the editCount they were built at and are rebuilt lazily when it
 * moves on. viewTransform maps bitmap pixels to the view, and viewMatrix maps the shape renderer's
 * mask square to the view.
 */
package torvinor.cutout.ui.CutoutUI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ui.TiledBackground;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.TransformListener;
import com.renmelio.util.gesture.RectTracker;
import com.renmelio.util.gesture.ScaleTracker;
import com.renmelio.util.CommonUtils;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.RectHelper;
import com.renmelio.util.AppUtils;
import com.renmelio.util.PointMapper;
import com.renmelio.util.UiTasks;
import com.renmelio.util.ColorMatrices;
import com.renmelio.util.Dimens;
import com.renmelio.util.BitmapUtils;

import java.util.List;

import torvinor.cutout.Palette;
import torvinor.cutout.R;

/**
 * The hosting context must be a CutoutActivity, because almost every method casts getContext() to
 * it and reads its mode, mask, image and edit counter.
 */
public class CutoutView extends View {
    public static String logTag = "CutoutView";

    /**
     * Static scratch objects reused by onDraw to avoid per-frame allocation; being static, all
     * instances share them.
     */
    private static Rect tempRect = new Rect();
    private static FloatPoint tempPoint = new FloatPoint();

    /**
     * Indexed by trackingMode, so its order must match the TRACKING_* values below; it is used
     * only for log messages.
     */
    static final String[] trackingModeNames = {
            "TRACKING_NONE", "TRACKING_ZOOM", "TRACKING_DRAW",
            "TRACKING_PAINT", "TRACKING_SHAPE", "TRACKING_DETAIL"};

    private final static int TRACKING_NONE = 0; // no selection
    private final static int TRACKING_ZOOM = 1; // zooming in progress
    private final static int TRACKING_DRAW = 2; // drawing in progress
    private final static int TRACKING_PAINT = 3; // painting in progress
    private final static int TRACKING_SHAPE = 4; // shape adjustment in progress

    /**
     * Shared by all instances and decoded once in initialize; the offsets are minus half the
     * bitmap size, so drawing at point plus offset centres the handle on the point.
     */
    static Bitmap handleBitmap = null;
    static int handleOffsetX = 0;
    static int handleOffsetY = 0;

    private Paint backgroundPaint;
    private Paint maskPaint;
    private Paint faintPaint;
    private Paint cutPaint;
    private Path cutPath;
    private Paint cutStrokePaint;
    /**
     * Colour of the stroked lasso path drawn in onDraw.
     */
    private int cutColor = 0xff00c0ff;
    private Paint cropBorderPaint;

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * matrix places the source bitmap in the view, and inverseMatrix, kept in step with it by the
     * zoom listener, converts view distances back to bitmap pixels.
     */
    private PointMapper viewTransform = new PointMapper();

    TiledBackground checkerboard = null;
    private int checkerboardColorId = -1;

    /**
     * Previous touch point, used as the start of each painted line segment; it is cleared on
     * ACTION_UP so the first event of a new stroke draws nothing.
     */
    private FloatPoint lastTouch = null;
    private RectF dirtyRect = new RectF();

    /**
     * One of the TRACKING_* constants, fixed at ACTION_DOWN (or switched to zoom by an early
     * second finger) and reset to TRACKING_NONE on ACTION_UP.
     */
    private int trackingMode = TRACKING_NONE;
    /**
     * Cached brush size in bitmap pixels, filled lazily by getTrackingDiameter and zeroed on every
     * ACTION_UP so the next gesture measures it again at the current zoom.
     */
    private float trackingScale = 0.0f;

    /**
     * Source image with the mask applied; cacheVersion holds the editCount it matches, and -1
     * differs from any non-negative count, so the first draw builds it.
     */
    private Bitmap cutoutCache = null;
    private int cacheVersion = -1;

    /**
     * Canvas that is pointed at maskBitmap only for the length of one draw call and then detached
     * with setBitmap(null).
     */
    private Canvas maskCanvas;
    /**
     * View-side copy of the mask, tinted red for display, or blank while painting in mode 4;
     * maskVersion is the editCount it was built from.
     */
    private Bitmap maskBitmap = null;
    private int maskVersion = -1;
    /**
     * Opaque bounds of the mask, used for the crop border in mask-only mode, recomputed when
     * srcRectVersion falls behind maskVersion.
     */
    private Rect srcRect = new Rect();
    private int srcRectVersion = -1;

    private FadingCircle ripple = new FadingCircle();
    /**
     * Handles that move and scale the shape; its transforms are folded into viewMatrix.
     */
    public RectTracker transformGesture = null;
    public ShapeMaskRenderer cutContour = null;
    /**
     * Maps the shape renderer's mask square (getMaskWidth by getMaskHeight) into view coordinates;
     * combined with viewTransform.inverseMatrix it places the shape in bitmap pixels.
     */
    public Matrix viewMatrix = new Matrix();

    /**
     * Called on each ACTION_UP that does not end a zoom.
     */
    protected TrackingDoneListener trackingDoneListener = null;
    public interface TrackingDoneListener {
        public void onTrackingDone();
    }

    private boolean antialias = false;

    private Paint outlinePaint = null;

    private Paint pulsePaint;

    /**
     * Created on the first startPulse call and reused afterwards; it animates pulsePaint, which is
     * used to draw the shape.
     */
    private ValueAnimator pulseAnimator = null;

    private long touchStartTime = 0;
    /**
     * Pinch handler that zooms and pans the image and the shape together.
     */
    private ScaleTracker touchTransformer;

    /**
     * Transfer modes created once and swapped into cutPaint at the start of each paint stroke.
     */
    private PorterDuffXfermode clearXfermode;
    private PorterDuffXfermode srcXfermode;
    private PorterDuffXfermode overXfermode;

    /**
     * Wires the two gesture trackers before initialize() runs, so that both listeners are in place
     * before any touch arrives.
     */
    public CutoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundColor(Color.TRANSPARENT);

        transformGesture = new RectTracker(context);
        transformGesture.setListener(new TransformListener() {
            @Override
            public void onTransform(Matrix m) {
                // Shape gestures move only the shape; normalizing keeps the accumulated matrix in
                // homogeneous form after repeated post-concatenation.
                viewMatrix.postConcat(m);
                Trans2D.normalizeHomogeneous(viewMatrix);
            }
        });

        touchTransformer = new ScaleTracker(context, 3);
        touchTransformer.setListener(new TransformListener() {
            @Override
            public void onTransform(Matrix m) {
                // A zoom is applied to the image mapping, its inverse, the shape matrix and the
                // shape handles alike, so the shape stays fixed relative to the image; the inverse
                // must be refreshed here because touch mapping and getTrackingDiameter read it.
                viewTransform.matrix.postConcat(m);
                viewTransform.matrix.invert(viewTransform.inverseMatrix);
                viewMatrix.postConcat(m);
                transformGesture.transformHandles(m);
            }
        });

        initialize();
    }

    /**
     * Writes into out the bounding box of segment a–b, widened by half the thickness on every
     * side. Example: a=(10,20), b=(4,30), thickness 6 gives left 1, right 13, top 17, bottom 33.
     */
    static void setRectBetween(FloatPoint a, FloatPoint b, float thickness, RectF out) {
        final float half = thickness / 2.0f;
        if (a.x < b.x) {
            out.left = a.x - half;
            out.right = b.x + half;
        }
        else {
            out.left = b.x - half;
            out.right = a.x + half;
        }
        if (a.y < b.y) {
            out.top = a.y - half;
            out.bottom = b.y + half;
        }
        else {
            out.top = b.y - half;
            out.bottom = a.y + half;
        }
    }

    private RectF viewBounds;
    /**
     * Reports whether a view point lies over the activity's magnifier view. Its bounds are
     * computed once, on the first call where that view exists, as its screen position minus this
     * view's screen position. The size comes from its fixed width and height, shrunk through
     * shrinkRectByFraction with 0.1; later calls reuse this cached rectangle.
     */
    private boolean isInsideTrackingView(float x, float y) {
        if (viewBounds == null) {
            CutoutActivity ctx = (CutoutActivity)getContext();
            if (ctx.trackingView == null) {
                // No magnifier yet: report outside and leave viewBounds null so a later call can
                // try again.
                return false;
            }

            viewBounds = new RectF();
            int[] coords = new int[2];
            ctx.trackingView.getLocationOnScreen(coords);
            viewBounds.left = coords[0];
            viewBounds.top = coords[1];
            getLocationOnScreen(coords);
            viewBounds.left -= coords[0];
            viewBounds.top -= coords[1];
            viewBounds.right = viewBounds.left + ctx.trackingView.fixedWidth;
            viewBounds.bottom = viewBounds.top + ctx.trackingView.fixedHeight;
            CommonUtils.shrinkRectByFraction(viewBounds, 0.1f, 0.1f);
        }

        return viewBounds.contains(x, y);
    }

    /**
     * Creates the paints and helpers used by drawing and touch handling. The handle bitmap is
     * decoded only if no earlier instance has loaded it.
     */
    private void initialize() {
        final Context context = getContext();

        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        overXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

        cutPath = new Path();

        cutStrokePaint = new Paint();
        cutStrokePaint.setColor(cutColor);
        cutStrokePaint.setAntiAlias(true);
        cutStrokePaint.setStrokeWidth(Dimens.getSmallSize(getContext()));
        cutStrokePaint.setStyle(Paint.Style.STROKE);
        cutStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        cutStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        faintPaint = new Paint();
        // Alpha 64 gives the faint full image shown behind the cutout while drawing or painting.
        faintPaint.setAlpha(64);
        maskPaint = new Paint();
        // backgroundPaint (alpha 96) is used for the red mask overlay and the thumbnail mask, and
        // pulsePaint starts at the same alpha before the pulse animates it between 48 and 96.
        maskPaint.setXfermode(overXfermode);
        backgroundPaint = new Paint();
        backgroundPaint.setAlpha(96);
        pulsePaint = new Paint();
        pulsePaint.setAlpha(96);

        maskCanvas = new Canvas();
        cutPaint = new Paint();
        cutPaint.setColor(0xffff0000);
        cutPaint.setStyle(Paint.Style.FILL);
        cutPaint.setStrokeJoin(Paint.Join.ROUND);
        cutPaint.setStrokeCap(Paint.Cap.ROUND);
        cutPaint.setAntiAlias(true);
        cutPaint.setFilterBitmap(true);

        cropBorderPaint = new Paint();
        cropBorderPaint.setColor(0xff000000);
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setStrokeWidth(1.0f);

        if (handleBitmap == null) {
            handleBitmap = BitmapUtils.decodeResource(context, R.drawable.ic_handle);
            if (handleBitmap != null) {
                final int width = handleBitmap.getWidth();
                final int height = handleBitmap.getHeight();
                handleOffsetX = -width / 2;
                handleOffsetY = -height / 2;
            }
        }

        if (cutContour == null) {
            cutContour = new ShapeMaskRenderer(context);
        }

        checkerboard = new TiledBackground();
        // The colour id starts at -1, so passing 0 always differs and the checkerboard colours are
        // set here.
        setCheckerboardColorId(0);
    }

    /**
     * Brings maskBitmap up to date with ctx.editCount, doing nothing if it already matches.
     * Callers that edit maskBitmap directly must advance both editCount and maskVersion together,
     * or the next call overwrites their edit with a rebuild.
     */
    private void updateMaskBitmap() {
        final CutoutActivity ctx = (CutoutActivity)getContext();
        if (maskVersion == ctx.editCount) {
            // bitmap is up-to-date
            return;
        }
        // In mode 4, unless the mask is final, painting starts from an empty transparent bitmap,
        // reusing the existing allocation, rather than from ctx.maskBitmap.
        if (!ctx.showMaskOnly && ctx.currentMode == 4) {
            // clear mask
            if (maskBitmap == null) {
                // Sized from ctx.maskBitmap, so in this branch ctx.maskBitmap must already exist.
                maskBitmap = Bitmap.createBitmap(
                        ctx.maskBitmap.getWidth(),
                        ctx.maskBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
            maskBitmap.eraseColor(Color.TRANSPARENT);
        }
        else {
            // Other modes rebuild the display copy as a red overlay of the activity's mask,
            // reusing the old allocation where Raster allows.
            maskBitmap = Raster.applyColorOverlay(ctx.maskBitmap, Color.RED, maskBitmap);
        }
        maskVersion = ctx.editCount;
    }

    /**
     * Builds a width-by-height preview: a grey checkerboard with the source image and the red mask
     * scaled to fit the mask's opaque bounds, plus an outline. dst is reused when its size matches
     * and is recycled otherwise. When there is no mask, dst is recycled and null is returned; when
     * no opaque area is found, the plain checkerboard is returned.
     */
    public Bitmap composeCheckerboard(int width, int height, Bitmap dst) {
        Bitmap result = null;
        if (maskBitmap == null) {
            if (dst != null) {
                dst.recycle();
            }
        }
        else {
            if (dst != null
                    && (dst.getWidth() != width || dst.getHeight() != height)) {
                dst.recycle();
                dst = null;
            }
            result = Raster.checkerBoard(width, height,
                    0xFFD0D0D0, 0xFF808080, dst);
            if (result != null) {
                Rect rect = new Rect();
                if (Raster.findOpaqueRect(maskBitmap, 0x00ff0000, rect)) {
                    Rect dstRect = new Rect(0, 0, width, height);
                    Matrix m = new Matrix();
                    Trans2D.setRectToRectFit(rect, dstRect, 0.5f, m);
                    Canvas canvas = new Canvas(result);
                    // The image and mask share the same matrix m, so the overlay lines up with the
                    // image inside the preview.
                    canvas.drawBitmap(((CutoutActivity)getContext()).sourceImage.getBitmap(), m, null);
                    canvas.drawBitmap(maskBitmap, m, backgroundPaint);
                    // The outline paint is created lazily on the first preview and kept for later
                    // calls.
                    if (outlinePaint == null) {
                        outlinePaint = new Paint();
                        outlinePaint.setColor(0xffcccccc);
                        outlinePaint.setStyle(Paint.Style.STROKE);
                        outlinePaint.setStrokeWidth(Dimens.getSmallSize(getContext()));
                    }
                    canvas.drawRect(dstRect, outlinePaint);
                }
            }
        }
        return result;
    }

    /**
     * Returns a converted copy of the display mask, written into dst where Raster can reuse it.
     * With no mask, dst is recycled and null is returned, so callers must not use their old
     * reference afterwards.
     */
    public Bitmap getMaskCopy(Bitmap dst) {
        if (maskBitmap == null) {
            if (dst != null) {
                dst.recycle();
                dst = null;
            }
        }
        else {
            dst = Raster.applyColorLayer(maskBitmap, 2, dst);
        }
        return dst;
    }

    /**
     * Frees both cached bitmaps and nulls the fields, so the null checks in drawing and copying
     * skip them.
     */
    public void recycleBitmaps() {
        if (cutoutCache != null) {
            cutoutCache.recycle();
            cutoutCache = null;
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    /**
     * Stamps the current shape into the mask. Mode 1 erases (DST_OUT), mode 0 adds the shape
     * tinted red (SRC_OVER), mode 2 toggles it (XOR), and any other id fails the check. The result
     * is converted back into ctx.maskBitmap, and the cutout cache is updated only inside the
     * shape's area.
     */
    public void applyEditMode(int editModeId) {
        final CutoutActivity ctx = (CutoutActivity)getContext();
        AppUtils.check(ctx.sourceImage != null);

        // Transform from view units to bitmap units.
        final Matrix m = new Matrix(viewMatrix);
        // viewMatrix takes shape coordinates to the view, and the inverse image matrix takes view
        // coordinates to bitmap pixels, so m draws the shape directly onto the bitmap-sized mask.
        m.postConcat(viewTransform.inverseMatrix);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        if (editModeId == 1) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        else if (editModeId == 0 || editModeId == 2) {
            final ColorMatrix colorMatrix = new ColorMatrix();
            // The offset recolours the shape to red, matching the red tint that updateMaskBitmap
            // gives the display mask.
            ColorMatrices.setColorOffset(colorMatrix, Color.RED);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            paint.setXfermode(new PorterDuffXfermode(
                    (editModeId == 0)
                    ? PorterDuff.Mode.SRC_OVER
                    : PorterDuff.Mode.XOR));
        }
        else {
            AppUtils.check(false);
        }

        // The shape must be drawn on a mask that is current with editCount; otherwise a later
        // rebuild would discard it.
        updateMaskBitmap();

        maskCanvas.setBitmap(maskBitmap);
        cutContour.draw(maskCanvas, m, paint);
        maskCanvas.setBitmap(null);

        // Bump the edit count and mark the bitmap as current before converting, so
        // updateMaskBitmap does not rebuild maskBitmap from ctx.maskBitmap, which does not yet hold this
        // edit.
        ctx.editCount++;
        maskVersion = ctx.editCount;

        // Converts the edited display mask back into the activity's mask format, reusing its
        // previous bitmap where Raster allows.
        ctx.maskBitmap = Raster.applyColorLayer(maskBitmap,
                3, ctx.maskBitmap);

        // The partial update is valid only if the cache matched the state just before this edit.
        // Example: cacheVersion 5 with editCount going from 5 to 6 patches the shape area, while a
        // cacheVersion of 4 leaves the cache stale, and onDraw then rebuilds it whole.
        if (cacheVersion + 1 == ctx.editCount) {
            // The shape's area: the renderer's square mapped by m, plus a pixel of antialiasing.
            dirtyRect.set(0, 0, cutContour.getMaskWidth(), cutContour.getMaskHeight());
            m.mapRect(dirtyRect);
            dirtyRect.inset(-1, -1);
            cutoutCache = Raster.applyMaskInRect(
                    ctx.sourceImage.getBitmap(), ctx.maskBitmap,
                    dirtyRect, cutoutCache);
            cacheVersion = ctx.editCount;
        }

        invalidate();
    }

    private Paint contourPaintBlue;
    private Paint contourPaintRed;
    private boolean showOutline = false;
    private int outlineEditCount;
    private Rect outlineRect = new Rect();
    private Rect sourceRect = new Rect();
    /**
     * Turns on or off the debug outlines: a blue box around the whole source image and a red box
     * around the mask's opaque bounds. Without a source bitmap the request is forced off.
     * outlineEditCount is set one below editCount so the first draw recomputes the red box.
     */
    public void setShowOutline(boolean value) {
        if (value) {
            if (contourPaintBlue == null) {
                contourPaintBlue = new Paint();
                contourPaintBlue.setColor(Color.BLUE);
                contourPaintBlue.setStyle(Paint.Style.STROKE);
                contourPaintRed = new Paint();
                contourPaintRed.setColor(Color.RED);
                contourPaintRed.setStyle(Paint.Style.STROKE);
            }
            final CutoutActivity ctx = (CutoutActivity)getContext();
            final Bitmap bitmap = ctx.sourceImage.getBitmap();
            if (bitmap != null) {
                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            else {
                value = false;
            }
            outlineEditCount = ctx.editCount - 1;
        }
        showOutline = value;
        invalidate();
    }

    public boolean getAntialias() {
        return antialias;
    }

    public boolean isShowOutline() {
        return showOutline;
    }

    /**
     * Resets viewMatrix so the shape is centred in the view, with 0.3 passed as the scale
     * argument, and moves the shape handles to the shape's new rectangle. It needs viewWidth and
     * viewHeight, which are set in onSizeChanged.
     */
    public void fitToView() {
        // fit shape to view
        final int maskWidth = cutContour.getMaskWidth();
        final int maskHeight = cutContour.getMaskHeight();
        Trans2D.setCenteredScale(
                maskWidth, maskHeight,
                viewWidth, viewHeight,
                0.3f, viewMatrix);
        transformGesture.transformRect(
                0, 0, maskWidth, maskHeight, viewMatrix);
        invalidate();
    }

    /**
     * Runs only once both an image and a non-zero view size exist; it fits the image to the view
     * and then refits the shape to the new view.
     */
    public void updateViewport() {
        final CutoutActivity ctx = (CutoutActivity)getContext();
        if (ctx.sourceImage != null
                && viewWidth != 0
                && viewHeight != 0) {
            Bitmap bitmap = ctx.sourceImage.getBitmap();
            viewTransform.fitTo(
                    bitmap.getWidth(), bitmap.getHeight(),
                    viewWidth, viewHeight);
            fitToView();
            invalidate();
        }
    }

    /**
     * Starts a 500 ms alpha pulse from 48 to 96 on the shape paint, invalidating on every frame; a
     * call made while it is already running does nothing.
     */
    public void startPulse() {
        if (pulseAnimator == null) {
            pulseAnimator = ValueAnimator.ofInt(48, 96);
            pulseAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int alpha = (Integer) animation.getAnimatedValue();
                    pulsePaint.setAlpha(alpha);
                    invalidate();
                }
            });
            pulseAnimator.setDuration(500);
        }
        if (!pulseAnimator.isRunning()) {
            pulseAnimator.start();
        }
    }

    /**
     * Starts a 1000 ms ripple at the view centre, mapped through viewTransform, with a radius of
     * half the brush diameter.
     */
    public void startRipple() {
        final FloatPoint center = new FloatPoint();
        viewTransform.mapPoint(getWidth() / 2, getHeight() / 2, center);
        ripple.start(this, center, getTrackingDiameter() / 2, 1000);
    }

    public int getCheckerboardColorId() {
        return checkerboardColorId;
    }

    /**
     * Brush diameter in bitmap pixels. One tile size in view pixels is converted through the
     * inverse image matrix, divided by 1.5 and rounded, with a minimum of 2. Example: a 96 px tile
     * on an image shown at half size maps to 192, giving 128.
     */
    public int getTrackingDiameter() {
        if (trackingScale == 0) {
            final int resolution = Dimens.getNextTileSize(getContext());
            final RectF rect = new RectF(0, 0, resolution, resolution);
            this.viewTransform.inverseMatrix.mapRect(rect);
            trackingScale = rect.width();

            Log.d(logTag, "resolution = " + trackingScale);
        }
        int result = Math.round(trackingScale / 1.5f);
        if (result < 2) {
            result = 2;
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.checkerboard != null) {
            this.checkerboard.release();
            this.checkerboard = null;
        }

        if (this.cutContour != null) {
            this.cutContour.recycle();
            this.cutContour = null;
        }

        this.recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final long startMillis = AppUtils.isDebugging()
                ? System.currentTimeMillis() : 0;
        checkerboard.draw(canvas, 0, 0, getWidth(), getHeight());

        boolean showCutArea = false;
        boolean showShape = false;
        boolean showMaskOverlay = false;
        boolean showBackground = false;
        boolean showForeground = false;

        final CutoutActivity ctx = (CutoutActivity)getContext();
        switch (ctx.currentMode) {
            case 1:
            case 2:
                showShape = false;
                showCutArea = true;
                showMaskOverlay = false;
                showBackground = true;
                showForeground = false;
                break;
            case 3:
            case 5:
                showShape = false;
                showCutArea = false;
                showMaskOverlay = true;
                showBackground = false;
                showForeground = true;
                break;
            case 4:
            case 8:
                showShape = false;
                showCutArea = false;
                showMaskOverlay = true;
                showBackground = true;
                showForeground = false;
                break;
            case 6:
                showShape = false;
                showCutArea = false;
                showMaskOverlay = false;
                showBackground = true;
                showForeground = false;
                break;
            case 7:
                showShape = true;
                showCutArea = false;
                showMaskOverlay = true;
                showBackground = false;
                showForeground = true;
                break;
        }

        // Final mask mode overrides the mode table: only the overlay and the crop border are
        // shown, never the image layers.
        if (ctx.showMaskOnly) {
            // final mask mode
            showMaskOverlay = true;
            showBackground = false;
            showForeground = false;
        }

        if (ctx.sourceImage != null) {
            Bitmap bitmap = ctx.sourceImage.getBitmap();
            if (showForeground) {
                // backgound only
                canvas.drawBitmap(bitmap, viewTransform.matrix, null);
            }

            else if (showBackground) {
                // cutout only
                if (trackingMode == TRACKING_DRAW
                        || trackingMode == TRACKING_PAINT) {
                    // faint background image
                    canvas.drawBitmap(bitmap, viewTransform.matrix,
                            faintPaint);
                }
                // The cutout is rebuilt in full whenever the edit counter has moved past the
                // cache, for example after a zoom release that bumps editCount without patching
                // the cache.
                if (cutoutCache == null
                        || cacheVersion != ctx.editCount) {
                    cutoutCache = Raster.applyMask(bitmap, ctx.maskBitmap, cutoutCache);
                    cacheVersion = ctx.editCount;
                }
                if (cutoutCache != null) {
                    canvas.drawBitmap(cutoutCache, viewTransform.matrix,
                            maskPaint);
                }
            }
        }

        if (showMaskOverlay) {
            // cut area overlay
            updateMaskBitmap();
            if (maskBitmap != null) {
                if (ctx.showMaskOnly) {
                    // The opaque bounds are recomputed only when the display mask has changed, and
                    // are drawn as a one-pixel black crop border.
                    if (srcRectVersion != maskVersion) {
                        Raster.findOpaqueRect(ctx.maskBitmap, srcRect);
                        srcRectVersion = maskVersion;
                    }
                    RectHelper.mapRectRounded(
                            srcRect, viewTransform.matrix, tempRect);
                    canvas.drawRect(tempRect, cropBorderPaint);
                }
                canvas.drawBitmap(maskBitmap, viewTransform.matrix, backgroundPaint);
            }
        }

        // shape lines & handles
        if (showCutArea) {
            // Lasso points are mapped through viewTransform and joined into one open polyline;
            // rewind reuses the path's storage on every frame.
            List<FloatPoint> points = ctx.selectionHistory.points;
            if (!points.isEmpty()) {
                cutPath.rewind();
                boolean first = true;
                for (FloatPoint p : points) {
                    viewTransform.mapPoint(p, tempPoint);
                    if (first) {
                        cutPath.moveTo(tempPoint.x, tempPoint.y);
                        first = false;
                    }
                    else {
                        cutPath.lineTo(tempPoint.x, tempPoint.y);
                    }
                }
                canvas.drawPath(cutPath, cutStrokePaint);
            }
            if (handleBitmap != null) {
                final int n = points.size();
                if (n > 0) {
                    viewTransform.mapPoint(points.get(0), tempPoint);
                    canvas.drawBitmap(handleBitmap,
                            tempPoint.x + handleOffsetX,
                            tempPoint.y + handleOffsetY, null);
                }
                // The end handle is drawn only for an open path of two or more points; the start
                // handle is drawn whenever any point exists.
                if (n > 1 && !ctx.selectionHistory.isClosed()) {
                    viewTransform.mapPoint(points.get(n - 1), tempPoint);
                    canvas.drawBitmap(handleBitmap,
                            tempPoint.x + handleOffsetX,
                            tempPoint.y + handleOffsetY, null);
                }
            }
        }

        if (showOutline) {
            // The red box follows the activity's mask and is recomputed only when editCount
            // changes.
            if (ctx.editCount != outlineEditCount) {
                Raster.findOpaqueRect(ctx.maskBitmap, outlineRect);
                outlineEditCount = ctx.editCount;
            }
            AppUtils.drawTransformedRect(
                    canvas, sourceRect,
                    viewTransform.matrix, contourPaintBlue);
            AppUtils.drawTransformedRect(
                    canvas, outlineRect,
                    viewTransform.matrix, contourPaintRed);
        }

        if (ripple.isVisible()) {
            ripple.draw(canvas, viewTransform.matrix);
        }

        if (showShape) {
            // The shape is drawn through viewMatrix with the pulsing paint, so the image zoom and
            // the shape handles both move it.
            cutContour.draw(canvas, this.viewMatrix, pulsePaint);
            transformGesture.draw(canvas);
        }

        if (AppUtils.isDebugging()) {
            final long elapsedMillis =
                    System.currentTimeMillis() - startMillis;
            // Only frames taking 10 ms or more are logged.
            if (elapsedMillis >= 10) {
                Log.d(logTag, "onDrawItem = " + elapsedMillis);
            }
        }
    }

    @Override
    protected void onSizeChanged(
            int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The view size drives the fit of both the image and the shape.
        viewWidth = width;
        viewHeight = height;
        updateViewport();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final CutoutActivity ctx = (CutoutActivity)getContext();
        if (ctx.sourceImage == null) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();

        final Bitmap bitmap = ctx.sourceImage.getBitmap();
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        final int touchCount = event.getPointerCount();
        final int maskedAction = event.getActionMasked();

        // The touch converted through viewTransform; this point feeds the lasso, painting and
        // magnifier positions.
        final FloatPoint currentPoint =
                viewTransform.mapPoint(x, y);

        // begin
        if (trackingMode == TRACKING_NONE
                && maskedAction == MotionEvent.ACTION_DOWN) {

            // With zoomOn set, every gesture zooms, whatever the mode.
            if (ctx.zoomOn) {
                // last stage
                trackingMode = TRACKING_ZOOM;
            }

            else if (touchCount > 1) {
                trackingMode = TRACKING_ZOOM;
                if (ctx.currentMode == 7) {
                    if (transformGesture.containsPoint(x, y)) {
                        trackingMode = TRACKING_SHAPE;
                    }
                }
            }

            // editing
            else {
                // Modes 3, 4 and 8 paint positive blue strokes with SRC, mode 5 paints red, and
                // mode 6 clears pixels; modes 5 and 6 are negative and committed on every move.
                // Mode 7 tracks only a touch that lands on the shape handles and otherwise stays
                // TRACKING_NONE. Other modes draw the lasso.
                switch (ctx.currentMode) {
                    case 3:
                    case 4:
                    case 8: {
                        trackingMode = TRACKING_PAINT;
                        cutPaint.setXfermode(srcXfermode);
                        cutPaint.setColor(0xff0000ff);
                        drawPositive = true;
                        break;
                    }
                    case 5: {
                        trackingMode = TRACKING_PAINT;
                        cutPaint.setXfermode(srcXfermode);
                        cutPaint.setColor(Color.RED);
                        drawPositive = false;
                        break;
                    }
                    case 6: {
                        trackingMode = TRACKING_PAINT;
                        cutPaint.setXfermode(clearXfermode);
                        drawPositive = false;
                        break;
                    }
                    case 7: {
                        if (transformGesture.containsPoint(x, y)) {
                            trackingMode = TRACKING_SHAPE;
                        }
                        break;
                    }
                    default: {
                        // draw shape
                        if (lastTouch != null) {
                            // If a previous touch point survived without an ACTION_UP reset, a new
                            // lasso starts only when the finger lands at least trackingScale/24
                            // away from it.
                            trackingMode = lastTouch.distanceTo(currentPoint) >= (trackingScale / 24.0f)
                                    ? TRACKING_DRAW : TRACKING_NONE;
                        }
                        else {
                            trackingMode = TRACKING_DRAW;
                        }
                        break;
                    }
                }
            }

            Log.d(logTag, "Tracking Mode = " + trackingModeNames[trackingMode]);
            touchStartTime = System.currentTimeMillis();
        }

        // zoom
        else if (touchCount > 1
                && (trackingMode != TRACKING_ZOOM
                    && System.currentTimeMillis() - touchStartTime < 200)) {
            if (ctx.trackingView.isLoaded()) {
                // Last stroke aborted
                ctx.trackingView.clearBitmap();
                Log.d(logTag, "contour size = " + ctx.selectionHistory.size());
                // An aborted stroke that had left at most two lasso points is discarded entirely.
                if (ctx.selectionHistory.size() <= 2) {
                    ctx.selectionHistory.clear();
                }
            }
            trackingMode = TRACKING_ZOOM;
            if (ctx.currentMode == 7) {
                if (transformGesture.containsPoint(x, y)) {
                    trackingMode = TRACKING_SHAPE;
                }
            }
        }

        if (trackingMode == TRACKING_DRAW
                || trackingMode == TRACKING_PAINT) {
            // While drawing or painting, the magnifier follows the finger but is hidden whenever
            // the finger is over the magnifier's own area.
            if (!isInsideTrackingView(x, y)) {
                if (!ctx.trackingView.isLoaded()) {
                    // Loading is deferred 100 ms, and the task rechecks the mode so a stroke that
                    // ends or becomes a zoom in the meantime does not load it.
                    UiTasks.postDelayed(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            if (trackingMode == TRACKING_DRAW
                                    || trackingMode == TRACKING_PAINT) {
                                final CutoutActivity ctx = (CutoutActivity)getContext();
                                ctx.trackingView.setBitmap(ctx.sourceImage.getBitmap(), getTrackingDiameter());
                            }
                        }
                    }, 100);
                }
                ctx.trackingView.setPosition(currentPoint.x, currentPoint.y);
            }
            else {
                ctx.trackingView.clearBitmap();
            }
        }

        // zoom
        if (trackingMode == TRACKING_ZOOM) {
            touchTransformer.onTouch(event);
        }

        // shape
        else if (trackingMode == TRACKING_DRAW) {
            switch (maskedAction)  {
                case MotionEvent.ACTION_DOWN:
                    // A closed lasso takes no new start point; the user is shown a message
                    // instead.
                    if (ctx.selectionHistory.isClosed()) {
                        Toast.makeText(
                                getContext(),
                                "cutting path is closed.",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        ctx.selectionHistory.addSample(currentPoint, trackingScale);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    ctx.selectionHistory.addPoint(currentPoint);
                    break;
            }
        }

        // painting
        else if (trackingMode == TRACKING_PAINT) {

            // With no mask yet, the activity's mask is created from the source image so that
            // painting has a target.
            if (maskBitmap == null
                    && ctx.maskBitmap == null) {
                if (ctx.sourceImage == null) {
                    AppUtils.logAndExit(logTag, "mBkg is null");
                }

                ctx.maskBitmap =
                        Raster.applyColorLayer(
                                ctx.sourceImage.getBitmap(), 3, null);
            }

            updateMaskBitmap();

            if (maskBitmap != null) {
                if (lastTouch != null) {
                    // Each event paints one round-capped segment from the previous point, as wide
                    // as the brush diameter, directly into maskBitmap.
                    int diameter = getTrackingDiameter();
                    maskCanvas.setBitmap(maskBitmap);
                    cutPaint.setStrokeWidth(diameter);
                    maskCanvas.drawLine(
                            lastTouch.x, lastTouch.y,
                            currentPoint.x, currentPoint.y,
                            cutPaint);
                    maskCanvas.setBitmap(null);

                    // Only negative strokes (modes 5 and 6) are committed to ctx.maskBitmap on every
                    // move. Positive strokes stay only in maskBitmap and last until editCount next
                    // changes, when updateMaskBitmap rebuilds the bitmap from ctx.maskBitmap.
                    if (!drawPositive) {
                        // Same order as in applyEditMode: the version is advanced first so the
                        // stroke just drawn is not overwritten by a rebuild from the older
                        // ctx.maskBitmap.
                        ctx.editCount++;
                        maskVersion = ctx.editCount;

                        // Only the segment's box, widened by one pixel for antialiasing, is
                        // converted and re-masked. Example: diameter 20 from (100,50) to (110,40)
                        // gives left 89.5, right 120.5, top 29.5 and bottom 60.5.
                        setRectBetween(
                                lastTouch, currentPoint, diameter + 1, dirtyRect);
                        ctx.maskBitmap = Raster.applyColorLayer(
                                maskBitmap,
                                3,
                                dirtyRect,
                                ctx.maskBitmap);

                        // As in applyEditMode, the cache is patched only if it was current before
                        // this segment; otherwise onDraw rebuilds it whole.
                        if (cacheVersion + 1 == ctx.editCount) {
                            cutoutCache = Raster.applyMaskInRect(
                                    ctx.sourceImage.getBitmap(), ctx.maskBitmap,
                                    dirtyRect, cutoutCache);
                            cacheVersion = ctx.editCount;
                        }
                    }
                }
            }

        }

        // shape adjustment
        else if (trackingMode == TRACKING_SHAPE) {
            transformGesture.onTouch(event);
        }

        // While nothing is tracked, only the first point is kept; during tracking the point
        // follows every event so consecutive segments join.
        if (lastTouch == null
                || trackingMode != TRACKING_NONE) {
            lastTouch = currentPoint;
        }

        if (maskedAction == MotionEvent.ACTION_UP) {
            trackingScale = 0.0f;
            lastTouch = null;

            // Ending a zoom cancels the edit in progress. Modes 3, 4 and 8 bump editCount, so
            // maskBitmap is rebuilt from ctx.maskBitmap and drops uncommitted strokes. Modes 5 and 6
            // roll ctx.maskBitmap back to the snapshot.
            if (trackingMode == TRACKING_ZOOM) {
                switch (ctx.currentMode) {
                    case 1:
                    case 2:
                        // path is cleared when zooming
                        ctx.selectionHistory.points.clear();
                        break;
                    case 3:
                    case 4:
                    case 8:
                        ctx.editCount++;
                        break;
                    case 5:
                    case 6:
                        // mask is restored from the saved copy when zooming
                        ctx.maskBitmap = Raster.copy(
                                ctx.undoRedoStack.bitmap, ctx.maskBitmap);
                        ctx.editCount++;
                        break;
                }
            }

            else {
                if (trackingMode == TRACKING_DRAW) {
                    if (ctx.selectionHistory.size() <= 3) {
                        ctx.selectionHistory.clear();
                    }
                }
                else if (trackingMode == TRACKING_PAINT) {
                    // A finished paint stroke shows a short 400 ms ripple at the release point.
                    ripple.start(
                            this, currentPoint,
                            getTrackingDiameter() / 2, 400);
                }
                // The listener also fires for a release that tracked nothing, such as a touch in
                // mode 7 that missed the shape.
                if (trackingDoneListener != null) {
                    trackingDoneListener.onTrackingDone();
                }
            }

            // The magnifier is cleared on every release, zoom or not.
            trackingMode = TRACKING_NONE;
            Log.d(logTag, "Tracking Mode = " + trackingModeNames[trackingMode]);
            ctx.trackingView.clearBitmap();
        }

        this.invalidate();

        return true;
    }

    /**
     * True for modes 3, 4 and 8, whose strokes are not committed to ctx.maskBitmap while moving.
     */
    private boolean drawPositive;

    /**
     * Toggles antialiasing and bitmap filtering together on the overlay, cutout and faint paints,
     * redrawing only when the value changes; the stroke and shape paints are left as they are.
     */
    public void setAntialias(boolean value) {
        if (value != this.antialias) {
            this.antialias = value;
            this.backgroundPaint.setAntiAlias(value);
            this.backgroundPaint.setFilterBitmap(value);
            this.maskPaint.setAntiAlias(value);
            this.maskPaint.setFilterBitmap(value);
            this.faintPaint.setAntiAlias(value);
            this.faintPaint.setFilterBitmap(value);
            this.invalidate();
        }
    }

    public void setCheckerboardColorId(int value) {
        if (this.checkerboard == null
                || value != this.checkerboardColorId) {
            // The id wraps around the palette length (length 3 with value 4 gives id 1), and
            // panelColors is indexed with the same id, so it must be at least as long as
            // whiteColors.
            this.checkerboardColorId = value % Palette.whiteColors.length;
            int whiteColor = Palette.whiteColors[checkerboardColorId];
            int panelColor = Palette.panelColors[checkerboardColorId];
            checkerboard.setColors(whiteColor, panelColor);
        }
    }

    /**
     * Replaces any previous listener; passing null stops the notifications.
     */
    public void setTrackingDoneListener(
            TrackingDoneListener trackingDoneListener) {
        this.trackingDoneListener = trackingDoneListener;
    }
}
