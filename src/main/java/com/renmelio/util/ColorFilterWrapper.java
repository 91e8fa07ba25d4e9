/*
 * Holds colour adjustment settings (alpha, saturation, hue, tint, fill and a numbered preset) and
 * turns them into a ColorMatrixColorFilter built on demand. Each setter marks the cached filter
 * dirty. getColorFilter then rebuilds it once, composing the preset matrix with fill, tint, hue,
 * saturation and alpha through ColorMatrices. The settings travel through a Parcel behind a scheme
 * number and also decide equals and hashCode. onResult can freeze the object, after which each
 * setter and readFromParcel throws UnsupportedOperationException.
 */
package com.renmelio.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.InvalidClassException;
import java.nio.ByteBuffer;

public class ColorFilterWrapper implements Parcelable, BooleanCallback, ParcelReadable {
    /**
     * Written first and checked on read, so a parcel in another layout is rejected before any
     * field is read.
     */
    private static final int SCHEME = 0x101;

    public static final Parcelable.Creator<ColorFilterWrapper> CREATOR = new Parcelable.Creator<ColorFilterWrapper>() {
        public ColorFilterWrapper createFromParcel(Parcel in) {
            return new ColorFilterWrapper(in);
        }

        public ColorFilterWrapper[] newArray(int size) {
            return new ColorFilterWrapper[size];
        }
    };

    private float alpha = 1.0f;
    private float saturation = 1.0f;
    private float hue = 0.0f;
    private int tintColor = 0xffffffff;
    private float tintAmount = 0.0f;
    private int fillColor = 0xffffffff;
    private float fillAmount = 0.0f;
    private int preset = 0;
    private boolean mutable = true;
    /**
     * True until getColorFilter builds colorFilter; every setter sets it again.
     */
    private boolean filterDirty = true;
    private ColorMatrixColorFilter colorFilter = null;

    /**
     * One reusable matrix per thread, so building a filter does not allocate a new ColorMatrix
     * each time.
     */
    private static ThreadLocal<ColorMatrix> matrixCache = new ThreadLocal<ColorMatrix>() {
        protected ColorMatrix createMatrix() {
            return new ColorMatrix();
        }

        @Override
        protected ColorMatrix initialValue() {
            return createMatrix();
        }
    };

    /**
     * 32 bytes, room for the eight four-byte settings that hashCode hashes.
     */
    private static ThreadLocal<ByteBuffer> bufferCache = new ThreadLocal<ByteBuffer>() {
        protected ByteBuffer createBuffer() {
            return ByteBuffer.wrap(new byte[8 * 4]);
        }

        @Override
        protected ByteBuffer initialValue() {
            return createBuffer();
        }
    };

    public ColorFilterWrapper() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Copies only the settings, so the copy is always mutable and builds its own filter when first
     * asked.
     */
    public ColorFilterWrapper copy() {
        ColorFilterWrapper result = new ColorFilterWrapper();
        result.alpha = alpha;
        result.saturation = saturation;
        result.hue = hue;
        result.tintColor = tintColor;
        result.tintAmount = tintAmount;
        result.fillColor = fillColor;
        result.fillAmount = fillAmount;
        result.preset = preset;
        result.filterDirty = true;
        result.colorFilter = null;
        return result;
    }

    public void reset() {
        checkMutable();
        preset = 0;
        alpha = 1;
        saturation = 1;
        hue = 0;
        tintColor = 0xffffffff;
        tintAmount = 0;
        fillColor = 0xffffffff;
        fillAmount = 0;
        filterDirty = true;
    }

    /**
     * On a scheme mismatch the exception is printed and every field keeps its default, because the
     * check comes before any field is read.
     */
    protected ColorFilterWrapper(Parcel in) {
        try {
            readFromParcel(in);
        } catch (InvalidClassException e) {
            e.printStackTrace();
        }
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(SCHEME);
        out.writeFloat(alpha);
        out.writeFloat(saturation);
        out.writeFloat(hue);
        out.writeInt(tintColor);
        out.writeFloat(tintAmount);
        out.writeInt(fillColor);
        out.writeFloat(fillAmount);
        out.writeInt(preset);
    }

