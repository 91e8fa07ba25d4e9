/*
 * Two-level color picker built from an inflated layout. hueList holds a palette of hues,
 * optionally with transparent, white, gray and black. satList holds a 6x6 saturation/value grid
 * for the chosen hue. Choosing a hue rebuilds the grid and reapplies its selection, which reports
 * a grid color to the outer listener. Transparent, black and white hide the grid and are reported
 * directly. setMatchColor moves both lists toward a given color.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renmelio.util.ColorHsv;
import com.renmelio.util.ResourceIds;

/**
 * A view that displays hue variations and utilities
 * to match the shade of one color against this one
 */
public class ColorSwatchView extends FrameLayout {

	/**
	 * readAttributes adds the flag bits before init builds the palette. Both default to on, giving
	 * 36 chips; the attribute-less constructor keeps 32 plain hues.
	 */
	private int flags = 32;	// number of hues, plus palette flags
	private ColorListView hueList;
	private ColorListView satList;
	private OnColorChangedListener colorListener;
	
	public ColorSwatchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		readAttributes(context, attrs);
		init(context);
	}

	public ColorSwatchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);
		init(context);
	}

	public ColorSwatchView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(ResourceIds.Layout.color_swatch_view, this);
		hueList = (ColorListView) findViewById(ResourceIds.Id.color_hue_list);
		satList = (ColorListView) findViewById(ResourceIds.Id.color_sat_list);
		
		// The palette is built before the listeners are attached, so building it reports nothing.
		hueList.setColorsHueVariations(flags);
		hueList.setOnColorChangeListener(new OnColorChangedListener() {
			@Override
			public void onColorChanged(int hue) {
				// Gray takes the else branch, which fills the grid with a gray ramp.
				if (hue == Color.TRANSPARENT || hue == Color.BLACK || hue == Color.WHITE) {
					satList.setVisibility(GONE);
					
					if (colorListener != null)
						colorListener.onColorChanged(hue);
					
				} else { // hue
					satList.setVisibility(VISIBLE);
					satList.setColorGrid(hue, 6, 6);
					satList.applySelection();
				}
			}
		});
		satList.setOnColorChangeListener(new OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				if (colorListener != null)
					colorListener.onColorChanged(color);
			}
		});
		// Builds the first grid for the current hue; the outer listener is still null, so nothing
		// is reported outward.
		hueList.applySelection();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ColorSwatch);

			// Read failures are printed and swallowed, leaving flags at 32 or with the bits
			// already set.
			boolean transparency = a.getBoolean(ResourceIds.Styleable.ColorSwatch_has_transparency, true);
			if (transparency)
				flags |= 0x10000000;

			boolean grayLevel = a.getBoolean(ResourceIds.Styleable.ColorSwatch_has_gray_level, true);
			if (grayLevel)
				flags |= 0x20000000;

		} catch (Exception e) {
			e.printStackTrace();
		} 
		if (a != null) {
			a.recycle();
		}
	}

	public int getColor() {
		int hue = hueList.getColor();
		// Transparent, black and white come from the hue list alone; any other hue means the grid
		// holds the color.
		if (hue == Color.TRANSPARENT || hue == Color.BLACK || hue == Color.WHITE) {
			return hue;
		}
		
		return satList.getColor();
	}
	
	public void setMatchColor(int colorToMatch) {
		boolean dual = false;
		
		int hueToMatch = colorToMatch;
		// Colors other than transparent, black and white also select a grid cell. Unsaturated ones
		// pick the GRAY hue entry, so their cell is looked up among grays.
		if (colorToMatch != Color.TRANSPARENT && colorToMatch != Color.BLACK && colorToMatch != Color.WHITE) {
			if (ColorHsv.getSaturation(colorToMatch) == 0f) {
				hueToMatch = Color.GRAY;
			}
			dual = true;
		}

		final int hueIndex = hueList.findNearestIndex(hueToMatch);
		if (hueIndex != -1) {
			hueList.setIndex(hueIndex);
			
			if (dual) {
				int satIndex = satList.findNearestIndex(colorToMatch);
				if (satIndex != -1) {
					satList.setIndex(satIndex);
				}
			}
		}
		
		// The grid is hidden again for transparent, black and white.
		satList.setVisibility(dual ? VISIBLE : GONE);
	}

	/** 
	 * Sets the color listener for swatch changes, and calls callback to set initial color 
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.colorListener = listener;
		if (colorListener != null)
			colorListener.onColorChanged(getColor());
	}
	
}
