/*
 * Fills Android ColorMatrix objects, whose 20 floats form a 4x5 row-major grid. The rows give
 * output red, green, blue and alpha; columns 0 to 3 weight the input channels, and column 4 adds
 * an offset on the 0 to 255 scale. The preset methods reset t and write a fixed matrix into it.
 * The composing methods build their adjustment in a per-thread worker matrix, preConcat it with t
 * so that t applies first, and store the product in dst, which may be t itself.
 */
package com.renmelio.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;

public class ColorMatrices {
    /**
     * Shared by the composing methods on one thread; each resets it before use and is done with it
     * before returning.
     */
    private static ThreadLocal<ColorMatrix> matrixCache = new ThreadLocal<ColorMatrix>() {
        @Override
        protected ColorMatrix initialValue() {
            return createMatrix();
        }
        
        protected ColorMatrix createMatrix() {
            return new ColorMatrix();
        }
    };

    /**
     * Each output colour channel gets the same weighted sum; e.g. (100, 200, 50) gives about 156.5
     * in every channel.
     */
    public static void setGrayscale(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        float rWeight = 0.33F;
        float gWeight = 0.59F;
        float bWeight = 0.11F;
        mat[0] = rWeight;
        mat[1] = gWeight;
        mat[2] = bWeight;
        mat[5] = rWeight;
        mat[6] = gWeight;
        mat[7] = bWeight;
        mat[10] = rWeight;
        mat[11] = gWeight;
        mat[12] = bWeight;
    }

    /**
     * Scales only the alpha-to-alpha coefficient and leaves the alpha offset at index 19 alone;
     * when dst is a different matrix, t is copied into it first.
     */
    public static void setAlpha(ColorMatrix t, float alpha, ColorMatrix dst) {
        float[] mat = t.getArray();
        float[] out = dst.getArray();
        if (dst != t) {
            dst.set(t);
        }
        out[18] = mat[18] * alpha;
    }

