/*
 * Horizontal strip of color chips that serves as its own adapter and can be stored in a Parcel.
 * The colors come from setColors (copied), setColorsRandom, setColorsHueVariations (createPalette)
 * or setColorGrid (fillColors). Each of these sets mode, which findNearestIndex uses to pick a
 * matching rule. Chip size comes from layout_height. Index changes report the new color through
 * OnColorChangedListener.
 */
package com.renmelio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.renmelio.Raster;
import com.renmelio.util.ColorHsv;
import com.renmelio.util.Dimens;
import com.renmelio.util.ParcelReadable;

import java.util.Random;

/**
 * A simple view where colors are drawn along a horizontal scrolling list
 */
public class ColorListView extends HorizontalAdapterView implements Parcelable, HorizontalAdapterView.Adapter, ParcelReadable {
	/**
	 * Returned by describeContents.
	 */
	private static final int contentsHash = ColorListView.class.getCanonicalName().hashCode();
	
	/**
	 * Shared by every instance and created once; drawItem sets color and alpha before each use.
	 */
	protected static Paint fillPaint = null;
	protected static Paint strokePaint = null;
	
	protected OnColorChangedListener colorListener;
	/**
	 * 0 for plain or random lists, 1 for the hue palette, 2 for the saturation/value grid.
	 */
	protected int mode = 0;
	protected int[] colors = null;
	protected Bitmap checkerBitmap = null;
	protected Bitmap selectedCheckerBitmap = null;
	/**
	 * Chip size in pixels from readAttributes; getItemStart and getItemWidth derive positions from
	 * it.
	 */
	protected int itemSpan = 0;
	
	public ColorListView(Context context) {
		super(context);
		initViews(context);
		itemSpan = readAttributes(context, null); 
	}
	
