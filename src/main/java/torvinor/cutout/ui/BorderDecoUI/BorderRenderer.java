/*
 * Renders a border around a cut-out image into a bitmap, driven by a parcelable settings object.
 * renderBorder first builds the distance map from the source bitmap, then chooses a renderer by
 * border type. Hard and soft borders come straight from CutoutApi. Dashed and pattern borders are
 * stroked along contour paths that CutoutApi traces from that map, at a distance taken from the
 * border width. releaseDistanceMap frees the map that renderBorder built, and the static paint,
 * dash array, matrix and path below are shared by all render calls.
 */
package torvinor.cutout.ui.BorderDecoUI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelio.util.BitmapUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.ParcelReadable;
import com.renmelio.util.Trans2D;

import torvinor.cutout.CutoutApi;

class BorderRenderer {	
	/**
	 * The first argument to CutoutApi.buildDistMap, chosen by BorderSettings.distIndex, so that
	 * index must be 0, 1 or 2.
	 */
	private static final int[] distLevels = { 0, 16, 32 };
	
	static class BorderSettings implements Parcelable, ParcelReadable {
		
		/**
		 * Written first in every parcel and checked on read, so a parcel carrying a different
		 * value is rejected.
		 */
		private static int VERSION = 0x200;

		public int color;
		public int alpha;
		public int width;
		
		// index into distLevels, used when building the distance map
		int distIndex;
		
		/**
		 * Border Types:
		 0-normal border, 1-soft border 
		 2-dashes, 3-pattern
		 */
		int borderType;
		
		/**
		 * Possible style values: 
		 	0-solid line 
			1-dashed line, short dash 
			2-dashed line, with long dashes
			3-dashed line, alternating long and short dashes
		 */
		int dashStyle;
		
		/** for pattern border type */
		int patternIndex;
		
		/**
		 * Offsets of the image against the border, signed, with 0 for none.
		 */
		int xOffset;
		int yOffset;
		
		BorderSettings() {
			color = 0xffff0000;
			alpha = 100;
			width = 5;

			distIndex = 0;
			borderType = 0;
			dashStyle = 0;	
			patternIndex = 0;
			xOffset = 0;
			yOffset = 0;
		}
		
		BorderSettings(Parcel parcel) {
			readFromParcel(parcel);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order here must match readFromParcel exactly, because parcels carry no field
		 * names.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(VERSION);
			
			dest.writeInt(color);
			dest.writeInt(alpha);
			dest.writeInt(width);
			
			dest.writeInt(distIndex);
			dest.writeInt(borderType);
			dest.writeInt(dashStyle);
			dest.writeInt(patternIndex);
			dest.writeInt(xOffset);
			dest.writeInt(yOffset);
		}
		
		@Override
		public void readFromParcel(Parcel parcel) {
			final int version = parcel.readInt();
			// A parcel written with a different VERSION fails here with an error instead of being
			// read with the wrong layout.
			if (VERSION != version)
				throw new UnsupportedClassVersionError();
			
			color = parcel.readInt();
			alpha = parcel.readInt();
			width = parcel.readInt();
			
			distIndex = parcel.readInt();
			borderType = parcel.readInt();
			dashStyle = parcel.readInt();
			patternIndex = parcel.readInt();
			xOffset = parcel.readInt();
			yOffset = parcel.readInt();
		}
		
		public static final Parcelable.Creator<BorderSettings> CREATOR = new Parcelable.Creator<BorderSettings>() {

			@Override
			public BorderSettings createFromParcel(Parcel parcel) {
				return new BorderSettings(parcel);
			}
			@Override
			public BorderSettings[] newArray(int size) {
				return new BorderSettings[size];
			}
			
		};		
	}

	/**
	 * These are reused by every render call, so their settings carry over from one call to the
	 * next, and each renderer sets the paint fields it relies on.
	 */
	private static Paint strokePaint = new Paint();
	private static float[] dashIntervals = new float[4];
	private static Matrix patternMatrix = new Matrix();
	private static Path scratchPath;

