/*
 * Geometry on android.graphics.Matrix values: measuring scale and determinant, testing which kinds
 * of transform a matrix holds, building fit, rect-to-rect, similarity, affine and perspective
 * matrices from rects or point pairs, blending matrices, and splitting one into translation,
 * rotation and scales. Most methods copy the nine values into per-thread scratch arrays, compute
 * there and write back with setValues. findAffine and findHomography pack points into scratch
 * arrays, and computeAffine or computeHomography sets up a linear system that solveLinear solves
 * in place. The result matrix changes only when that solve succeeds.
 */
package com.renmelio.util;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class Trans2D {
    /**
     * Per-thread nine-float buffers in getValues order, reused so that calls don't allocate. Three
     * separate buffers let one method hold two inputs and an output at once, as interpolate does.
     * A buffer's content lasts only until the next method on the same thread uses it.
     */
    private static ThreadLocal<float[]> scratchValues = new ThreadLocal<float[]>() {
        private float[] createValues() {
            return new float[9];
        }

        protected float[] initialValue() {
            return this.createValues();
        }
    };
    private static ThreadLocal<float[]> scratchValues2 = new ThreadLocal<float[]>() {
        private float[] createValues() {
            return new float[9];
        }

        protected float[] initialValue() {
            return this.createValues();
        }
    };
    private static ThreadLocal<float[]> scratchValues3 = new ThreadLocal<float[]>() {
        private float[] createValues() {
            return new float[9];
        }

        protected float[] initialValue() {
            return this.createValues();
        }
    };
    /**
     * Per-thread rects; setRectToRectFit needs both at once, for the converted source and
     * destination.
     */
    private static ThreadLocal<RectF> scratchRect = new ThreadLocal<RectF>() {
        private RectF createRect() {
            return new RectF();
        }

        protected RectF initialValue() {
            return this.createRect();
        }
    };
    private static ThreadLocal<RectF> scratchRect2 = new ThreadLocal<RectF>() {
        private RectF createRect() {
            return new RectF();
        }

        protected RectF initialValue() {
            return this.createRect();
        }
    };
    private static final float SQRT_2 = (float) Math.sqrt(2.0f);

    public static float getScaleAt(int x, int y, Matrix m) {
        float scale;
        float[] v = scratchValues.get();
        m.getValues(v);
        // Without perspective the result is the square root of the absolute 2x2 determinant, which
        // is the linear scale of areas, and x and y are ignored. A uniform scale by 3 gives
        // sqrt(9) = 3.
        if (v[6] == 0.0f && v[7] == 0.0f) {
            scale = v[0] * v[4];
            double d = Math.abs(scale - v[1] * v[3]);
            scale = (float) Math.sqrt(d);
        } else {
            // With perspective, (x,0), (x,y) and (0,y) are mapped, each divided by g x + h y + 1,
            // and the origin is taken as (v[2], v[5]). The result is the fourth root of the
            // product of the two squared mapped diagonals over (x^2 + y^2)^2. That is the
            // geometric mean of how far each diagonal stretched.
            float x0 = v[2];
            float y0 = v[5];
            float h1 = (v[6] * x) + 1.0f;
            float xa = ((v[0] * x) + v[2]) / h1;
            float ya = ((v[3] * x) + v[5]) / h1;
            h1 = ((v[6] * x) + (v[7] * y)) + 1.0f;
            float xb = (((v[0] * x) + (v[1] * y)) + v[2]) / h1;
            float yb = (((v[3] * x) + (v[4] * y)) + v[5]) / h1;
            h1 = (v[7] * y) + 1.0f;
            float xc = ((v[1] * y) + v[2]) / h1;
            float yc = ((v[4] * y) + v[5]) / h1;
            float dxp = xb - x0;
            float dyp = yb - y0;
            float dxpp = xc - xa;
            float dypp = yc - ya;
            h1 = (x * x) + (y * y);
            scale = (float) Math.pow((((dxp * dxp) + (dyp * dyp)) * ((dxpp * dxpp) + (dypp * dypp))) / h1 / h1, 0.25d);
        }
        return scale;
    }

    /**
     * Samples at (1, 1); for a matrix without perspective the point has no effect.
     */
    public static float getScale(Matrix matrix) {
        return getScaleAt(1, 1, matrix);
    }

    /**
     * Dividing all nine values by values[8] keeps the same projective map: values 2,0,0, 0,2,0,
     * 0,0,2 become the identity.
     */
    public static void normalizeHomogeneous(Matrix m) {
        float[] values = scratchValues.get();
        m.getValues(values);
        int i = 0;
        while (i < 8) {
            values[i] = values[i] / values[8];
            i++;
        }
        values[8] = 1.0f;
        m.setValues(values);
    }

    public static float getDeterminant(Matrix m) {
        float[] v = scratchValues3.get();
        m.getValues(v);
        // v[8] times the upper-left 2x2 minor is the whole determinant when v[6] and v[7] are
        // zero; the added cofactor terms complete the expansion along the bottom row.
        float det = v[8] * ((v[0] * v[4]) - (v[1] * v[3]));
        // the perspective terms only matter when the perspective row is set
        if (!(v[6] == 0.0f && v[7] == 0.0f)) {
            det += (v[6] * ((v[1] * v[5]) - (v[2] * v[4]))) - (((v[0] * v[5]) - (v[3] * v[2])) * v[7]);
        }
        return det;
    }

    /**
     * Compares det squared with 1e-10, which means |det| below 1e-5. A uniform scale by 0.001 has
     * det 1e-6 and counts as degenerate.
     */
    public static boolean isDegenerate(Matrix m) {
        return getDeterminant(m) * getDeterminant(m) < 1.0E-10d;
    }

    /**
     * When matrix is, within tolerance, a uniform scale without rotation or skew, it is copied
     * into result and false is returned; translation and perspective are not examined. Otherwise
     * result becomes a uniform scale s plus a translation, and true is returned.
     */
    public static boolean normalizeMatrix(Rect srcRect, Matrix matrix, Matrix result) {
        float[] values = scratchValues.get();
        matrix.getValues(values);
        // The tolerance is 1e-5 times the geometric mean of the diagonal scales. If their product
        // is negative, the square root is NaN, every comparison fails and the matrix is rebuilt.
        float epsilon = (float) (Math.sqrt(values[0] * values[4]) * 1.0E-5d);
        boolean needFixing = !(isWithinTolerance(values[0] - values[4], epsilon) && isWithinTolerance(values[1], epsilon) && isWithinTolerance(values[3], epsilon));
        if (needFixing) {
            FloatPoint[] fp = FloatPoint.fromRect(srcRect);
            FloatPoint.mapPoints(fp, matrix);
            FloatPoint mean = FloatPoint.centroid(fp);
            float area = FloatPoint.fanArea(fp);
            // s is the square root of fanArea of the mapped corners over the source area, so 400
            // for a 10 by 10 source gives s = 2.
            float s = (float) Math.sqrt(area / (srcRect.width() * srcRect.height()));
            result.setScale(s, s);
            // Puts the center of a source-sized rect at the origin, once scaled, onto mean. A 10
            // by 10 rect with s = 2 spans 0..20, so its center 10,10 moves to mean.
            result.postTranslate(mean.x - ((srcRect.width() * s) / 2.0f), mean.y - ((srcRect.height() * s) / 2.0f));
        } else if (matrix != result) {
            result.set(matrix);
        }
        return needFixing;
    }

    private static boolean isWithinTolerance(float value, float tolerance) {
        if (value < 0.0f) {
            value = -value;
        }
        return value <= tolerance;
    }

    private static boolean isWithinEpsilon(float value, float epsilon) {
        return Math.abs(value) <= epsilon;
    }

    /**
     * Needs exactly four pairs, and any other count returns false without touching result. Points
     * are interleaved as x0, y0, x1, y1 and so on in the first eight slots of the scratch buffers.
     */
    public static boolean findHomography(FloatPoint[] src, FloatPoint[] dst, Matrix result) {
        boolean success = false;
        if (src.length == 4 && dst.length == 4) {
            int i;
            float[] srcValues = scratchValues.get();
            float[] dstValues = scratchValues2.get();
            for (i = 0; i < 4; i++) {
                srcValues[i * 2] = src[i].x;
                srcValues[(i * 2) + 1] = src[i].y;
                dstValues[i * 2] = dst[i].x;
                dstValues[(i * 2) + 1] = dst[i].y;
            }
            float[] matrixResult = scratchValues3.get();
            success = computeHomography(srcValues, dstValues, matrixResult);
            if (success) {
                result.setValues(matrixResult);
            }
        }
        return success;
    }

    /**
     * Takes three or four point pairs. computeAffine receives the float count, n*2.
     */
    public static boolean findAffine(FloatPoint[] src, FloatPoint[] dst, Matrix result) {
        int n = src.length;
        AppUtils.check(n == 3 || n == 4);
        AppUtils.check(dst.length == n);
        float[] srcValues = scratchValues.get();
        float[] dstValues = scratchValues2.get();
        for (int i = 0; i < n; i++) {
            srcValues[i * 2] = src[i].x;
            srcValues[(i * 2) + 1] = src[i].y;
            dstValues[i * 2] = dst[i].x;
            dstValues[(i * 2) + 1] = dst[i].y;
        }
        float[] matrixResult = scratchValues3.get();
        boolean success = computeAffine(srcValues, dstValues, n * 2, matrixResult);
        if (success) {
            result.setValues(matrixResult);
        }
        return success;
    }

    /**
     * Returns true when any requested bit matches. Bit 64 matches a matrix whose first eight
     * values have a squared sum at most 1e-5. Bit 16 matches nonzero perspective. Bit 8 matches
     * v[0] differing from v[4] or v[1] from -v[3], so not rotation times uniform scale. Bit 4
     * matches nonzero skew terms. Bit 2 matches v[0] other than 1. Bit 1 matches nonzero
     * translation. Bit 32 always gives true. Near zero means within 1e-10, so a translation by 5,3
     * asked with 1|2 gives true.
     */
    public static boolean hasTransformFlags(Matrix m, int flags) {
        float[] v = scratchValues.get();
        m.getValues(v);
        boolean translated = true;
        if ((flags & 64) != 0) {
            float rsq = 0.0f;
            for (int i = 0; i < 8; i++) {
                rsq += v[i] * v[i];
            }
            if (isWithinEpsilon(rsq, 1.0E-5f)) {
                return true;
            }
        }
        if ((flags & 16) != 0 && (!isNearZero(v[6]) || !isNearZero(v[7]))) {
            return true;
        }
        if ((flags & 8) != 0 && (!isNearZero(v[0] - v[4]) || !isNearZero(v[1] + v[3]))) {
            return true;
        }
        if ((flags & 4) != 0 && (!isNearZero(v[1]) || !isNearZero(v[3]))) {
            return true;
        }
        if ((flags & 2) != 0 && !isNearZero(v[0] - 1.0f)) {
            return true;
        }
        // translated stays true only when bit 1 was asked and v[2] or v[5] is not near zero.
        if ((flags & 1) == 0 || (isNearZero(v[2]) && isNearZero(v[5]))) {
            translated = false;
        }
        if (translated || (flags & 32) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isNearZero(float x) {
        return isWithinEpsilon(x, 1.0E-10f);
    }

    /**
     * Fits a w by h content inside a width by height box at the largest size, times scale, by
     * moving the content center to the origin, scaling, then moving it to the box center. For
     * 200x100 into 100x100, s = 0.5 because 0.5 * 100 fits the height. A zero w or h gives the
     * identity.
     */
    public static void setCenteredScale(float w, float h, float width, float height, float scale, Matrix result) {
        if (w == 0.0f || h == 0.0f) {
            result.reset();
            return;
        }
        result.setTranslate((-w) / 2.0f, (-h) / 2.0f);
        float s = width / w;
        if (s * h > height) {
            s = height / h;
        }
        s *= scale;
        result.postScale(s, s);
        result.postTranslate(width / 2.0f, height / 2.0f);
    }

    /**
     * The per-thread scratchRect serves as a content rect whose top-left is 0,0.
     */
    public static void setFitToRect(float w, float h, RectF dst, float scale, Matrix result) {
        RectF src = scratchRect.get();
        src.set(0.0f, 0.0f, w, h);
        setRectFitWithScale(src, dst, scale, result);
    }

    /**
     * The same fit as setCenteredScale, but between rects anywhere: the first translate takes the
     * src center to the origin and the last puts it on the dst center.
     */
    public static void setRectFitWithScale(RectF src, RectF dst, float scale, Matrix result) {
        float w = src.width();
        float h = src.height();
        if (w == 0.0f || h == 0.0f) {
            result.reset();
            return;
        }
        result.setTranslate((-src.left) - (w / 2.0f), (-src.top) - (h / 2.0f));
        float width = dst.width();
        float height = dst.height();
        float s = width / w;
        if (s * h > height) {
            s = height / h;
        }
        s *= scale;
        result.postScale(s, s);
        result.postTranslate(dst.left + (width / 2.0f), dst.top + (height / 2.0f));
    }

    /**
     * Blends all nine values element by element, perspective included: f = 0.25 between scales 1
     * and 3 gives 1.5. Both inputs are read before result is written, so result may be m1 or m2.
     */
    public static void interpolate(float f, Matrix m1, Matrix m2, Matrix result) {
        float[] v1 = scratchValues.get();
        float[] v2 = scratchValues2.get();
        float[] vout = scratchValues3.get();
        m1.getValues(v1);
        m2.getValues(v2);
        float oneMinusF = 1.0f - f;
        for (int i = 0; i < 9; i++) {
            vout[i] = (v1[i] * oneMinusF) + (v2[i] * f);
        }
        result.setValues(vout);
    }

    /**
     * Blends m with the identity held in vout: alpha 0.5 on a uniform scale of 3 gives 0.5 * 3 +
     * 0.5 * 1 = 2.
     */
    public static void blendWithIdentity(Matrix m, float alpha, Matrix result) {
        if (alpha == 0.0f) {
            result.reset();
        } else if (alpha == 1.0f) {
            result.set(m);
        } else {
            float oneMinusAlpha = 1.0f - alpha;
            float[] vout = scratchValues.get();
            vout[8] = 1.0f;
            vout[7] = 0.0f;
            vout[6] = 0.0f;
            vout[5] = 0.0f;
            vout[4] = 1.0f;
            vout[3] = 0.0f;
            vout[2] = 0.0f;
            vout[1] = 0.0f;
            vout[0] = 1.0f;
            float[] v1 = scratchValues2.get();
            m.getValues(v1);
            for (int i = 0; i < 9; i++) {
                v1[i] = (v1[i] * alpha) + (vout[i] * oneMinusAlpha);
            }
            result.setValues(v1);
        }
    }

    /**
     * alignMode is a bit set: 1 for translate, 2 for scale, 4 for rotate. Exactly 4 and exactly 2
     * take their own branches, and every other value takes the general one.
     */
    public static void setPointsTransform(int alignMode, FloatPoint p1, FloatPoint p2, FloatPoint p3, FloatPoint p4, Matrix result) {
        if (alignMode == 4) {
            // pure rotation that turns p1->p2 into the direction of p3->p4, moving p1 onto p3
            float dx21 = p2.x - p1.x;
            float dy21 = p2.y - p1.y;
            float dx43 = p4.x - p3.x;
            float dy43 = p4.y - p3.y;
            float norm = (float) Math.sqrt(((dx21 * dx21) + (dy21 * dy21)) * ((dx43 * dx43) + (dy43 * dy43)));
            float cosTheta = ((dx43 * dx21) + (dy43 * dy21)) / norm;
            float sinTheta = ((dx21 * dy43) - (dy21 * dx43)) / norm;
            float[] vout = scratchValues.get();
            vout[0] = cosTheta;
            vout[1] = -sinTheta;
            vout[2] = (((-cosTheta) * p1.x) + (p1.y * sinTheta)) + p3.x;
            vout[3] = sinTheta;
            vout[4] = cosTheta;
            vout[5] = (((-sinTheta) * p1.x) - (p1.y * cosTheta)) + p3.y;
            vout[6] = 0.0f;
            vout[7] = 0.0f;
            vout[8] = 1.0f;
            result.setValues(vout);
        } else if (alignMode == 2) {
            // Adding Float.MIN_VALUE keeps the divide defined: two zero-length segments give s =
            // 1, and a zero p1-p2 segment alone gives an enormous s that the clamp cuts to 100.
            // Distances 50 and 100 give s = 2.
            float norm12 = p2.distanceTo(p1) + Float.MIN_VALUE;
            float norm34 = p4.distanceTo(p3) + Float.MIN_VALUE;
            float s = norm34 / norm12;
            if (s < 0.01f) {
                s = 0.01f;
            } else if (s > 100f) {
                s = 100f;
            }
            result.setTranslate(-p1.x, -p1.y);
            result.postScale(s, s);
            result.postTranslate(p3.x, p3.y);
        } else {
            float dx12 = p1.x - p2.x;
            float dy12 = p1.y - p2.y;
            float dx34 = p3.x - p4.x;
            float dy34 = p3.y - p4.y;
            float cxs = 0.0f;
            float cys = 0.0f;
            float cxf = 0.0f;
            float cyf = 0.0f;
            // With rotation the points act as complex numbers. (dx42, dy42) is q = (p3 - p4) / (p1
            // - p2), formed as (p3 - p4) times (ax, -ay), and the matrix multiplies by q. For p1 =
            // 0,0, p2 = 1,0, p3 = 5,5 and p4 = 5,7, q = (0, 2), a quarter turn with scale 2.
            if ((alignMode & 4) != 0) {
                float norm12Sq = (dx12 * dx12) + (dy12 * dy12);
                // Coincident p1 and p2 give no direction, so the result only moves p1 to the
                // midpoint of p3 and p4.
                if (norm12Sq == 0.0f) {
                    setTranslation(p1, new FloatPoint((p3.x + p4.x) / 2.0f, (p3.y + p4.y) / 2.0f), result);
                    return;
                }
                float ax = dx12 / norm12Sq;
                float ay = dy12 / norm12Sq;
                float bx = (p1.x * ax) + (p1.y * ay);
                float by = (p1.x * ay) - (p1.y * ax);
                float cx = (p2.x * ax) + (p2.y * ay);
                float cy = (p2.x * ay) - (p2.y * ax);
                float dx42 = (ax * dx34) + (ay * dy34);
                float dy42 = (ax * dy34) - (ay * dx34);
                // As complex numbers this is (p1 p4 - p2 p3) / (p1 - p2), which equals p3 - q p1,
                // so p1 lands on p3 and p2 on p4. In the example above it is 5,5.
                if ((alignMode & 1) != 0) {
                    cxf = (by * p4.y) + ((((-cx) * p3.x) - (cy * p3.y)) + (bx * p4.x));
                    cyf = (((cy * p3.x) - (cx * p3.y)) - (by * p4.x)) + (bx * p4.y);
                }
                // Without the scale bit, q is cut to unit length so only the turn remains; q = 0,
                // when p3 equals p4, is left as it is.
                if ((alignMode & 2) == 0) {
                    float scale = (float) Math.sqrt((dx42 * dx42) + (dy42 * dy42));
                    if (scale > 0.0f) {
                        dx42 /= scale;
                        dy42 /= scale;
                    }
                    // The translation above is for the scaled quotient; this one keeps p1 on p3.
                    if ((alignMode & 1) != 0) {
                        cxf = p3.x - ((dx42 * p1.x) - (dy42 * p1.y));
                        cyf = p3.y - ((dy42 * p1.x) + (dx42 * p1.y));
                    }
                }
                float[] vout = scratchValues.get();
                vout[0] = dx42;
                vout[1] = -dy42;
                vout[2] = cxf;
                vout[3] = dy42;
                vout[4] = dx42;
                vout[5] = cyf;
                vout[6] = 0.0f;
                vout[7] = 0.0f;
                vout[8] = 1.0f;
                result.setValues(vout);
                return;
            }
            // Without the rotation bit the map is an axis-aligned uniform scale. Bit 1 maps the
            // midpoint of p1p2 to that of p3p4. Without bit 1 both centers stay 0, so the scale is
            // about the origin.
            if ((alignMode & 1) != 0) {
                cxs = (p1.x + p2.x) / 2.0f;
                cys = (p1.y + p2.y) / 2.0f;
                cxf = (p3.x + p4.x) / 2.0f;
                cyf = (p3.y + p4.y) / 2.0f;
            }
            // For p1 = 0,0, p2 = 2,0, p3 = 10,10, p4 = 14,10 and mode 3: scale 2, tx = 12 - 2 * 1
            // = 10 and ty = 10, so p1 goes to p3. Scale stays 1 when p1 equals p2.
            float scale = 1.0f;
            if ((alignMode & 2) != 0) {
                float norm12 = (float) Math.sqrt((dx12 * dx12) + (dy12 * dy12));
                float norm34 = (float) Math.sqrt((dx34 * dx34) + (dy34 * dy34));
                if (norm12 != 0.0f) {
                    scale = norm34 / norm12;
                }
            }
            float[] vout = scratchValues.get();
            vout[0] = scale;
            vout[1] = 0.0f;
            vout[2] = cxf - (scale * cxs);
            vout[3] = 0.0f;
            vout[4] = scale;
            vout[5] = cyf - (scale * cys);
            vout[6] = 0.0f;
            vout[7] = 0.0f;
            vout[8] = 1.0f;
            result.setValues(vout);
        }
    }

    public static void setTranslation(FloatPoint f1, FloatPoint f2, Matrix result) {
        float dx = f2.x - f1.x;
        float dy = f2.y - f1.y;
        float[] vout = scratchValues.get();
        vout[0] = 1.0f;
        vout[1] = 0.0f;
        vout[2] = dx;
        vout[3] = 0.0f;
        vout[4] = 1.0f;
        vout[5] = dy;
        vout[6] = 0.0f;
        vout[7] = 0.0f;
        vout[8] = 1.0f;
        result.setValues(vout);
    }

    /**
     * Mode 7 sets all three bits, so p1 goes to p3 and p2 to p4 through rotation, scale and
     * translation.
     */
    public static void setSimilarity(FloatPoint p1, FloatPoint p2, FloatPoint p3, FloatPoint p4, Matrix result) {
        setPointsTransform(7, p1, p2, p3, p4, result);
    }

    /**
     * Converts the integer rects into the two per-thread RectF buffers and uses expand as the
     * extra scale factor.
     */
    public static void setRectToRectFit(Rect src, Rect dst, float expand, Matrix result) {
        RectF srcF = scratchRect.get();
        RectF dstF = scratchRect2.get();
        srcF.set(src);
        dstF.set(dst);
        setRectFitWithScale(srcF, dstF, expand, result);
    }

    /**
     * Scales each axis separately so src corners land on dst corners. For src 0,0,10,10 and dst
     * 100,100,120,140 the scales are 2 and 4, and the x translation is (10 * 100 - 0 * 120) / 10 =
     * 100. A zero-size src logs and leaves result unchanged.
     */
    public static void setRectToRect(RectF src, RectF dst, Matrix result) {
        float sx = src.right - src.left;
        float sy = src.bottom - src.top;
        if (sx == 0.0f || sy == 0.0f) {
            Log.d("Trans2D", "src rect is null");
            return;
        }
        float dx = dst.right - dst.left;
        float dy = dst.bottom - dst.top;
        float[] vout = scratchValues.get();
        vout[0] = dx / sx;
        vout[1] = 0.0f;
        vout[2] = ((src.right * dst.left) - (src.left * dst.right)) / sx;
        vout[3] = 0.0f;
        vout[4] = dy / sy;
        vout[5] = ((src.bottom * dst.top) - (src.top * dst.bottom)) / sy;
        vout[6] = 0.0f;
        vout[7] = 0.0f;
        vout[8] = 1.0f;
        result.setValues(vout);
    }

    /**
     * Keeps the center and multiplies width and height by scale, so a 0..10 span with scale 2
     * becomes -5..15.
     */
    public static void scaleRectAboutCenter(RectF bounds, float scale) {
        float halfWidth = bounds.width() / 2.0f;
        float halfHeight = bounds.height() / 2.0f;
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float dw = halfWidth * scale;
        float dh = halfHeight * scale;
        bounds.set(centerX - dw, centerY - dh, centerX + dw, centerY + dh);
    }

    /**
     * Least-squares affine map of the count / 2 point pairs, exact for three, written as nine matrix
     * values. False when the source points are collinear.
     */
    private static boolean computeAffine(float[] src, float[] dst, int count, float[] values) {
        // Normal equations: the sums of [x y 1]^T [x y 1], with right-hand sides for x' and y'.
        double[][] a = new double[3][3];
        double[] bx = new double[3];
        double[] by = new double[3];
        // count is a float count, so p steps by 2 over the x, y pairs.
        for (int p = 0; p < count; p += 2) {
            double[] row = {src[p], src[p + 1], 1};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    a[r][c] += row[r] * row[c];
                }
                bx[r] += row[r] * dst[p];
                by[r] += row[r] * dst[p + 1];
            }
        }
        // solveLinear overwrites the matrix it is given, so the second solve needs a copy taken
        // before the first.
        double[][] a2 = {a[0].clone(), a[1].clone(), a[2].clone()};
        if (!solveLinear(a, bx) || !solveLinear(a2, by)) {
            return false;
        }
        for (int k = 0; k < 3; k++) {
            values[k] = (float) bx[k];
            values[k + 3] = (float) by[k];
        }
        values[6] = 0.0f;
        values[7] = 0.0f;
        values[8] = 1.0f;
        return true;
    }

    /**
     * The perspective map of the 4 point pairs with values[8] = 1, from the 8 equations
     * x' (g x + h y + 1) = a x + b y + c and y' (g x + h y + 1) = d x + e y + f. False when
     * they are singular, as when three of the source points are collinear.
     */
    private static boolean computeHomography(float[] src, float[] dst, float[] values) {
        double[][] a = new double[8][8];
        double[] b = new double[8];
        for (int p = 0; p < 4; p++) {
            double x = src[p * 2], y = src[p * 2 + 1], u = dst[p * 2], v = dst[p * 2 + 1];
            // Columns follow the unknowns a..h in getValues order, so the solution copies straight
            // into values.
            a[p * 2] = new double[]{x, y, 1, 0, 0, 0, -x * u, -y * u};
            a[p * 2 + 1] = new double[]{0, 0, 0, x, y, 1, -x * v, -y * v};
            b[p * 2] = u;
            b[p * 2 + 1] = v;
        }
        if (!solveLinear(a, b)) {
            return false;
        }
        for (int k = 0; k < 8; k++) {
            values[k] = (float) b[k];
        }
        values[8] = 1.0f;
        return true;
    }

    /**
     * Gaussian elimination with partial pivoting; the solution replaces b. False when a pivot is
     * negligible against the largest entry, that is the system is singular.
     */
    private static boolean solveLinear(double[][] a, double[] b) {
        int n = b.length;
        // The pivot limit is relative to the largest entry: with 1000 the largest, a pivot of 1e-6
        // or less is rejected, and an all-zero matrix fails at once.
        double scale = 0;
        for (double[] row : a) {
            for (double v : row) {
                scale = Math.max(scale, Math.abs(v));
            }
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot][col]) <= scale * 1.0E-9d) {
                return false;
            }
            // Rows are swapped by reference, so a ends upper triangular with its rows reordered.
            double[] row = a[col];
            a[col] = a[pivot];
            a[pivot] = row;
            double t = b[col];
            b[col] = b[pivot];
            b[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                for (int c = col; c < n; c++) {
                    a[r][c] -= f * a[col][c];
                }
                b[r] -= f * b[col];
            }
        }
        // Back substitution from the last row upward leaves the solution in b.
        for (int r = n - 1; r >= 0; r--) {
            for (int c = r + 1; c < n; c++) {
                b[r] -= a[r][c] * b[c];
            }
            b[r] /= a[r][r];
        }
        return true;
    }

    /**
     * Every call returns the same result instance, so a caller must copy it before the next call
     * overwrites it.
     */
    public static class MatrixEvaluator implements TypeEvaluator {
        Matrix result = new Matrix();

        public Matrix evaluateMatrix(float f, Matrix m1, Matrix m2) {
            Trans2D.interpolate(f, m1, m2, this.result);
            return this.result;
        }

        public Object evaluate(float f, Object m1, Object m2) {
            return evaluateMatrix(f, (Matrix) m1, (Matrix) m2);
        }
    }

    /**
     * Defaults describe the identity; toString labels the two scales a and b.
     */
    public static class Decomposed {
        public float rotation = 0.0f;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public float translateX = 0.0f;
        public float translateY = 0.0f;

        public String toString() {
            return "T=(" + this.translateX + "," + this.translateY + ") R=" + this.rotation + " a=" + this.scaleX + " b=" + this.scaleY;
        }
    }

    /**
     * Ignores perspective. The scales are the lengths of the columns (a, c) and (b, d), and
     * rotation is the angle of the first column. A quarter turn scaled by 2 (a = 0, b = -2, c = 2,
     * d = 0) gives scales 2 and 2, det 4 and rotation pi/2. A zero determinant leaves rotation 0.
     */
    public static void decompose(Matrix m, Decomposed out) {
        float[] cell = scratchValues.get();
        m.getValues(cell);
        out.translateX = cell[2];
        out.translateY = cell[5];
        float a = cell[0];
        float b = cell[1];
        float c = cell[3];
        float d = cell[4];
        out.scaleX = (float) Math.sqrt((a * a) + (c * c));
        out.scaleY = (float) Math.sqrt((b * b) + (d * d));
        float det = (a * d) - (b * c);
        if (det == 0.0f) {
            out.rotation = 0.0f;
        } else {
            // A negative determinant means a reflection, carried by a negative scaleY.
            if (det < 0.0f) {
                out.scaleY *= -1.0f;
            }
            if (out.scaleX != 0.0f) {
                out.rotation = (float) Math.atan2(c, a);
            } else if (out.scaleY != 0.0f) {
                out.rotation = (float) Math.atan2(-b, d);
            } else {
                out.rotation = 0.0f;
            }
        }
    }
}
