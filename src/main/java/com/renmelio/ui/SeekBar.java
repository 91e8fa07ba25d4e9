/*
 * Extends the platform SeekBar with a popup that shows a text hint of the progress above the bar
 * while the user drags it. The constructors inflate the popup and install an internal change
 * listener on the superclass. That listener updates the hint text, shows and dismisses the popup,
 * and forwards every event to the listener set through setOnSeekBarChangeListener. The default
 * hint is the progress as a decimal number.
 */
package com.renmelio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renmelio.util.ResourceIds;

public class SeekBar extends android.widget.SeekBar 
{
	public interface HintAdapter 
	{
		public String formatHint(int progress);
	}
	
	PopupWindow   hintPopup;
	TextView      hintView;
	OnSeekBarChangeListener userChangeListener = null;
	HintAdapter   hintAdapter              = null;
	
	public SeekBar(Context context) 
	{
		super(context);
		initHint(context, null, 0);
	}
	
	public SeekBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initHint(context, attrs, 0);
	}
	
	public SeekBar(Context context, AttributeSet attrs, int style) 
	{
		super(context, attrs, style);
		initHint(context, attrs, style);
	}
	
	private void initHint(Context context, AttributeSet attrs, int style) 
	{
		View popupView = ((LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(ResourceIds.Layout.seekbar_hint, null);
		hintPopup = new PopupWindow(popupView, 
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
			false);
		// The hint text goes into the child with id android.R.id.text1 of the inflated layout.
		hintView = ((TextView)popupView.findViewById(android.R.id.text1));
		// Registered on super because the override below only stores the caller's listener, so
		// this one stays installed and forwards to it.
		super.setOnSeekBarChangeListener(
			new OnSeekBarChangeListener() 
			{
				int[] location = new int[2];
				
				public void onProgressChanged(android.widget.SeekBar bar, int progress, boolean user) 
				{
					if (hintAdapter != null)
						hintView.setText(hintAdapter.formatHint(progress));
					if (userChangeListener != null)
						userChangeListener.onProgressChanged(bar, progress, user);
				}
				
				public void onStartTrackingTouch(android.widget.SeekBar bar) 
				{
					if (hintAdapter != null)
					{
						// Measured unconstrained on each touch, then centred over the bar and
						// placed just above it: with the bar at x 100, width 400 and a popup 60
						// wide, x is 100 + 200 - 30 = 270.
						popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
								MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
						int w = popupView.getMeasuredWidth();
						int h = popupView.getMeasuredHeight();
						SeekBar.this.getLocationInWindow(location);
						int x = location[0] + SeekBar.this.getWidth() / 2 - w / 2;
						int y = location[1] - h;
						hintPopup.showAtLocation(SeekBar.this, Gravity.NO_GRAVITY, x, y);
					}
					if (userChangeListener != null)
						userChangeListener.onStartTrackingTouch(bar);
				}
				
				public void onStopTrackingTouch(android.widget.SeekBar bar) 
				{
					// Without a hint adapter the popup was never shown, so it is not dismissed.
					if (hintAdapter != null)
						hintPopup.dismiss();
					if (userChangeListener != null)
						userChangeListener.onStopTrackingTouch(bar);
				}
			});
		setHintAdapter
		(
		    new HintAdapter() 
		    {
		    	public String formatHint(int progress) 
		    	{
		    		return Integer.toString(progress);
		    	}
		    }
		);
		hintPopup.setAnimationStyle(ResourceIds.Style.fade_in_out);
	}
	
	public void setHintAdapter(HintAdapter adapter) 
	{
		hintAdapter = adapter;
		// Refreshes the text at once so it matches the current progress; a null adapter stops text
		// updates and keeps the popup from showing.
		if (hintAdapter != null)
			hintView.setText(hintAdapter.formatHint(getProgress()));
	}
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) 
	{
		userChangeListener = listener;
	}
}
