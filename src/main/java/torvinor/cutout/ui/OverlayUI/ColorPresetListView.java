/*
 * Renders twelve thumbnails of the selected overlay, one for each ColorFilterWrapper preset, and
 * shows them as the list's items. The bitmaps from the previous items go into presetBitmaps and
 * are passed back to renderBitmap as render targets.
 */
package torvinor.cutout.ui.OverlayUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renmelio.ui.BitmapListView;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.Dimens;

import java.util.ArrayList;
import java.util.List;

import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;

public class ColorPresetListView extends BitmapListView {
	List<Bitmap> presetBitmaps = new ArrayList<Bitmap>();

	public ColorPresetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void applyPreset(OverlayManager manager) {
		// Item bitmaps move into the pool before items is cleared, so they can still be handed to
		// renderBitmap.
		for (BitmapItem item : items) {
			presetBitmaps.add(item.bitmap);
		}
		items.clear();

		Overlay selected = manager.selected;
		if (selected == null) {
			// With no selection the list is laid out empty, and the pooled bitmaps stay in
			// presetBitmaps.
			layoutItems();
			return;
		}

		int numPresets = 12;
		
		// The pool is brought to exactly numPresets entries: surplus entries are recycled and
		// removed from the end, and missing ones become null slots.
		if (presetBitmaps.size() > numPresets) {
			while (presetBitmaps.size() > numPresets) {
				int lastIndex = presetBitmaps.size() - 1;
				Bitmap bitmap = presetBitmaps.get(lastIndex);
				if (bitmap != null) {
					bitmap.recycle();
				}
				presetBitmaps.remove(lastIndex);
			}
		}
		else {
			while (presetBitmaps.size() < numPresets) {
				presetBitmaps.add(null);
			}
		}
		
		int height = Dimens.dpToPx(getContext(), 100.0f);
		// Thumbnails have a 3:2 aspect; a height of 150px gives a width of 225px.
		int width = height * 3 / 2;
		ColorFilterWrapper colorFilter = new ColorFilterWrapper();
		for (int i = 0; i < numPresets; i++) {
			colorFilter.setPreset(i);
			Bitmap bitmap = selected.renderBitmap(width, height, colorFilter.getColorFilter(), Color.argb(128, 255, 255, 255), presetBitmaps.get(i));
			addBitmap(bitmap);
		}
		layoutItems();
	}
}
