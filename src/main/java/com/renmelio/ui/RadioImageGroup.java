package com.renmelio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

//----------------------------------------------------------------------------
//
// RadioImageGroup class is container of RadioImageButton instances that 
// ensures only one from these buttons is in checked state
//
//----------------------------------------------------------------------------
public class RadioImageGroup extends LinearLayout 
{
	//------------------------------------------------------------------------
	// interface that acts as checked selection change callback
	//------------------------------------------------------------------------
	public interface OnCheckedChangeListener
	{
		void onCheckedChanged(RadioImageGroup group, int checkedId);
	}
	
	//------------------------------------------------------------------------
	// static constant used to denote no selection
	//------------------------------------------------------------------------
	public static int NO_ID = -1;
	
	//------------------------------------------------------------------------
	// checked state change callback
	//------------------------------------------------------------------------
	private OnCheckedChangeListener checkedChangeListener;
	
	//------------------------------------------------------------------------
	// set while setCheckedId runs, so the call back from a button it checks
	// returns at once and the listener is called only once
	//------------------------------------------------------------------------
	private boolean settingCheckedId = false;
	
	//------------------------------------------------------------------------
	// create RadioImageGroup instance
	//------------------------------------------------------------------------
	public RadioImageGroup(Context context) 
	{
		super(context);
	}
	
	//------------------------------------------------------------------------
	// create RadioImageGroup instance
	//------------------------------------------------------------------------
	public RadioImageGroup(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	//------------------------------------------------------------------------
	// return identifier of RadioImageButton actually checked
	//------------------------------------------------------------------------
	public int getCheckedId() 
	{
		// Scans direct children only and returns the first checked RadioImageButton; other child
		// types are ignored.
		int count = getChildCount();
		for (int i = 0; i < count; ++i)
		{
			View child = getChildAt(i);
			if (child instanceof RadioImageButton)
			{
				if (((RadioImageButton)child).isChecked())
					return child.getId();
			}
		}
		
		return NO_ID;
	}
		
	//------------------------------------------------------------------------
	// set identifier of RadioImageButton to check
	//------------------------------------------------------------------------
	public void setCheckedId(int checkedId) 
	{
		// Checks every child with checkedId and unchecks the rest. An unknown id or NO_ID unchecks
		// all. Buttons checked here call back into this method, which then returns at once.
		if (settingCheckedId)
			return;
		settingCheckedId = true;
		boolean checkChanged = false;
		int     count        = getChildCount();
		
		for (int i = 0; i < count; ++i)
		{
			View child = getChildAt(i);

			if (child instanceof RadioImageButton)
			{
				Checkable button = (Checkable)child;
				
				if (child.getId() == checkedId)
				{
					if (!button.isChecked())
					{
						button.setChecked(true);
						checkChanged = true;
					}
				}
				else if (button.isChecked())
				{
					button.setChecked(false);
					checkChanged = true;
				}
			}
		}
		settingCheckedId = false;
		
		// The listener is called only if some button changed, and receives the requested id.
		if (checkChanged && checkedChangeListener != null)
			checkedChangeListener.onCheckedChanged(this, checkedId);
	}
	
	//------------------------------------------------------------------------
	// set selection callback
	//------------------------------------------------------------------------
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) 
	{
		checkedChangeListener = listener;
	}
}