	public ColorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		itemSpan = readAttributes(context, attrs); 
	}

	public ColorListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		itemSpan = readAttributes(context, attrs); 
	}
	
	// read layout_height
	private static int readAttributes(Context context, AttributeSet attrs) {
		int height = 0;
		// Without attributes the size defaults to 24dp; otherwise the raw layout_height string
		// from the android namespace is parsed by Dimens.parseDp.
		if (attrs == null) {
			height = Dimens.dpToPx(context, 24.0F);
		} else {
			String heightStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
			height = Dimens.parseDp(context, heightStr);
		}
		return height; 
	}
	
	/**
	 * Caches one checkerboard for selected and one for unselected chips, because their rectangles
	 * differ in size. A cached board is recycled and rebuilt whenever the requested bounds change
	 * size.
	 */
	private Bitmap getCheckerBitmap(Rect chipBounds, boolean selected) {
		Bitmap image = selected ? selectedCheckerBitmap : checkerBitmap;
		if (image != null && (image.getWidth() != chipBounds.width() || image.getHeight() != chipBounds.height())) {
			image.recycle();
			image = null;
		}
		if (image == null) {
			image = Raster.checkerBoard(chipBounds.width(), chipBounds.height(), Color.WHITE, 0, null);
			if (selected) {
				selectedCheckerBitmap = image;
			} else {
				checkerBitmap = image;
			}
		}
		return image;
	}
	
	private void initViews(Context context) {
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
		}
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStrokeWidth(2f);
		}
		
		// Every index change reports the color at the new index, or TRANSPARENT if it has none.
		setOnIndexChangedListener(new OnIndexChangedListener() {
			@Override
			public void onIndexChanged(int newIndex) {
				if (colorListener != null) {
					colorListener.onColorChanged(getColor());
				}
			}
		});

		setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * @param selectedColor Transparent, white and black fill the grid; gray gives a gray ramp; other colors give saturation/value variations of their hue
	 * @param gridWidth Grid width
	 * @param gridHeight Grid height
	 * @param newArray Reused if it has the right length, else a new array is created
	 */
	static int[] fillColors(int selectedColor, int gridWidth, int gridHeight, int[] newArray) {
		// Fills the array row by row, gridWidth entries per row.
		int length = gridWidth * gridHeight;
		if (newArray == null || newArray.length != length) {
			newArray = new int[length];
		}
		
		int outPos = 0;
		if (selectedColor == Color.TRANSPARENT || selectedColor == Color.WHITE || selectedColor == Color.BLACK) {
			for (int i = 0; i < length; ++i) {
				newArray[outPos++] = selectedColor;
			}
		} else if (selectedColor == Color.GRAY) {
			// Gray ramp from black to white: with 36 cells, last is 35 and cell i has value i/35.
			float[] hsv = new float[] {0f, 0f, 0f};	// hue, sat, value
			int last = length - 1;	// to distribute
			for (int i = 0; i < length; ++i) {
				hsv[2] = (float)i / last;
				newArray[outPos++] = Color.HSVToColor(hsv);
			}
			
		} else {
			float[] hsv = new float[] {0f, 1f, 1f};	// hue, sat, value
			// colorToHSV overwrites all three entries; only the hue is kept, since saturation and
			// value are set per cell below.
			Color.colorToHSV(selectedColor, hsv);
			for (int i = 0; i < length; ++i) {
				int row = i / gridWidth;
				int col = i % gridWidth;
				// Saturation falls by row and value by column, never reaching 0. In a 6x6 grid,
				// cell 7 (row 1, col 1) gets saturation and value 1 - 1/6, about 0.83.
				hsv[1] = 1f - (float)row / gridHeight;	// sat
				hsv[2] = 1f - (float)col / gridWidth;	// value
				newArray[outPos++] = Color.HSVToColor(hsv);
			}
		}
		return newArray;
	}

	/** 
	 * @param flags Number of hues in the low 28 bits (0 means 24), plus 0x10000000 for transparent and 0x20000000 for white, gray and black
	 * @param newPalette If null a new array will be created
	 */
	public static int[] createPalette(int flags, int[] newPalette) {
		// Entry count is 1 for transparent, plus 3 for white, gray and black, plus the hues. Flags
		// 32 | 0x10000000 | 0x20000000 give 36.
		int numColors = 0;
		if ((flags & 0x10000000) != 0)
			numColors++;
		if ((flags & 0x20000000) != 0)
			numColors += 3;
		
		int numHues = flags & 0x0fffffff;
		if (numHues == 0)
			numHues = 24;
		numColors += numHues;
		
		if (newPalette == null || newPalette.length != numColors) {
			newPalette = new int[numColors];
		}
	
		int outPos = 0;
		if ((flags & 0x10000000) != 0)
			newPalette[outPos++] = Color.TRANSPARENT;
		if ((flags & 0x20000000) != 0) {
			newPalette[outPos++] = Color.WHITE;
			newPalette[outPos++] = Color.GRAY;
			newPalette[outPos++] = Color.BLACK;
		}
		
		float[] hsv = {0f, 1f, 1f};
		for (int i = 0; i < numHues; ++i) {
			// Integer division spaces the hues evenly in whole degrees: with 32 hues, i = 1 gives
			// 11, not 11.25.
			hsv[0] = (i * 360) / numHues;
			newPalette[outPos + i] = Color.HSVToColor(hsv);
		}
		return newPalette;
	}
	
	@Override
	public int getItemHeight(int maxHeight) {
		// Chips fill whatever height the base view offers.
		return maxHeight;
	}

	public void applySelection() {
		if (colors != null) {
			// A valid index reports its color directly; otherwise the list is reset to index 0
			// rather than reporting.
			if (index >= 0 && index < colors.length) {
				if (colorListener != null) {
					colorListener.onColorChanged(colors[index]);
				}
			} else {
				setIndex(0);
			}
		}
	}
	
	public void setColorGrid(int selectedColor, int gridWidth, int gridHeight) {
		// Reuses the existing array when the cell count matches.
		colors = fillColors(selectedColor, gridWidth, gridHeight, colors);
		mode = 2;
		setAdapter(this);
	}

	@Override
	public void drawItem(int index, Canvas c, Rect itemBounds) {
		final int numItems = getCount();
		if (index < 0 || index >= numItems)
			return;
		
		// draw color
		int color = colors[index];
		// Alpha is reset because the checkerboard step below lowers it on the same shared paint.
		fillPaint.setAlpha(255);
				
		int fillColor;
		if (color == Color.TRANSPARENT) {
			// Transparent chips get a gray base under the checkerboard; other colors are drawn
			// fully opaque, and their translucency is shown by the overlay.
			fillColor = Color.GRAY;
		} else {
			fillColor = color | 0xff000000;
		}
		fillPaint.setColor(fillColor);
		Rect colorRect = new Rect(itemBounds);
		
		// The selected chip extends 8px left and 3px right at full height; other chips are inset
		// 4px top and bottom.
		if (index == this.index) {
			// draw the selected color thingy at the current position		
			colorRect.left -= 8;
			colorRect.right += 3;
			colorRect.bottom--;
			
		} else {
			if (index == this.index + 1) {
				// adjust location to allow for space "moving away"
				colorRect.left += 7;
			}
			
			colorRect.top += 4;
			colorRect.bottom -= 4;
		}
		
		// draw the color box itself
		c.drawRect(colorRect, fillPaint);

		// make checkerboard if need be
		int alpha = Color.alpha(color);
		if (alpha != 0xff) {
			// The checkerboard is drawn at 255 - alpha, so a color with alpha 64 shows it at 191,
			// and a fully transparent color shows it at full strength.
			Bitmap bm = getCheckerBitmap(colorRect, (index == this.index));
			fillPaint.setAlpha(255 - alpha);
			c.drawBitmap(bm, colorRect.left, colorRect.top, fillPaint);
		}

		if (index == this.index) {
			// the current item has a black ring first then a white ring
			colorRect.inset(1, 1);
			strokePaint.setColor(Color.BLACK);
			c.drawRect(colorRect, strokePaint);

			colorRect.inset(2, 2);
			strokePaint.setColor(Color.WHITE);
			c.drawRect(colorRect, strokePaint);

		} else if (color == Color.WHITE) {
			// slightly visible non-selected item
			strokePaint.setColor(Color.LTGRAY);
			// Gives unselected white chips a light gray outline.
			c.drawRect(colorRect, strokePaint);
		}
	}

	@Override
	public void readFromParcel(Parcel in) {
		// Must read in the same order as writeToParcel: index, count, then the array. A count of 0
		// restores null colors. The explicit count lets the array be sized before readIntArray,
		// which checks the length that writeIntArray stored.
		super.index = in.readInt();
		int numColors = in.readInt();
		if (numColors > 0) {
			if (colors == null || colors.length != numColors)
				colors = new int[numColors];

			in.readIntArray(colors);
		} else {
			colors = null;
		}
		
		setAdapter(this);
	}
	
	@Override
	public int getItemStart(int index) {
		if (index < 0)
			return 0;
		
		// Chips are placed itemSpan - 8 apart but are itemSpan - 4 wide, so neighbours overlap by
		// 4px. An index past the end returns the end of the strip: with itemSpan 48 and 10 colors,
		// 400.
		final int count = getCount();
		if (index >= count)
			index = count;
		
		return (itemSpan - 8) * index; 
	}

	@Override
	public int getItemWidth(int index) {
		final int count = getCount();
		if (index < 0 || index >= count)
			return 0;
		
		return itemSpan - 4; 
	}
	
	/**
	 * @return Index of the approximative nearest color, or -1 if none
	 */
	public int findNearestIndex(int toColor) {
		// Returns an exact match at once. Otherwise it picks the closest color of the same kind:
		// grays (saturation 0) are only compared with grays, and other colors only with other
		// colors. If no color of that kind exists, it returns -1.
		if (colors == null)
			return -1;
		
		int nearestIndex = -1;
		final boolean toColorIsGray = ColorHsv.getSaturation(toColor) == 0f;
		
		if (mode == 1/*hue variations*/) {
			float minDiff = Float.MAX_VALUE;
			float toValueHsv = ColorHsv.getValue(toColor);
			float toHueHsv = ColorHsv.getHue(toColor);

			for (int i = 0; i < colors.length; ++i) {
				int color = colors[i];
				if (toColor == color) {
					return i; // exact match
				}
				if (toColorIsGray == (ColorHsv.getSaturation(color) == 0f)) {
					float hsvDiff;
					if (toColorIsGray) {
						// near/far value
						hsvDiff = ColorHsv.getValue(color) - toValueHsv;
						if (hsvDiff < 0f)
							hsvDiff = -hsvDiff;
					} else {
						// hue
						hsvDiff = ColorHsv.getHue(color) - toHueHsv;
						if (hsvDiff < 0f)
							hsvDiff += 360f;
						
						if (hsvDiff > 180f) {
							hsvDiff = 360f - hsvDiff;
						}
					}
					
					if (hsvDiff < minDiff) {
						minDiff = hsvDiff;
						nearestIndex = i; 
					}
				} // only match to same type of color
			}
			
		} else { // color mode
			long minSqrDistance = Long.MAX_VALUE;
		
			for (int i = 0; i < colors.length; ++i) {
				int color = colors[i];
	
				if (toColor == color) {
					return i; // exact match
				}
				if (toColorIsGray == (ColorHsv.getSaturation(color) == 0f)) {
					// Each of the four bytes is compared separately. The squared sum is at most 4
					// * 255 * 255 = 260100.
					long red = (color) & 255;
					long green = (color >> 8) & 255;
					long blue = (color >> 16) & 255;
					long alpha = (color >> 24) & 255;

					red -= ((toColor) & 255);
					green -= ((toColor >> 8) & 255);
					blue -= ((toColor >> 16) & 255);
					alpha -= ((toColor >> 24) & 255);
	
					long sqrDistance = red * red + green * green + blue * blue + alpha * alpha;
					if (sqrDistance < minSqrDistance) {
						nearestIndex = i;
						minSqrDistance = sqrDistance;
						// keep looking for an exact match
					}
				} // only match to same type of color
			}
		}
		return nearestIndex;
	}

	@Override
	public int describeContents() {
		return contentsHash;
	}

	public int getColor() {
		// Returns TRANSPARENT when there are no colors or the index is out of range, which looks
		// the same as a selected transparent chip.
		if (colors != null && index >= 0 && index < colors.length) {
			return colors[index];
		}
		return Color.TRANSPARENT;
	}
	
	public final int[] getColors() {
		// Returns the internal array, not a copy.
		return colors;
	}

	@Override
	public int getCount() {
		return (colors == null) ? 0 : colors.length;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The cached checkerboards are recycled here and rebuilt by getCheckerBitmap on the next
		// draw.
		if (checkerBitmap != null) {
			checkerBitmap.recycle();
			checkerBitmap = null;
		}
		
		if (selectedCheckerBitmap != null) {
			selectedCheckerBitmap.recycle();
			selectedCheckerBitmap = null;
		}
	}

	/**
	 * Makes a copy of incoming color array
	 * @param colorsToCopy Color list to set
	 */
	public void setColors(int colorsToCopy[]) {
		// Copies into the existing array when the lengths match, else clones. A null argument is
		// not accepted, because its length is read first.
		if (colors != null && colors.length == colorsToCopy.length) {
			System.arraycopy(colorsToCopy, 0, colors, 0, colorsToCopy.length);
		} else {
			colors = colorsToCopy.clone();
		}
		mode = 0;
		setAdapter(this);
	}

	public void setColorsHueVariations(int paletteFlags) {
		colors = createPalette(paletteFlags, colors);
		mode = 1;
		setAdapter(this);
	}

	public void setColorsRandom(int numColors) {
		Random r = new Random();
		
		// A new array each call, with random alpha as well, so most chips show the checkerboard.
		colors = new int[numColors];
		for (int i = 0; i < colors.length; ++i) {
			int color = Color.argb(r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256)); 
			colors[i] = color;
		}
		mode = 0;
		setAdapter(this);
	}

	public void setOnColorChangeListener(OnColorChangedListener colorListener) {
		this.colorListener = colorListener;
		
		if (colorListener != null) {
			// Reports the current color as soon as a listener is set.
			colorListener.onColorChanged(getColor());
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The length is written explicitly before writeIntArray so readFromParcel can size its
		// array; 0 stands for null.
		out.writeInt(index);
		if (colors == null) {
			out.writeInt(0);
		} else {
			out.writeInt(colors.length);
			out.writeIntArray(colors);
		}
	}

}
