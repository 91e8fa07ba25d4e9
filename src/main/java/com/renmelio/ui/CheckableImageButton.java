/*
 * Image button that keeps its checked state in the view's selected state, so selected-state
 * drawables show it. The optional checked attribute sets the initial state.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.renmelio.util.ResourceIds;

/**
 * An ImageButton that toggles on/off (selected state)
 */
public class CheckableImageButton extends ImageButton implements Checkable {

	private OnCheckedChangeListener listener;
	
	/**
	 * Callback for notifying when button is toggled to new state 
	 */
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(CheckableImageButton button, boolean checked);
	}
	
	public CheckableImageButton(Context context) {
		super(context);
	}

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CheckableImageButton);
		boolean checked = a.getBoolean(ResourceIds.Styleable.CheckableImageButton_checked, false);
		a.recycle();
		
		// No listener can be set yet, so the initial state is applied without a callback.
		setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return isSelected();
	}
	
	@Override
	public void setChecked(boolean checked) {
		setSelected(checked);
		// The listener is called on every setChecked, even when the state does not change.
		if (listener != null)
			listener.onCheckedChanged(this, checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
	
}
