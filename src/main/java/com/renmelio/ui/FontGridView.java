/*
 * Grid of font families that loads them asynchronously through Font.loadFamilies. Until the
 * callback arrives, families is null, the adapter is empty and isLoading is true. When loading
 * finishes, the grid gets a new adapter, uses 2 columns in landscape and 1 otherwise, and reports
 * the first family. Clicking or setFontFamily checks an item and reports its family. getView
 * highlights the checked item and shades the others in a checkerboard.
 */
package com.renmelio.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renmelio.util.AppUtils;
import com.renmelio.util.Dimens;
import com.renmelio.util.Font;
import com.renmelio.util.Font.Family;

import java.util.List;

/**
 * List of fonts, selectable by click
 */
public class FontGridView extends GridView {

	private static String TAG = "FontGridView";
	
	public interface OnFontFamilySeletListener {
		public void onFontFamilySelected(Font.Family toFamily);
	}
	
	private List<Family> families = null;
	protected OnFontFamilySeletListener listener = null;

	public void reload() {
		Context context = getContext();
		// families is not reset here, so the old list stays on screen and isLoading stays false
		// until the callback replaces it.
		Font.clearCache(context);
		loadFonts(context);
	}
	
	private void loadFonts(Context context) {
		// An adapter is in place before loading, so the grid starts empty.
		setAdapter(new FamilyAdapter());
		Font.loadFamilies(context, new Font.FontsLoadedCallback() {
			@Override
			public void onFamiliesLoaded(List<Family> families) {
				FontGridView.this.families = families;
				setAdapter(new FamilyAdapter());
				
				int numColumns = AppUtils.isLandscape(getContext()) ? 2 : 1;				
				setNumColumns(numColumns);
				if (FontGridView.this.families != null && families.size() > 0) {
					if (listener != null) {
						listener.onFontFamilySelected(FontGridView.this.families.get(0));
					}
				}
			}
		});
	}

	public FontGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFonts(context);
		
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
				Log.d(TAG, "position = " + position);
				// The checked position drives getFontFamily and the highlight in getView;
				// invalidateViews redraws the cells so the highlight moves.
				setItemChecked(position, true);

				if (FontGridView.this.families != null && listener != null) {
					listener.onFontFamilySelected(families.get(position));
					invalidateViews();
				}
			}
		});
	}

	public boolean isLoading() {
		return families == null;
	}
	
	/**
	 * Returns null while loading or when no item is checked.
	 */
	public Family getFontFamily() {
		Family family = null;
		if (families != null) {
			final int position = getCheckedItemPosition();
			if (position != AdapterView.INVALID_POSITION) {
				family = families.get(position);
			}
		}
		return family;
	}
	
	public void setFontFamily(Family family) {
		// A null family, or one not found by equals, selects the first entry; nothing happens
		// while loading.
		int index = 0;
		if (families != null) {
			if (family != null) {
				for (int i = 0 ; i < families.size(); ++i) {
					Family a = families.get(i);
					if (a.equals(family)) {
						index = i;
						break;
					}
				}
			}
			setItemChecked(index, true);
			if (listener != null) {
				listener.onFontFamilySelected(families.get(index));
			}
		}
	}

	public void setOnFontFamilySeletListener(OnFontFamilySeletListener listener) {
		this.listener = listener;
	}
	
	class FamilyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (families == null) ? 0 : families.size();
		}

		@Override
		public Object getItem(int position) {
			return (families == null) ? 0 : position >= 0 && position < families.size() ? families.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FontTextView result = null;
			
			if (position >= 0 && families != null && position < families.size()) {
				Context context = parent.getContext();
				
				if (convertView == null) {
					result = new FontTextView(context);
				} else {
					result = (FontTextView)convertView;
				}
				int numColumns = getNumColumns();
				int width = parent.getWidth();
				// Cells share the parent's width equally per column, with a height from
				// Dimens.getTileSizeAfterNext.
				result.setLayoutParams(new AbsListView.LayoutParams(width / numColumns, Dimens.getTileSizeAfterNext(context)));

				// the row to which this item belongs
				int row = position / numColumns;
				int column = position % numColumns;
				// With 2 columns, position 1 (row 0, col 1) is gray and position 3 (row 1, col 1)
				// is white.
				boolean grayCell = ((row + column) % 2) != 0;
				
				// The checked item is drawn light blue in place of its checkerboard shade.
				int bgColor = isItemChecked(position) ? Color.rgb(160, 160, 255) : grayCell ? Color.LTGRAY : Color.WHITE;
				result.setBackgroundColor(bgColor);
				result.setFont(families.get(position), 0);
			}
			return result;
		}

		
	}
	
}