	/**
	 * On failure this returns null and recycles dst, so a caller must not use the dst it passed in
	 * after a null result. Otherwise dst may be reused for the returned bitmap.
	 */
	static Bitmap renderBorder(Bitmap src, BorderSettings borderSettings, Bitmap dst) {
		if (!CutoutApi.buildDistMap(src, distLevels[borderSettings.distIndex], 100)) {
			if (dst != null)
				dst.recycle();
			return null;
		}
		
		switch (borderSettings.borderType) {
		// Types 0 and 1 both go to CutoutApi, which picks the hard or soft variant.
		case 0:
		case 1:
			return renderCutoutBorder(borderSettings, dst);
		case 2:
			return renderDashedBorder(borderSettings, dst);
		case 3:
			return renderPatternBorder(borderSettings, dst);
		default:
			throw new RuntimeException("unknown border type = " + borderSettings.borderType);
		}
	}
	
	// returns border rendered
	private static Bitmap renderCutoutBorder(final BorderSettings borderSettings, Bitmap dst) {
		// The colour is forced opaque here. The alpha setting is applied when the border is
		// composited (BorderDecoActivity.getOpacityAlpha), for every border type.
		final int borderColor = Color.argb(255, 
				Color.red(borderSettings.color), Color.green(borderSettings.color),
				Color.blue(borderSettings.color));
		Bitmap output = null;
		if (borderSettings.borderType == 0)
			output = CutoutApi.renderHardBorder(borderSettings.width, borderColor, dst);
		else if (borderSettings.borderType == 1)
			output = CutoutApi.renderSoftBorder(borderSettings.width, borderColor, dst);
		return output;
	}
	
	public static void releaseDistanceMap() {
		CutoutApi.releaseDistMap();
	}
	
	private static Bitmap renderDashedBorder(final BorderSettings borderSettings, Bitmap dst) {	
		// compute the border thickness based on border width
		float borderThickness = borderSettings.width / 3.0f;
		// The thickness is a third of the width, kept between 5 and 20. For example, width 5 gives
		// 1.67, which is raised to 5.
		if (borderThickness < 5.0f)
			borderThickness = 5.0f;
		else if (borderThickness > 20.0f)
			borderThickness = 20.0f;
		
		// compute dash spacing
		final int dmapW = CutoutApi.distMapWidth(), dmapH = CutoutApi.distMapHeight();
		final int imgSize = Math.max(dmapW, dmapH);
		// The division is done in integers before the float conversion. For example, with a 1000
		// px map and width 5, this gives 1010 / 100 = 10. Against a thickness of 5, that is then
		// clamped to 7.5.
		float dashSpacing = (imgSize + borderSettings.width * 2) / 100;
		if (dashSpacing < borderThickness)
			dashSpacing = borderThickness;
		else if (dashSpacing > borderThickness * 1.5f)
			dashSpacing = borderThickness * 1.5f;
		
		// compute dash spacing for dash style 2 and 3 
		float longerSpacing = dashSpacing * 2.5f;
		
		// compute distance offset
		int dOffset = borderSettings.width;
		// The contour offset plus the stroke thickness is kept below 100, the limit passed to
		// buildDistMap. For example, width 98 with thickness 20 becomes offset 80.
		if (dOffset + borderThickness >= 100.0f)
			dOffset = (int)(100.0f - borderThickness);
		final int dLevel = CutoutApi.trackDistMap(dOffset);
		
		// A negative level means no contour could be tracked, so no bitmap is returned.
		if (dLevel < 0) {
			if (dst != null)
				dst.recycle();
			return null;
		}
		
		dst = BitmapUtils.reuseOrCreate(dmapW, dmapH, Bitmap.Config.ARGB_8888, dst);
		dst.eraseColor(Color.TRANSPARENT);
		
		strokePaint.setXfermode(null); // Set the paint.
		strokePaint.setColor(borderSettings.color);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setPathEffect(null);

		strokePaint.setStrokeWidth(borderThickness);
		// By default the intervals are four equal on/off lengths, and the dash styles below
		// lengthen some of them.
		dashIntervals[0] = dashIntervals[1] = dashIntervals[2] = dashIntervals[3] = dashSpacing;
		
		boolean pathEffect = false;

		switch (borderSettings.dashStyle) {
		case 1: // dash style 1: equal dashes and gaps.
			pathEffect = true;
			break;
		// Style 2 falls through into style 3, which leaves the intervals as long, short, long,
		// short. Style 3 alone gives short, short, long, short.
		case 2:
			// dash style 2: both dashes are long.
			dashIntervals[2] = dashIntervals[0] = longerSpacing;
			// no break
		case 3:
			// dash style 3: a long dash alternates with a short one.
			dashIntervals[2] = longerSpacing;
			pathEffect = true;
			break;
		case 0:
		default:
			break;
		}
		if (pathEffect) {
			strokePaint.setPathEffect(new DashPathEffect(dashIntervals, 0));
		} else {
			strokePaint.setPathEffect(null);
		}
		
		Canvas canvas = new Canvas(dst);
		// Each of the dLevel tracked contours is stroked in turn. The returned path is passed back
		// in so it can be reused.
		for (int i = 0; i < dLevel; ++ i) {
			scratchPath = CutoutApi.getContourPath(i, scratchPath);
			if (scratchPath != null) {
				canvas.drawPath(scratchPath, strokePaint);
			}
		}
		
		return dst;
	}

