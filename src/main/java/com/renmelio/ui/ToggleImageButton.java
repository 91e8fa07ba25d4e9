/*
 * Image button that flips its checked state on every click, using toggle from CheckableImageButton
 * before the normal click handling.
 */
package com.renmelio.ui;

import android.content.Context;
import android.util.AttributeSet;

//----------------------------------------------------------------------------
//
// ToggleImageButton class extends CheckableImageButton class to toggle
// the state on click
//
//----------------------------------------------------------------------------
public class ToggleImageButton extends CheckableImageButton 
{
	//------------------------------------------------------------------------
	// creates ToggleImageButton instance
	//------------------------------------------------------------------------
	public ToggleImageButton(Context context) 
	{
		super(context);
	}
	
	//------------------------------------------------------------------------
	// creates ToggleImageButton instance
	//------------------------------------------------------------------------
	public ToggleImageButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	//------------------------------------------------------------------------
	// toggle button state on click
	//------------------------------------------------------------------------
	@Override
	public boolean performClick() 
	{
		// toggle runs before super.performClick, so code run from there already sees the new
		// checked state.
		toggle();
		return super.performClick();
	}
}
