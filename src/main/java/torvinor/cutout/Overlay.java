/*
 * Holds one placed image layer: a shared bitmap reference, a transform matrix into document space,
 * color-filter params, and caption, note, locked and visible flags. The geometry methods use the
 * bitmap size and the matrix to answer hit tests, bounds, corners and centers. The flip and rotate
 * methods post-concatenate a matrix built about the mapped center. The render methods draw through
 * one static Paint, so initResources must run before any drawing. Params stay shared with an
 * immutable default until the first real change copies them. The overlay is parceled with a
 * version number packed into its visibility flags, and a hash of file name, matrix and params
 * decides when the cached thumbnail is rebuilt.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.CommonUtils;
import com.renmelio.util.FileOps;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.ImmutableDict;
import com.renmelio.util.MatrixUtils;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.ParcelReadable;
import com.renmelio.util.RectHelper;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.Trans2D;

import java.io.InvalidClassException;

public class Overlay implements Parcelable, ParcelReadable, Cloneable
{
    /**
     * Counter for new ids; only the no-arg and file constructors advance it, so overlays built
     * from an id or a parcel keep the id they were given.
     */
    public static int nextId = 0;
    BitmapRef source;
    Bitmap thumbnail;
    /**
     * -1 means no thumbnail has been rendered yet; otherwise it holds the computeHash value the
     * current thumbnail was built from.
     */
    int thumbnailHash;
    public int id;
    public boolean locked;
    public boolean visible;
    public String caption;
    public String note;

    /**
     * Shared by every overlay. Each draw method sets its color filter right before drawing,
     * because the filter from the previous call stays on it.
     */
    static Paint paint = null;

    /**
     * Read only when initResources first builds alphaFilter, as 80 / 255 ≈ 0.31 opacity; changing
     * it afterwards has no effect on that filter.
     */
    public static int alpha = 80;
    static Bitmap checkerboard = null;

    private static final ColorFilterWrapper defaultParams = new ColorFilterWrapper();
    static {
        defaultParams.onResult(false); // make immutable
    }

    /**
     * Starts as the shared immutable default; ensureOwnParams swaps in a private copy before any
     * write, so one overlay's edit never reaches the others.
     */
    public ColorFilterWrapper params = defaultParams;
    public Matrix matrix = new Matrix();

    public static final Parcelable.Creator<Overlay> CREATOR
            = new Parcelable.Creator<Overlay>() {
        public Overlay createFromParcel(Parcel in) { return new Overlay(in); }
        public Overlay[] newArray(int size) { return new Overlay[size]; }
    };

    Overlay() {
        source = null;

        thumbnail = null;
        thumbnailHash = -1;
        locked = false;
        visible = true;
        caption = null;
        note = null;
        id = nextId++;
    }

    Overlay(int id) {
        this.id = id;
        source = null;

        thumbnail = null;
        thumbnailHash = -1;
        locked = false;
        visible = true;
        caption = null;
        note = null;
    }

    Overlay(String file) {
        id = nextId++;
        matrix.reset();
        source = BitmapRef.fromBitmap(BitmapCache.take(file));

        thumbnail = null;
        thumbnailHash = -1;
        locked = false;
        visible = true;
        caption = null;
        note = null;
    }

    /**
     * Defaults are set first because readFromParcel leaves caption and note unset for version 0,
     * and the id of -1 is replaced by the parceled id.
     */
    Overlay(Parcel from) {
        id = -1;
        source = null;

        thumbnail = null;
        thumbnailHash = -1;
        locked = false;
        visible = true;
        caption = null;
        note = null;
        readFromParcel(from);
    }

    static private ColorFilter alphaFilter = null;
    static private ColorFilter selectedFilter = null;
    static private Paint thumbnailPaint = null;

    public static void initResources(Context context) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }

        // Both filters are built under this one check, so selectedFilter is only created together
        // with alphaFilter. The selected filter blends 40% white over the image.
        if (alphaFilter == null) {
            {
                ColorFilterWrapper cf = new ColorFilterWrapper();
                cf.setAlpha(alpha / 255.f);
                alphaFilter = cf.getColorFilter();
            }
            {
                ColorFilterWrapper cf = new ColorFilterWrapper();
                cf.setFillColor(0xffffffff);
                cf.setFillAmount(0.40f);
                selectedFilter = cf.getColorFilter();
            }
        }

        if (thumbnailPaint == null) {
            thumbnailPaint = new Paint();
            // DST_OVER draws the checkerboard only behind what is already there, so it shows
            // through just the transparent pixels of a thumbnail.
            thumbnailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        }
    }

    static public int getCheckerboardWidth(Context context) {
        loadCheckerboard(context);
        return checkerboard.getWidth();
    }

    static public int getCheckerboardHeight(Context context) {
        loadCheckerboard(context);
        return checkerboard.getHeight();
    }

    // loads the checkerboard drawable once
    static private void loadCheckerboard(Context context) {
        if (checkerboard == null) {
            checkerboard = BitmapUtils.decodeResource(context, R.drawable.checkerboard);

            if (checkerboard == null)
                Log.d("Overlay", "R.drawable.checkerboard is missing");
        }
    }

    /**
     * Per-thread scratch objects avoid allocations on every call. A value from one of these caches
     * is overwritten by the next call on the same thread that uses the same cache, so it must not
     * be held across such calls.
     */
    static private ThreadLocal<float[]> matrixValuesCache = new ThreadLocal<float[]>() {
        @Override
        protected float[] initialValue() {
            return new float[9];
        }
    };

    static private ThreadLocal<RectF> rectCache = new ThreadLocal<RectF>() {
        @Override
        protected RectF initialValue() {
            return new RectF();
        }
    };

    // renders the image fitted into the given size; uses :filter: or, if null, the own params
    public Bitmap renderBitmap(int nWidth, int nHeight, ColorFilter filter, int clearColor, Bitmap reuse) {
        // A reused bitmap of the wrong size is recycled here, so the caller must use the returned
        // bitmap and drop its old reference.
        Bitmap bmp = reuse;

        if ((bmp != null) && ((bmp.getWidth() != nWidth) || (bmp.getHeight() != nHeight))) {
            bmp.recycle();
            bmp = null;
        }

        if (bmp == null)
            bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

        bmp.eraseColor(clearColor);

        RectF rectDst = rectCache.get();
        // The document-space bounds are the source rect for the fit; with no bitmap they are empty
        // and the result is just the cleared bitmap.
        fillBounds(rectDst);

        if (rectDst.isEmpty())
            Log.d("Overlay", "createBitmap, bitmap is empty");
        else {
            Canvas canvas = new Canvas(bmp);

            RectF rectSrc = new RectF(0, 0, nWidth, nHeight);
            Matrix mx = matrixCache.get();
            // mx maps the overlay's bounds into the target at 95% scale. preConcat then applies
            // the overlay's own matrix first, so bitmap pixels go bitmap → document → target.
            Trans2D.setRectFitWithScale(rectDst, rectSrc, 0.95f, mx);
            mx.preConcat(matrix);

            if (filter == null)
                filter = params.getColorFilter();

            paint.setColorFilter(filter);
            canvas.drawBitmap(source.getBitmap(), mx, paint);
        }

        return bmp;
    }

    public Boolean setBitmap(Bitmap b) {
        // Releasing first also drops the cached thumbnail, so the next getThumbnail renders the
        // new bitmap.
        release();

        source = BitmapRef.fromBitmap(b);

        caption = null;
        note = null;

        return true;
    }

    void ensureOwnParams() {
        if (!params.isMutable())
            params = params.copy(); // make mutable
    }

    // immutable params are shared as they are, mutable ones go through the cache
    public ColorFilterWrapper copyParams() {
        return !params.isMutable() ? params : paramsCache.obtain(params);
    }

    public void setAlpha(float value) {
        // An unchanged value skips ensureOwnParams, so an overlay keeps sharing the default params
        // until a setter really changes something.
        if (value != getAlpha()) {
            ensureOwnParams();
            params.setAlpha(value);
        }
    }

    public void setSaturation(float value) {
        if (value != getSaturation()) {
            ensureOwnParams();
            params.setSaturation(value);
        }
    }

    public void setHue(float value) {
        if (value != getHue()) {
            ensureOwnParams();
            params.setHue(value);
        }
    }

    public void setTintAmount(float value) {
        if (value != getTintAmount()) {
            ensureOwnParams();
            params.setTintAmount(value);
        }
    }

    public void setPreset(int value) {
        ensureOwnParams();
        params.setPreset(value); // always rewritten, no change check
    }

    // "TintColor"
    public void setTintColor(int color) {
        if (color != getTintColor()) {
            ensureOwnParams();
            params.setTintColor(color);
        }
    }

    public void setFillAmount(float value) {
        if (value != getFillAmount()) {
            ensureOwnParams();
            params.setFillAmount(value);
        }
    }

    // "FillColor"
    public void setFillColor(int value) {
        if (value != getFillColor()) {
            ensureOwnParams();
            params.setFillColor(value);
        }
    }

    public float getAlpha() { return params.getAlpha(); }
    public float getSaturation() { return params.getSaturation(); }
    public float getHue() { return params.getHue(); }
    public float getTintAmount() { return params.getTintAmount(); }
    public int getTintColor() { return params.getTintColor(); }
    public float getFillAmount() { return params.getFillAmount(); }
    public int getFillColor() { return params.getFillColor(); }

    static private ThreadLocal<Matrix> matrixCache = new ThreadLocal<Matrix>() {
        @Override
        protected Matrix initialValue() {
            return new Matrix();
        }
    };

    static private ThreadLocal<float[]> pointCache = new ThreadLocal<float[]>()
    {
        @Override
        protected float[] initialValue() {
            return new float[2];
        }
    };

    public void mapCenter(Matrix into, PointF centerPos) {
        // Leaves centerPos untouched when there is no bitmap, so callers keep whatever value they
        // passed in.
        Bitmap bmp = source == null ? null : source.getBitmap();

        if (bmp != null) {
            float[] pt = pointCache.get();
            pt[0] = bmp.getWidth() / 2.0f;
            pt[1] = bmp.getHeight() / 2.0f;

            // Maps the bitmap center through the overlay matrix into document space, then
            // optionally through into, such as a view matrix.
            matrix.mapPoints(pt);

            if (into != null)
                into.mapPoints(pt);

            centerPos.x = pt[0];
            centerPos.y = pt[1];
        }
    }

    public void fillCenter(PointF position) {
        mapCenter(null, position);
    }

    public int getAlphaAt(float x, float y, Matrix selfViewMatrix) {
        Bitmap bmp = getBitmap();

        if (bmp == null)
            return -1;

        Matrix full = matrixCache.get();
        // full becomes inverse(matrix) × selfViewMatrix. A point is mapped by selfViewMatrix first
        // and then by the inverse matrix, ending in bitmap pixel coordinates.
        matrix.invert(full);
        full.preConcat(selfViewMatrix);

        float[] pt = pointCache.get();
        pt[0] = x;
        pt[1] = y;
        full.mapPoints(pt);

        // The int cast truncates the fraction, so a point at (12.7, 3.2) samples pixel (12, 3).
        // Results outside the bitmap, or no bitmap at all, give -1; otherwise the alpha is 0–255.
        int px = (int) pt[0];
        int py = (int) pt[1];
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        return (px < 0) || (py < 0) || (px >= width) || (py >= height)
                ? -1
                : Color.alpha(bmp.getPixel(px, py));
    }

    void markDirty() {
        if (source != null)
            source.persist = true;
    }

    // update this method when adding new state
    public int computeHash() {
        // Combines the file name, a CRC of the normalized matrix and the params hash by XOR.
        // Caption, note, locked and visible are not part of it, so changing them does not rebuild
        // the thumbnail.
        return source == null
                ? 0
                : FileOps.getFileName(source.getPath()).hashCode()
                ^ MatrixUtils.crcNormalizedMatrix(matrix) ^ params.hashCode();
    }

    public boolean intersects(RectF br) {
        RectF bounds = rectCache.get();
        fillBounds(bounds);
        // With no bitmap the bounds are empty, so the overlay never intersects anything.
        return bounds.isEmpty() ? false : br.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    void release() {
        if (source != null) {
            source.release();
            source = null;
        }
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
            // The hash is reset along with the thumbnail, so getThumbnail cannot treat a stale
            // hash as a match.
            thumbnailHash = -1;
        }
    }

    @Override
	protected Object clone() {
        // The clone keeps this overlay's id rather than taking a new one from nextId.
        Overlay o = new Overlay(id);
        o.matrix.set(matrix);
        o.params = copyParams();
        // The clone shares the same BitmapRef instance and calls retain on it, which pairs with
        // the release each overlay issues in release().
        o.source = source;

        if (o.source != null)
            o.source.retain();

        o.locked = locked;
        o.visible = visible;
        o.caption = caption;
        o.note = note;

        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        Overlay rhs = (Overlay) o;

        return source == rhs.source && matrix.equals(rhs.matrix) && params.equals(rhs.params)
                && CommonUtils.equalsNullSafe(caption, rhs.caption)
                && CommonUtils.equalsNullSafe(note, rhs.note);
    }

    // mode 0: own params, 1: alpha filter, 2: selection highlight, other: no filter
    void drawWithFilter(Canvas canvas, int filterMode, Matrix canvasMatrix) {
        Bitmap bmp = source == null ? null : source.getBitmap();

        if (bmp != null) {
            switch (filterMode) {
                case 0: {
                    paint.setColorFilter(params.getColorFilter());
                    break;
                }
                case 1: {
                    paint.setColorFilter(alphaFilter);
                    break;
                }
                case 2: {
                    paint.setColorFilter(selectedFilter);
                    break;
                }
                default: {
                    paint.setColorFilter(null);
                    break;
                }
            }

            Matrix mx = matrixCache.get();
            // mx = canvasMatrix × matrix: the overlay transform is applied first, then the canvas
            // transform.
            mx.setConcat(canvasMatrix, matrix);
            canvas.drawBitmap(bmp, mx, paint);
        }
    }

    public Bitmap getBitmap() {
        return source == null ? null : source.getBitmap();
    }

    public String getPath() {
        return source == null ? null : source.getPath();
    }

    public Bitmap renderInto(Bitmap into) {
        // Draws at the bitmap's own pixel size with only the color params applied. The overlay
        // matrix is ignored, and a mismatched into bitmap is recycled, as in renderBitmap.
        Bitmap source = getBitmap();

        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bmp = into;

        if ((bmp != null) && ((bmp.getWidth() != width) || (bmp.getHeight() != height))) {
            bmp.recycle();
            bmp = null;
        }

        if (bmp == null)
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bmp.eraseColor(0);

        Canvas canvas = new Canvas(bmp);
        paint.setColorFilter(params.getColorFilter());
        canvas.drawBitmap(source, 0, 0, paint);
        // Detaches the canvas from the bitmap so the returned bitmap is no longer tied to it.
        canvas.setBitmap(null);
        return bmp;
    }

    public Bitmap getThumbnail(Context context) {
        int hash = computeHash();

        if ((thumbnail != null) && (thumbnailHash == hash))
            return thumbnail;

        Log.d("Overlay", "HASHCODE, object " + id + ", generate new thumbnail");

        // The hash is stored before rendering. The old thumbnail is handed in as the reuse bitmap,
        // so it is redrawn in place when the checkerboard size is unchanged.
        thumbnailHash = hash;
        loadCheckerboard(context);

        // Renders into a transparent bitmap the size of the checkerboard, using the overlay's own
        // params, because the filter argument is null.
        thumbnail = renderBitmap(checkerboard.getWidth(), checkerboard.getHeight(), null, 0, thumbnail);
        new Canvas(thumbnail).drawBitmap(checkerboard, 0, 0, thumbnailPaint);
        return thumbnail;
    }

    /**
     * Holds up to 256 entries, used by copyParams to obtain a ColorFilterWrapper for mutable
     * params.
     */
    static protected ImmutableDict<ColorFilterWrapper> paramsCache = new ImmutableDict<ColorFilterWrapper>(256);

    @Override
    public void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        matrix = ParcelHelper.readMatrix(parcel);

        // Read unconditionally because writeToParcel always writes two floats here. For version 2
        // they are zeros, and params.readFromParcel below overwrites them.
        float alpha = parcel.readFloat();
        float saturation = parcel.readFloat();

        if (parcel.readInt() != 0) {
            String path = parcel.readString();

            // Relative names, such as the bare file names writeToParcel writes, are resolved
            // against the project temp directory.
            if (!path.startsWith("/"))
                path = ProjectEnv.getTempDir() + "/" + path;

            source = BitmapRef.fromPath(path);
        }

        locked = parcel.readInt() != 0;

        int visibilityFlags = parcel.readInt();
        visible = (visibilityFlags & 1) != 0;

        // Bit 0 is visibility and the higher bits hold the format version: writeToParcel writes 4
        // | 1 = 5 for a visible overlay, giving visible = true and version = 5 >> 1 = 2.
        int version = visibilityFlags >> 1;

        caption = null;
        note = null;

        // Must come before the two sets, since params may still be the shared immutable default.
        ensureOwnParams();
        params.setAlpha(alpha);
        params.setSaturation(saturation);

        // Version 0 carries only alpha and saturation, version 1 adds caption and note, and
        // version 2 adds the full params block.
        if (version >= 1)
        {
            caption = ParcelHelper.readNullableString(parcel);
            note = ParcelHelper.readNullableString(parcel);

            if (version >= 2) {
                try {
                    params.readFromParcel(parcel);
                } catch (InvalidClassException e) {
                    e.printStackTrace();
                    AppUtils.abort();
                }
            }
        }
    }

    public void flipHorizontal() {
        if (getBitmap() != null) {
            PointF pos = new PointF();

            fillCenter(pos);

            // Row-major 3×3 values as Matrix.setValues expects: x' = -x + 2·cx and y' = y. The
            // mapped center maps to itself; with cx = 30, x = 10 goes to 50.
            float lm[] = matrixValuesCache.get();

            lm[0] = -1.0f;
            lm[1] = 0;
            lm[2] = pos.x * 2.0f;
            lm[3] = 0;
            lm[4] = 1;
            lm[5] = 0;
            lm[6] = 0; lm[7] = 0; lm[8] = 1;

            Matrix mx = new Matrix();
            mx.setValues(lm);
            // postConcat applies the flip after the existing matrix, in document space, so the
            // overlay mirrors about its current on-screen center.
            matrix.postConcat(mx);
        }
    }

    public void flipVertical() {
        if (getBitmap() != null) {
            PointF pos = new PointF();

            fillCenter(pos);

            float lm[] = matrixValuesCache.get();

            lm[0] = 1.0f;
            lm[1] = 0;
            lm[2] = lm[3] = 0.0f;
            lm[4] = -1.0f;
            // y' = -y + 2·cy; with cy = 40, y = 10 goes to 70, and the center row stays put.
            lm[5] = pos.y * 2.0f;
            lm[6] = 0.0f; lm[7] = 0.0f; lm[8] = 1.0f;

            Matrix mx = new Matrix();
            mx.setValues(lm);
            matrix.postConcat(mx);
        }
    }

    public void rotate(float rads) {
        if ((rads != 0.0f) && (getBitmap() != null)) {
            PointF pos = new PointF();
            fillCenter(pos);

            float cosAlpha = (float) Math.cos(rads);
            float sinAlpha = (float) Math.sin(rads);
            float lm[] = matrixValuesCache.get();

            lm[0] = cosAlpha;
            lm[1] = -sinAlpha;
            // Translation terms keep the center fixed. For center (50, 20) and rads = π/2, x' = 70
            // - y and y' = x - 30, so (50, 20) maps to itself.
            lm[2] = -cosAlpha * pos.x + sinAlpha * pos.y + pos.x;
            lm[3] = sinAlpha;
            lm[4] = cosAlpha;
            lm[5] = -sinAlpha * pos.x - cosAlpha * pos.y + pos.y;
            lm[6] = 0.0f; lm[7] = 0.0f; lm[8] = 1.0f;

            Matrix mx = new Matrix();
            mx.setValues(lm);
            matrix.postConcat(mx);
        }
    }

    // point 0 = (0,0)
    // point 1 = (pixelWidth, 0)
    // point 2 = (pixelWidth, pixelHeight)
    // point 3 = (0, pixelHeight)
    public boolean computeCorners(Matrix extMatrix, FloatPoint[] corners) {
        // corners must hold at least four non-null FloatPoints; they are filled in the order
        // listed above and mapped by extMatrix × matrix.
        int height;
        int width;
        Bitmap bmp = source == null ? null : source.getBitmap();

        if (bmp == null)
            return false;

        Matrix mx = matrixCache.get();
        mx.setConcat(extMatrix, matrix);
        width = bmp.getWidth();
        height = bmp.getHeight();
        corners[0].set(0, 0);
        corners[1].set(width, 0);
        corners[2].set(width, height);
        corners[3].set(0, height);
        FloatPoint.mapPoints(corners, mx);
        return true;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(id);
        ParcelHelper.writeMatrix(dst, matrix);

        // Placeholders for the alpha and saturation slots kept by the format; the real values
        // travel in the params block written last.
        dst.writeFloat(0.0f);
        dst.writeFloat(0.0f);

        // A source without a path is written as absent, so it comes back from the parcel with a
        // null source. Only the file name is stored, and readFromParcel resolves it against the
        // temp directory.
        boolean bSource = source != null && source.path != null;
        dst.writeInt(bSource ? 1 : 0);

        if (bSource) {
            dst.writeString(FileOps.getFileName(source.path));
        }

        dst.writeInt(locked ? 1 : 0);

        // The constant 4 encodes version 2 in the bits above the visibility bit.
        int visibilityFlags = 4 | (visible ? 1 : 0);
        dst.writeInt(visibilityFlags);
        ParcelHelper.writeNullableString(dst, caption);
        ParcelHelper.writeNullableString(dst, note);
        params.writeToParcel(dst, 0);
    }

    public boolean normalize() {
        boolean changed = false;
        Bitmap bmp = getBitmap();

        if (Trans2D.hasTransformFlags(matrix, 28)) {
            // bake the transform and the color params into a new bitmap
            ResizeRule rule = ResizeRule.maxArea(BitmapUtils.maxPixels);
            // The matrix and color filter are baked into a new bitmap limited to
            // BitmapUtils.maxPixels. That is why params return to the default afterwards: the
            // color is already in the pixels.
            Bitmap bitmap = BitmapUtils.renderTransformed(bmp, matrix, rule, params.getColorFilter(), matrix);

            AppUtils.check(bitmap != null);
            // release drops the old source and the cached thumbnail before the new bitmap is
            // installed.
            release();
            source = BitmapRef.fromBitmap(bitmap);
            caption = null;
            note = null;
            params = defaultParams;
            changed = true;
            Analytics.logEvent("ResetBoundRect");
        } else {
            // crop to the opaque area
            Rect opaqueBox = new Rect();

            if (Raster.findOpaqueRect(bmp, opaqueBox)) {
                if ((opaqueBox.left != 0) || (opaqueBox.top != 0)
                        || (opaqueBox.right != bmp.getWidth()) || (opaqueBox.bottom != bmp.getHeight())) {
                    changed = true;

                    // The crop happens only when the opaque box differs from the full bitmap; when
                    // findOpaqueRect returns false nothing changes.
                    Bitmap cutBitmap = Bitmap.createBitmap(bmp, opaqueBox.left, opaqueBox.top, opaqueBox.width(), opaqueBox.height());

                    release();
                    source = BitmapRef.fromBitmap(cutBitmap);
                    // preTranslate keeps the cropped pixels where they were. With an opaque box
                    // starting at (10, 5), the new pixel (0, 0) is shifted to (10, 5) before the
                    // old matrix maps it.
                    matrix.preTranslate(opaqueBox.left, opaqueBox.top);
                    caption = null;
                    note = null;
                }
            }
        }

        return changed;
    }

    public void transformBounds(RectF rect) {
        Bitmap bmp = source == null ? null : source.getBitmap();

        // Grows rect to include this overlay's mapped bounds, so it can accumulate the bounds of
        // several overlays; with no bitmap rect is left unchanged.
        if (bmp != null)
            RectHelper.unionBitmapBounds(bmp, matrix, rect);
    }

    public float getAreaScale() {
        Bitmap bmp = source == null ? null : source.getBitmap();

        if (bmp == null)
            return 1.0f;

        RectF bounds = rectCache.get();
        RectHelper.mapBitmapBoundsInto(bmp, matrix, bounds);

        float area = bounds.width() * bounds.height();
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float bitmapArea = width * height;

        // Linear scale from the bounding-box area: a 100×50 bitmap scaled by 2 has bounds of
        // 200×100, and sqrt(20000 / 5000) = 2. Rotation enlarges the box, so the value then
        // exceeds the pure scale.
        return (float) Math.sqrt(area / bitmapArea);
    }

    public void fillBounds(RectF bounds) {
        Bitmap bmp = source == null ? null : source.getBitmap();

        if (bmp == null)
            bounds.setEmpty();
        else
            RectHelper.mapBitmapBoundsInto(bmp, matrix, bounds);
    }
}