	/**
	 * The size multiplier and the 180-degree-turn flag for each pattern, both indexed by
	 * patternIndex.
	 */
	private static final float[] patternScales = {
		0.7f, 0.7f, 1.0f, 1.2f, 1.0f, 1.1f, 
		1.2f, 1.1f, 1.2f, 1.2f, 1.2f, 1.4f, 
		1.3f, 1.1f, 1.1f, 1.0f, 1.0f, 1.1f, 
		1.3f, 1.3f, 1.2f, 1.2f, 1.2f, 1.2f,
	};
	
	private static final int[] patternFlips = {
		0, 0, 1, 0, 0, 1, 
		1, 1, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 1, 
		0, 0, 0, 0, 1, 0
	};
	
	private static Bitmap renderPatternBorder(final BorderSettings borderSettings, Bitmap dst) {	
		if (borderSettings.patternIndex < 0 
				|| borderSettings.patternIndex >= BorderShapes.SHAPES.length) {
			if (dst != null)
				dst.recycle();
			return null;
		}
		
		strokePaint.setXfermode(null); // Set the paint.
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setColor(borderSettings.color);
		
		Path path = BorderShapes.getShape(BorderShapes.SHAPES[borderSettings.patternIndex]);
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		
		final int dmapW = CutoutApi.distMapWidth(), dmapH = CutoutApi.distMapHeight();
		final int imgSize = Math.max(dmapW, dmapH);
		// The pattern size grows with the image. For example, a 1000 px map with width 5 gives
		// 1010 / 40 = 25.25. That is then multiplied by the shape's scale, so index 0 gives about
		// 17.7.
		float patternSize = (imgSize + borderSettings.width * 2) / (float) 40;
		if (patternSize < 7.0f)
			patternSize = 7.0f;
		
		patternSize *= patternScales[borderSettings.patternIndex];
		
		// The shape is fitted into a square centred on the origin, because each stamp is placed
		// with its origin on the contour, so the shape straddles the line.
		RectF dstBounds = new RectF(- patternSize / 2, - patternSize / 2, 
				patternSize / 2, patternSize / 2);
		Trans2D.setRectFitWithScale(bounds, dstBounds, 1.0f, patternMatrix);
		if (patternFlips[borderSettings.patternIndex] != 0)
			patternMatrix.postRotate(180.0f);
		path.transform(patternMatrix);
		
		// Copies of the shape are stamped every 5/3 of the pattern size, each turned to follow the
		// contour. Size 17.7, for example, gives a spacing of about 29.5.
		PathDashPathEffect effect = 
			new PathDashPathEffect(path, patternSize * 5 / 3, 0, 
					PathDashPathEffect.Style.ROTATE);
		strokePaint.setPathEffect(effect);
		
		int dOffset = borderSettings.width;
		// Half the pattern size plus the offset is kept within the 100 limit used for the distance
		// map.
		if (dOffset + patternSize / 2 > 100.0f)
			dOffset = (int)(100.0f - patternSize / 2);
		final int dMaxLevel = CutoutApi.trackDistMap(dOffset);

		dst = BitmapUtils.reuseOrCreate(dmapW, dmapH, Bitmap.Config.ARGB_8888, dst);
		dst.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(dst);
		Path contourPath = null;
		for (int i = 0; i < dMaxLevel; ++ i) {
			contourPath = CutoutApi.getContourPath(i, contourPath);
			if (contourPath != null)
				canvas.drawPath(contourPath, strokePaint);
		}
	
		return dst;
	}
}
