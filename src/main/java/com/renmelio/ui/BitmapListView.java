/*
 * Shows a horizontal strip of bitmaps, loaded from an array resource named by the item_list
 * attribute or added in code, and serves as its own adapter. addBitmap appends an item and sets
 * dirty; layoutItems then gives each item an x offset and a width (bitmap width plus itemPadding)
 * and clears dirty. The adapter callbacks require that layout to have run after the last addition.
 * clear, also run on detach from the window, recycles every bitmap and empties the list.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class BitmapListView extends HorizontalAdapterView implements HorizontalAdapterView.Adapter {

	public static class BitmapItem {
		public Bitmap bitmap;
		public Object tag = null;
		
		/**
		 * Width and x offset in pixels, filled in by layoutItems and zero until then.
		 */
		int span = 0;
		int start = 0;
		
		BitmapItem() {
			;
		}
	}
	
	protected List<BitmapItem> items = new ArrayList<BitmapItem>();
	/**
	 * Set by addBitmap and cleared by layoutItems or clear; drawItem, getItemStart, getItemWidth
	 * and getCount check that it is false.
	 */
	boolean dirty = false;
	
	public BitmapListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public BitmapListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public BitmapListView(Context context) {
		super(context);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = null;
		try {
			// Any exception here is printed and swallowed, so a bad entry leaves only the bitmaps
			// decoded before it.
			a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ItemAttrs);
			int resId = a.getResourceId(ResourceIds.Styleable.ItemAttrs_item_list, -1);
			
			if (resId != -1) {
				TypedArray drawables = getResources().obtainTypedArray(resId);
				try {
					int numDrawables = drawables.length();
					
					for (int d = 0; d < numDrawables; ++d) {
						int itemResId = drawables.getResourceId(d, -1);
						Log.d("BitmapListView", "" + d + " = " + itemResId);
						addBitmapResource(context, itemResId);
					}
				} finally {
					drawables.recycle();
				}
			}
			
			// Runs even without an item_list attribute, so the view still becomes its own adapter
			// with dirty cleared.
			layoutItems();	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Recycled outside the try so it also happens after a caught exception.
		if (a != null)
			a.recycle();
	}
	
	private void assertNotDirty() {
		AppUtils.check(!dirty);
	}

	/**
	 * Returns the tallest bitmap that is not recycled plus itemPadding above and below. For
	 * example, heights 40 and 60 with itemPadding 4 give 68, whatever maxHeight was. An empty list
	 * returns maxHeight unchanged.
	 */
	public int getItemHeight(int maxHeight) {
		if (!items.isEmpty()) {
			int h = 0;
			for (BitmapItem item : items) {
				if (item.bitmap != null && !item.bitmap.isRecycled()) {
					int height = item.bitmap.getHeight();
					if (height > h)
						h = height;
				}
			}
			maxHeight = h + (itemPadding * 2);
		}
		return maxHeight;
	}
	
	public int addBitmapResource(Context context, int resId) {
		return addBitmap(BitmapUtils.decodeResource(context, resId));
	}
	
	/**
	 * Returns the new item's position; call layoutItems before the view queries items again.
	 */
	public int addBitmap(Bitmap bitmap) {
		AppUtils.check(bitmap != null);
		BitmapItem item = new BitmapItem();
		item.bitmap = bitmap;
		item.span = 0;
		item.start = 0;
		
		int itemId = items.size();
		items.add(item);
		dirty = true;
		
		return itemId;
	}
	
	/**
	 * Lays items end to end: widths 50 and 30 with itemPadding 4 give starts 0 and 54 and spans 54
	 * and 34. A recycled or missing bitmap still takes itemPadding.
	 */
	public void layoutItems() {
		dirty = false;
		
		int span = 0;
		for (BitmapItem item : items) { 
			int w = itemPadding;
			if (item.bitmap != null && !item.bitmap.isRecycled())
				w += item.bitmap.getWidth();

			item.start = span;
			item.span = w;
			
			span += w;
		}
		setAdapter(this);
	}

	@Override
	public void drawItem(int index, Canvas c, Rect itemBounds) {
		if (index >= 0 && index < items.size()) {
			assertNotDirty();
			BitmapItem item = items.get(index);
			c.drawBitmap(item.bitmap, itemBounds.left, itemBounds.top, null);
		}
	}

	@Override
	public int getItemStart(int index) {
		if (index >= 0 && index < items.size()) {
			assertNotDirty();
			BitmapItem item = items.get(index);
			return item.start;
		}
		return 0;
	}

	/**
	 * Recycles every bitmap, including those handed in through addBitmap, so callers must not draw
	 * them afterwards.
	 */
	public void clear() {
		dirty = false;
		for (BitmapItem item : items) {
			if (item.bitmap != null) {
				item.bitmap.recycle();
			}
		}
		items.clear();
		setAdapter(this);
	}

	@Override
	public int getItemWidth(int index) {
		if (index >= 0 && index < items.size()) {
			assertNotDirty();
			BitmapItem item = items.get(index);
			return item.span;
		}
		return 0;
	}

	/**
	 * Unlike the adapter callbacks, this does not check dirty; it returns null for an index
	 * outside the list.
	 */
	public Bitmap getBitmapAt(int index) {
		if (index >= 0 && index < items.size()) {
			BitmapItem item = items.get(index);
			return item.bitmap;
		}
		return null;
	}
	
	public Bitmap getBitmap() {
		// index is the base view's current position.
		return getBitmapAt(index);
	}

	@Override
	public int getCount() {
		assertNotDirty();
		return items.size();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Clearing first means a reattached view starts empty and must be filled again.
		clear();
		super.onDetachedFromWindow();
	}
	
}
