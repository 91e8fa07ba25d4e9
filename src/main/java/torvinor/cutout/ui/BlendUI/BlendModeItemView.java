/*
 * Inflates the blend_mode_item layout into this row so the adapter can find its blend_image_view
 * and text_view children.
 */
package torvinor.cutout.ui.BlendUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import torvinor.cutout.R;

public class BlendModeItemView extends LinearLayout {
	
	public BlendModeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.blend_mode_item, this);
	}
}
