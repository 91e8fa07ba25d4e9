package com.renmelio.blend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.util.AppUtils;
import com.renmelio.util.RectHelper;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.Trans2D;

/**
 * Renders src and dst, each placed by its own matrix, into one output bitmap sized to the chosen
 * region, then blends them. Every call on an instance shares its canvas, paint and scratch bitmap,
 * so calls on the same instance must not overlap.
 */
public class Compositor {

    /**
     * Indexed by the low byte of the mode. Positions must stay aligned with clipFlags and with the
     * codes in toPorterDuffMode.
     */
    public static final String[] blendModeNames = {
        "Seamless", "Multiply", "Screen", "Darken", "Lighten", "Dissolve", "ColorBurn", "LinearBurn",
        "ColorDodge", "LinearDodge", "Overlay", "HardLight", "LinearLight", "PinLight", "Difference",
        "Exclusion", "Hue", "Saturation", "Color", "Luminosity", "Subtract", "Division", "Add",
        "Dst", "DstAtop", "DstIn", "DstOut", "DstOver", "Src", "SrcAtop", "SrcIn", "SrcOut", "SrcOver",
        "Xor", "Product", "Clear",
    };

    // Mode codes accepted by Raster.blend
    private static final int [] blendModeCodes = {
        0, 35, 23, 28, 32, 27, 30, 25, 31, 26, 29, 24, 15, 22, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        12, 13, 15, 14, 16, 17, 18, 19, 20, 21, 34,
    };

