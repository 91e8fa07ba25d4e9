package com.renmelio.ui;

import android.content.Context;
import android.util.AttributeSet;

//----------------------------------------------------------------------------
//
// RadioImageButton class extends CheckableImageButton class to notify
// parent RadioImageGroup that this button selection is actually changed
//
//----------------------------------------------------------------------------
public class RadioImageButton extends CheckableImageButton 
{
	//------------------------------------------------------------------------
	// create RadioImageButton instance
	//------------------------------------------------------------------------
	public RadioImageButton(Context context) 
	{
		super(context);
	}
	
	//------------------------------------------------------------------------
	// create RadioImageButton instance
	//------------------------------------------------------------------------
	public RadioImageButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	//------------------------------------------------------------------------
	// notify parent RadioImageGroup instance that this button is selected
	//------------------------------------------------------------------------
	@Override
	public boolean performClick() 
	{
		// The click listeners run before the button becomes checked.
		boolean result = super.performClick();
		
		setChecked(true);
		// Repeats the notification setChecked already sent; the group's second pass finds nothing
		// to change, so it does not call its listener again.
		if (getParent() instanceof RadioImageGroup)
			((RadioImageGroup)getParent()).setCheckedId(getId());
		
		return result;
	}
	
	//------------------------------------------------------------------------
	// notify parent RadioImageGroup instance that this button is selected
	//------------------------------------------------------------------------
	@Override
	public void setChecked(boolean checked) 
	{
		super.setChecked(checked);
		
		// Only checking notifies the group. When the group unchecks a button, it does not call
		// back into the group.
		if (checked && getParent() instanceof RadioImageGroup)
			((RadioImageGroup)getParent()).setCheckedId(getId());
	}
}