    @Override
    public void readFromParcel(Parcel in) throws InvalidClassException {
        checkMutable();
        int scheme = in.readInt();
        if (scheme != SCHEME) {
            throw new InvalidClassException("PARCEL SCHEME NOT MATCH, EXPECTED " + SCHEME + ", BUT FOUND " + scheme);
        }
        alpha = in.readFloat();
        saturation = in.readFloat();
        hue = in.readFloat();
        tintColor = in.readInt();
        tintAmount = in.readFloat();
        fillColor = in.readInt();
        fillAmount = in.readFloat();
        preset = in.readInt();
        filterDirty = true;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void onResult(boolean result) {
        checkMutable();
        mutable = result;
    }

    /**
     * After alpha, only settings that differ from their defaults are listed; e.g. alpha 0.5 with
     * preset 2 gives A=0.5,PRESET=2.
     */
    public String toString() {
        String desc = "A=" + alpha;
        if (saturation != 1.0f)
            desc += ",SAT=" + saturation;
        if (hue != 0.0f)
            desc += ",HUE=" + hue;
        if (hasTint())
            desc += ",TINT=" + Integer.toHexString(tintColor) + "," + tintAmount;
        if (hasFill())
            desc += ",FILL=" + Integer.toHexString(fillColor) + "," + fillAmount;
        if (preset != 0)
            desc += ",PRESET=" + preset;
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        ColorFilterWrapper rhs = (ColorFilterWrapper) o;
        return alpha == rhs.alpha && saturation == rhs.saturation && hue == rhs.hue && tintColor == rhs.tintColor && tintAmount == rhs.tintAmount
                && fillColor == rhs.fillColor && fillAmount == rhs.fillAmount && preset == rhs.preset;
    }

    @Override
    public int hashCode() {
        ByteBuffer buf = bufferCache.get();
        buf.putFloat(0, alpha);
        buf.putFloat(4, saturation);
        buf.putFloat(8, hue);
        buf.putInt(12, tintColor);
        buf.putFloat(16, tintAmount);
        buf.putInt(20, fillColor);
        // A fill amount has no effect when the fill colour is 0, so in that case it does not
        // change the hash.
        buf.putFloat(24, (fillColor == 0) ? 0.0f : fillAmount);
        buf.putInt(28, preset);
        return (int) Crc.crc32(buf, 0, 32);
    }

    public ColorFilter getColorFilter() {
        if (!filterDirty) {
            return colorFilter;
        }

        ColorMatrix cm = matrixCache.get();

        // All settings at their defaults give an identity matrix.
        if (alpha == 1.0f && saturation == 1.0f && hue == 0.0f && !hasTint() && !hasFill() && preset == 0) {
            cm.reset();
            colorFilter = new ColorMatrixColorFilter(cm);
        } else {
            // The preset first overwrites cm entirely; preset 0 and unknown values start from
            // identity.
            switch (preset) {
                case 1:
                    ColorMatrices.setGrayscale(cm);
                    break;
                case 2:
                    ColorMatrices.setInvert(cm);
                    break;
                case 3:
                    ColorMatrices.rotateChannels(cm);
                    break;
                case 4:
                    ColorMatrices.swapRedGreen(cm);
                    break;
                case 5:
                    ColorMatrices.swapRedBlue(cm);
                    break;
                case 6:
                    ColorMatrices.swapGreenBlue(cm);
                    break;
                case 7:
                    ColorMatrices.setSepia(cm);
                    break;
                case 8:
                    ColorMatrices.setColorOffset(cm, 0xff000000);
                    break;
                case 9:
                    ColorMatrices.setColorOffset(cm, 0xffff0000);
                    break;
                case 10:
                    ColorMatrices.setColorOffset(cm, 0xff00ff00);
                    break;
                case 11:
                    ColorMatrices.setColorOffset(cm, 0xff0000ff);
                    break;
                default:
                    if (preset != 0)
                        Log.d("ColorFilterWrapper", "Unknown preset value " + preset);
                    cm.reset();
                    break;
            }

            // Each step below composes with the matrix built so far, so the preset acts on the
            // colour first, then fill, tint, hue and saturation; alpha scales the alpha
            // coefficient of the result.
            if (hasFill())
                ColorMatrices.setFill(cm, fillColor, fillAmount, cm);

            if (hasTint())
                ColorMatrices.setTint(cm, tintColor, tintAmount, cm);

            if (hue != 0)
                ColorMatrices.setHue(cm, hue, cm);

            if (saturation != 1.0f)
                ColorMatrices.setSaturation(cm, saturation, cm);

            if (alpha != 1.0f)
                ColorMatrices.setAlpha(cm, alpha, cm);

            colorFilter = new ColorMatrixColorFilter(cm);
        }

        filterDirty = false;
        return colorFilter;
    }

    public void setAlpha(float alpha) {
        checkMutable();
        this.alpha = alpha;
        filterDirty = true;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setSaturation(float saturation) {
        checkMutable();
        this.saturation = saturation;
        filterDirty = true;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setHue(float hue) {
        checkMutable();
        this.hue = hue;
        filterDirty = true;
    }

    public float getHue() {
        return hue;
    }

    /**
     * When the tint amount is positive, the new colour takes effect and hue and saturation go back
     * to neutral.
     */
    public void setTintColor(int tintColor) {
        checkMutable();
        this.tintColor = tintColor;
        if (tintAmount > 0) {
            saturation = 1;
            hue = 0;
        }
        filterDirty = true;
    }

    public int getTintColor() {
        return tintColor;
    }

    /**
     * Tint is not combined with hue or saturation: setting any amount resets both to neutral.
     */
    public void setTintAmount(float tintAmount) {
        checkMutable();
        this.tintAmount = tintAmount;
        saturation = 1;
        hue = 0;
        filterDirty = true;
    }

    public float getTintAmount() {
        return tintAmount;
    }

    /**
     * Tint counts only when both colour and amount are non-zero, so the default white with amount
     * 0 gives no tint.
     */
    public boolean hasTint() {
        return (tintColor != 0) && (tintAmount != 0);
    }

    public void setFillColor(int fillColor) {
        checkMutable();
        this.fillColor = fillColor;
        if (fillAmount > 0) {
            saturation = 1;
            hue = 0;
        }
        filterDirty = true;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Like setTintAmount, this always resets hue and saturation.
     */
    public void setFillAmount(float fillAmount) {
        checkMutable();
        this.fillAmount = fillAmount;
        saturation = 1;
        hue = 0;
        filterDirty = true;
    }

    public float getFillAmount() {
        return fillAmount;
    }

    public boolean hasFill() {
        return fillColor != 0 && fillAmount != 0;
    }

    /**
     * Clears every other setting first, so only settings made after the preset combine with it.
     */
    public void setPreset(int preset) {
        checkMutable();
        reset();
        this.preset = preset;
        filterDirty = true;
    }

    public boolean isMutable() {
        return mutable;
    }

    /**
     * Guard called by every setter and by readFromParcel.
     */
    public void checkMutable() {
        if (!mutable)
            throw new UnsupportedOperationException();
    }

}