    /**
     * True when mode appears anywhere in blendModeCodes.
     */
    private static boolean isSupportedMode(int mode) {
        boolean res = false;
        for (int i = 0; i < blendModeCodes.length; ++i) {
            if (blendModeCodes[i] == mode) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Only the low byte counts. Codes without a Java-layer mapping return CLEAR, which composite
     * reads as "not handled here".
     */
    private static PorterDuff.Mode toPorterDuffMode(int mode) {
        PorterDuff.Mode res = PorterDuff.Mode.CLEAR;

        switch (mode & 0xFF) {
            // runs in Java layer
            case 23: res = PorterDuff.Mode.DST;  break;
            case 24: res = PorterDuff.Mode.DST_ATOP;  break;
            case 25: res = PorterDuff.Mode.DST_IN;  break;
            case 26: res = PorterDuff.Mode.DST_OUT;  break;
            case 27: res = PorterDuff.Mode.DST_OVER;  break;
            case 28: res = PorterDuff.Mode.SRC;  break;
            case 29: res = PorterDuff.Mode.SRC_ATOP;  break;
            case 30: res = PorterDuff.Mode.SRC_IN;  break;
            case 31: res = PorterDuff.Mode.SRC_OUT;  break;
            case 32: res = PorterDuff.Mode.SRC_OVER;  break;
            case 33: res = PorterDuff.Mode.XOR;  break;
            // defaults to Mode.CLEAR
            case 35: break;
            default:
                break;
        }

        return res;
    }

    // Clip bits forced by each mode, combined with the caller's bits 8-15.
    // 0x100: dst bounds, 0x200: src bounds, 0x300: both, 0x400: src bounds with dst cut out.
    private static final int[] clipFlags = {
        // runs in Raster.blend
        0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0,
        // runs in Java layer
        0x200, /* dst */
        0x100, /* dstAtop */
        0x300, /* dstIn */
        0x200, /* dstOut */
        0, /* dstOver */
        0x100, /* src */
        0x200, /* srcAtop */
        0x300, /* srcIn */
        0x100, /* srcOut */
        0, /* srcOver */
        0, /* xor */
        // runs in Raster.blend
        0x300, /* product */
        0, /* clear */
    };

    private Canvas canvas;
    private Paint paint;
    private Bitmap scratchBitmap;

    public Compositor() {
        canvas = new Canvas();
        paint = new Paint();
        scratchBitmap = null;
    }

    /*
     * @param mode Blend mode in the low byte, clip bits in bits 8-15, 0x10000 for a checkerboard background.
     * @param inverseOut Receives the inverse of the input-to-output transform.
     * @param opacity Opacity for Raster.blend.
     * @param out If out's size matches, it's reused as the output. Will be recycled if mismatch occurs.
     */
    public Bitmap composite(int mode, Bitmap src, Matrix srcMatrix,
                            Bitmap dst, Matrix dstMatrix, ResizeRule resizeRule, Matrix inverseOut, float opacity, Bitmap out) {

        int modeBits = mode & 0xFF;

        // Clear produces no image: the passed-in out is recycled and null is returned.
        if (modeBits == 35) { // Clear
            if (out != null) out.recycle();
            out = null;

            return out;
        }

        // The 0x10000 background bit is masked off here, so it never reaches the clip switch.
        int clip = 0xFF00 & mode;
        int modeClip = clip | clipFlags[modeBits];

        float scaleSrc = Trans2D.getScaleAt(src.getWidth(), src.getHeight(), srcMatrix);
        float scaleDst = Trans2D.getScaleAt(dst.getWidth(), dst.getHeight(), dstMatrix);
        // Output resolution follows the input with the smaller scale. Scales 0.5 and 2 give 1/0.5
        // = 2, so a 100x50 region asks resizeRule for 200x100.
        float scale = 1.f/ Math.min(scaleSrc, scaleDst);
        RectF region = new RectF();
        RectHelper.mapBitmapBoundsInto(dst, dstMatrix, region);
        RectF tmpRect = new RectF();
        RectHelper.mapBitmapBoundsInto(src, srcMatrix, tmpRect);
        // Only 0, 0x100, 0x200, 0x300 and 0x400 are handled. Any other value fails the check, for
        // example 0x400 with a mode that forces 0x100.
        switch (modeClip) {
            case 0:
                region.union(tmpRect);
                break;
            case 0x100:
                break;
            case 0x200:
            case 0x400:
                region = tmpRect;
                break;
            case 0x300:
                region.intersect(tmpRect);
                break;
            default:
                AppUtils.check(false, "unknown clip mode");
                region = null;
                break;
        }
        Point newSize = resizeRule.computeSize(
            Math.round(region.width() * scale), Math.round(region.height() * scale));
        int w = newSize.x;
        int h = newSize.y;

        // Construct input to output transform.
        Matrix dstToNewDstMat = new Matrix();
        // Maps the region onto the w by h output. Both input matrices are post-concatenated with
        // it below.
        Trans2D.setRectFitWithScale(region, new RectF(0.f, 0.f, w, h), 1.0f, dstToNewDstMat);
        if (inverseOut != null) dstToNewDstMat.invert(inverseOut);

        if (out != null && (out.getWidth() != w || out.getHeight() != h)) {
            out.recycle();
            out = null;
        }
        if (out == null) {
            out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        Matrix newSrcMat = new Matrix(srcMatrix);
        newSrcMat.postConcat(dstToNewDstMat);

        Matrix newDstMat = new Matrix(dstMatrix);
        newDstMat.postConcat(dstToNewDstMat);

        // render filtered pixels to out for input=src|dst, output=out
        // out: src
        out.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(out);
        canvas.drawBitmap(src, newSrcMat, null);

        // scratch: dst
        if (scratchBitmap != null && (scratchBitmap.getWidth() != w || scratchBitmap.getHeight() != h)) {
            scratchBitmap.recycle();
            scratchBitmap = null;
        }
        if (scratchBitmap == null) {
            scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Erased because reused scratch still holds the last call's pixels, and dst need not cover
        // the whole output.
        scratchBitmap.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(scratchBitmap);
        canvas.drawBitmap(dst, newDstMat, null);

        PorterDuff.Mode pdMode = toPorterDuffMode(modeBits);

        // The drawn bitmap is PorterDuff's source, so here dst is the source and src, already on
        // out, is the destination. PorterDuff.Mode.DST therefore keeps the src input.
        if (pdMode != PorterDuff.Mode.CLEAR) {
            // out: src + dst
            canvas.setBitmap(out);
            paint.setXfermode(new PorterDuffXfermode(pdMode));
            canvas.drawBitmap(scratchBitmap, 0.f, 0.f, paint);
        } else if (isSupportedMode(modeBits)) {
            long startTime = System.currentTimeMillis();
            Raster.blend(Compositor.blendModeNames[modeBits], out, scratchBitmap, opacity);
            long runTime = System.currentTimeMillis() - startTime;
            Log.d("Blend","mode = " + Integer.toHexString(mode) + ", ndk blend runtime = " + runTime);
        } else {
            Log.d("Blend","blend mode " + modeBits + ":" + Compositor.blendModeNames[modeBits] + " undefined");
            // out: default, src
            canvas.setBitmap(out);
            // A null paint avoids the xfermode left on the shared paint by earlier draws. Here dst
            // is drawn plainly over src.
            canvas.drawBitmap(scratchBitmap, 0.f, 0.f, null);
        }

        // Runs only when the caller asked for dst bounds and the mode didn't already force them.
        // It must run while scratch still holds dst, because the src clip below overwrites it.
        if ((clipFlags[modeBits] & 0x100) == 0 && (modeClip & 0x100) != 0) {
            // out: dst -> clip(src+dst)
            canvas.setBitmap(out);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(scratchBitmap, 0.f, 0.f, paint);
        }

        // Removes the result wherever dst has coverage, leaving src bounds minus dst.
        if (modeClip == 0x400) {
            // out: (src+dst) -> clip(src+dst)
            canvas.setBitmap(out);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(scratchBitmap, 0.f, 0.f, paint);
        }

        // Scratch is redrawn with src, so DST_IN keeps the result only where src has coverage.
        if ((clipFlags[modeBits] & 0x200) == 0 && (modeClip & 0x200) != 0) {
            // scratch: src
            scratchBitmap.eraseColor(Color.TRANSPARENT);
            canvas.setBitmap(scratchBitmap);
            canvas.drawBitmap(src, newSrcMat, null);

            // out: src -> clip(src+dst)
            canvas.setBitmap(out);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(scratchBitmap, 0.f, 0.f, paint);
        }

        // After the swap, the returned bitmap holds the checkerboard. The bitmap passed in as out
        // becomes this instance's scratch, to be recycled by a later size change or by
        // releaseScratch.
        if ((mode & 0x00010000) != 0) {
            // debug checkerboard background
            scratchBitmap = Raster.checkerBoard(w, h, Color.WHITE, Color.LTGRAY, scratchBitmap);
            canvas.setBitmap(scratchBitmap);
            canvas.drawBitmap(out, 0.f, 0.f, null);

            // swap memory
            Bitmap tmpBmp = scratchBitmap;
            scratchBitmap = out;
            out = tmpBmp;
        }

        return out;
    }

    // Recycle scratch memory in order to release memory earlier
    public void releaseScratch() {
        if (scratchBitmap != null) {
            scratchBitmap.recycle();
            scratchBitmap = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Only reports: scratch is not recycled here.
        super.finalize();
        if (scratchBitmap != null) {
            // For efficiency, please use the blend objects sparingly.
            // If need to discard the blend, make sure to call releaseScratch() first.
            AppUtils.check(false);
        }
    }
}