    /**
     * Zeroing the colour weights makes every pixel take the colour's red, green and blue with its
     * own alpha unchanged; e.g. 0xffff0000 turns each pixel pure red.
     */
    public static void setColorOffset(ColorMatrix t, int color) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = mat[5] = mat[7] = mat[1] = mat[11] = mat[12] = mat[10] = mat[6] = mat[2] = 0;
        mat[4] = Color.red(color);
        mat[9] = Color.green(color);
        mat[14] = Color.blue(color);
    }

    /**
     * Each output channel is the input luminance scaled by that channel of the colour times
     * amount, plus (1 - amount) of the input channel. Amount 0 gives identity; amount 1 with pure
     * red keeps only a red luminance image.
     */
    public static void setTint(ColorMatrix t, int color, float amount, ColorMatrix dst) {
        ColorMatrix worker = matrixCache.get();
        worker.reset();
        float[] mat = worker.getArray();
        float r = (Color.red(color) / 255.0f) * amount;
        float g = (Color.green(color) / 255.0f) * amount;
        float b = (Color.blue(color) / 255.0f) * amount;
        float lumaR = 0.2126f;
        float lumaG = 0.7152f;
        float lumaB = 0.0722f;
        float identityWeight = 1.0f - amount;
        mat[0] = (r * lumaR) + identityWeight;
        mat[1] = r * lumaG;
        mat[2] = r * lumaB;
        mat[5] = g * lumaR;
        mat[6] = (g * lumaG) + identityWeight;
        mat[7] = g * lumaB;
        mat[10] = b * lumaR;
        mat[11] = b * lumaG;
        mat[12] = (lumaB * b) + identityWeight;
        worker.preConcat(t);
        dst.set(worker);
    }

    /**
     * Each colour channel becomes 255 minus itself; e.g. 200 becomes 55.
     */
    public static void setInvert(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = -1;
        mat[5] = 0;
        mat[10] = 0;
        mat[1] = 0;
        mat[2] = 0;
        mat[7] = 0;
        mat[11] = 0;
        mat[6] = -1;
        mat[12] = -1;
        mat[4] = 255;
        mat[9] = 255;
        mat[14] = 255;
    }

    /**
     * Level 1 leaves colours unchanged, and level 0 sets all three channels to the luminance.
     */
    public static void setSaturation(ColorMatrix t, float level, ColorMatrix dst) {
        float changed = 1.0f - level;
        float R = changed * 0.2126f;
        float G = changed * 0.7152f;
        float B = changed * 0.0722f;

        ColorMatrix worker = matrixCache.get();
        worker.reset();
        float[] mat = worker.getArray();
        mat[0] = R + level;
        mat[1] = G;
        mat[2] = B;
        mat[5] = R;
        mat[6] = level + G;
        mat[7] = B;
        mat[10] = R;
        mat[11] = G;
        mat[12] = B + level;
        worker.preConcat(t);
        dst.set(worker);
    }

    /**
     * Blends each channel toward the colour; e.g. amount 0.5, red 100 and fill red 255 give 50 +
     * 127.5 = 177.5.
     */
    public static void setFill(ColorMatrix t, int color, float amount, ColorMatrix dst) {
        ColorMatrix worker = matrixCache.get();
        worker.reset();
        float[] matrix = worker.getArray();
        float cAmount = 1.0f - amount;
        matrix[0] = cAmount; // multiply Red value by cAmount
        matrix[4] = Color.red(color) * amount; // add red * amount to Red value
        matrix[6] = cAmount; // multiply Green value by cAmount
        matrix[9] = Color.green(color) * amount;
        matrix[12] = cAmount; // multiply Blue value by cAmount
        matrix[14] = Color.blue(color) * amount;
        worker.preConcat(t);
        dst.set(worker);
    }

    
    
    /**
     * Output (R, G, B) becomes input (G, B, R).
     */
    public static void rotateChannels(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = 0;
        mat[5] = 0;
        mat[10] = 1;
        mat[1] = 1;
        mat[2] = 0;
        mat[7] = 1;
        mat[11] = 0;
        mat[6] = 0;
        mat[12] = 0;
    }

    /**
     * At 0 degrees the cosine is 1 and the sine 0, so the diagonal terms reduce to 1 and all
     * others to 0, giving identity.
     */
    public static void setHue(ColorMatrix t, float degree, ColorMatrix dst) {
        ColorMatrix worker = matrixCache.get();
        worker.reset();
        float[] mat = worker.getArray();
        double radians = degree * Math.PI / 180;
        float cosVal = (float) Math.cos(radians);
        float sinVal = (float) Math.sin(radians);
        float lumaR = 0.2126F;
        float lumaG = 0.7152F;
        float lumaB = 0.0722F;
        mat[0] = (lumaR + (cosVal * (1 - lumaR))) + (sinVal * (-lumaR));
        mat[1] = (lumaG + (cosVal * (-lumaG))) + (sinVal * (-lumaG));
        mat[2] = (lumaB + (cosVal * (-lumaB))) + (sinVal * (1 - lumaB));
        mat[5] = (lumaR + (cosVal * (-lumaR))) + (sinVal * 0.143F);
        mat[6] = (lumaG + (cosVal * (1 - lumaG))) + (sinVal * 0.140F);
        mat[7] = (lumaB + (cosVal * (-lumaB))) + (sinVal * (-0.283F));
        mat[10] = (lumaR + (cosVal * (-lumaR))) + (sinVal * (-(1 - lumaR)));
        mat[11] = (lumaG + (cosVal * (-lumaG))) + (sinVal * lumaG);
        mat[12] = (lumaB + (cosVal * (1 - lumaB))) + (sinVal * lumaB);
        worker.preConcat(t);
        dst.set(worker);
    }

    /**
     * Exchanges red and green; blue passes through.
     */
    public static void swapRedGreen(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = 0;
        mat[5] = 1;
        mat[10] = 0;
        mat[1] = 1;
        mat[2] = 0;
        mat[7] = 0;
        mat[11] = 0;
        mat[6] = 0;
        mat[12] = 1;
    }

    /**
     * Exchanges red and blue; green passes through.
     */
    public static void swapRedBlue(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = 0;
        mat[5] = 0;
        mat[10] = 1;
        mat[1] = 0;
        mat[2] = 1;
        mat[7] = 0;
        mat[11] = 0;
        mat[6] = 1;
        mat[12] = 0;
    }

    /**
     * Exchanges green and blue; red passes through.
     */
    public static void swapGreenBlue(ColorMatrix t) {
        t.reset();
        float[] mat = t.getArray();
        mat[0] = 1;
        mat[5] = 0;
        mat[10] = 0;
        mat[1] = 0;
        mat[2] = 0;
        mat[7] = 1;
        mat[11] = 1;
        mat[6] = 0;
        mat[12] = 0;
    }

    public static void setSepia(ColorMatrix t) {
        t.reset();
        float[] matrix = t.getArray();
        matrix[0] = 0.3930F;
        matrix[1] = 0.7690F;
        matrix[2] = 0.1890F;
        matrix[5] = 0.3490F;
        matrix[6] = 0.6860F;
        matrix[7] = 0.1680F;
        matrix[10] = 0.2720F;
        matrix[11] = 0.5340F;
        matrix[12] = 0.1310F;
    }
}
