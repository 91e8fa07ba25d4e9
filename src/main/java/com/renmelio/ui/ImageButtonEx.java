/*
 * Drives an image button through a timed sequence of visibility and activation states read from
 * its layout attributes. The trigger attribute is parsed by parseTriggers into state codes. start
 * applies the first code, and scheduleNext and advance apply each later one after delay
 * milliseconds. sequenceStep is the shared cursor. advance applies a step only when it is exactly
 * one past the cursor. The public setVisibility and setActivated overrides reset the cursor to -1,
 * so any outside change to either property leaves the pending steps ignored.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renmelio.util.ResourceIds;
import com.renmelio.util.UiTasks;

import java.security.InvalidParameterException;

//----------------------------------------------------------------------------
//
// ImageButtonEx class extends ImageButton by support for various
// state sequences.
//
//----------------------------------------------------------------------------
public class ImageButtonEx extends ImageButton 
{
	//------------------------------------------------------------------------
	// possible triggers
	//------------------------------------------------------------------------
	private static int    STATE_MAKE_AND_SHOW = 1;
	private static int        STATE_HIDE      = 2;
	private static int        STATE_GONE      = 4;
	private static int        STATE_ACTIVATE  = 8;
    
	//------------------------------------------------------------------------
	// state used for the "deactivate" trigger
	//------------------------------------------------------------------------
	private static int DEFAULT_STATE            = STATE_MAKE_AND_SHOW;
    
	//------------------------------------------------------------------------
	// map of state names to corresponding internal representations
	//------------------------------------------------------------------------
	static private String[] stateNames  = new String[]
	{
		"makeAndShow", "hide", "gone", "activate", "deactivate"
	};
	/**
	 * Matched to stateNames by position. "deactivate" maps to DEFAULT_STATE, so it shows the
	 * button and clears activation just as "makeAndShow" does.
	 */
	static private int[]    stateValues = new int[]
	{
		STATE_MAKE_AND_SHOW, STATE_HIDE, STATE_GONE, STATE_ACTIVATE, DEFAULT_STATE
	};
	
	//------------------------------------------------------------------------
	// event trigger listener
	//------------------------------------------------------------------------
	public interface OnTriggerListener
	{
		/**
		 * Called by start only when no sequence is running or the previous one has already applied
		 * its last step.
		 */
		void onTrigger();
	}
	
	//------------------------------------------------------------------------
	// trigger sequence
	//------------------------------------------------------------------------
	private int[]             triggerSequence = null;
	
	//------------------------------------------------------------------------
	// current index within either trigger sequence
	//------------------------------------------------------------------------
	private int               sequenceStep    = -1;
	
	//------------------------------------------------------------------------
	// delay between triggers in milliseconds
	//------------------------------------------------------------------------
	private int               delay           = 3 * 1000;
	
	//------------------------------------------------------------------------
	// trigger listener
	//------------------------------------------------------------------------
	private OnTriggerListener triggerListener = null;
	
	//------------------------------------------------------------------------
	// create this hosting ImageButtonEx object 
	//------------------------------------------------------------------------
	public ImageButtonEx(Context context) 
	{
		super(context);
	}
	
	//------------------------------------------------------------------------
	// create this hosting ImageButtonEx object 
	//------------------------------------------------------------------------
	public ImageButtonEx (Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}

	//------------------------------------------------------------------------
	// create this hosting ImageButtonEx object 
	//------------------------------------------------------------------------
	public ImageButtonEx (Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	//------------------------------------------------------------------------
	// read and store custom XML attributes
	//------------------------------------------------------------------------
	private void readAttributes (Context context, AttributeSet attrs)
	{
		TypedArray attributes = null;
		
		try
		{
			attributes = context.obtainStyledAttributes(
				attrs, ResourceIds.Styleable.ImageButtonEx);
			
			// get sequence of triggers 
			String triggers = attributes.getString(
				ResourceIds.Styleable.ImageButtonEx_trigger);
			// Without a trigger attribute triggerSequence stays null, and start then does nothing.
			if (triggers != null)
				triggerSequence = parseTriggers(triggers);
		
			// get delay between triggers from the sequence
			delay = attributes.getInt(
				ResourceIds.Styleable.ImageButtonEx_delay, delay);
		}
		catch (InvalidParameterException e)
		{
			// A misspelled or empty state name is a layout error, so inflation fails and names it.
			attributes.recycle();
			// Recycled here because the rethrow skips the recycle at the end of the method.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is only printed, and triggerSequence and delay keep whatever
			// values they had reached.
			e.printStackTrace();
		}
		
		if (attributes != null)
			attributes.recycle();
	}
	
	//------------------------------------------------------------------------
	// parse sequence of triggers
	//------------------------------------------------------------------------
	public static int[] parseTriggers(String triggersText)
	{
		// Names are joined by plus signs and matched exactly, case included; for example
		// "activate+hide+deactivate" gives {8, 2, 1}. An empty name in the middle, as in
		// "activate++hide", matches nothing and throws, while trailing plus signs are dropped by
		// split.
		String[] names    = triggersText.split("\\+");
		int[]    triggers = new int[names.length];
		
		for (int i = 0; i != names.length; ++i)
		{
			String name  = names[i];
			int    index = 0;
			
			// Linear scan; index ends at stateNames.length when no name matches.
			for (; index < stateNames.length &&
				   !stateNames[index].equals(name); ++index);
			
			if (index == stateNames.length)
				throw new InvalidParameterException(
					"invalid state name : " + name);
			
			triggers[i] = stateValues[index];
		}
		
		return triggers;
	}
	
	/**
	 * Calls super.setVisibility and super.setActivated so the overrides below do not reset
	 * sequenceStep, which would make the sequence ignore its own next step. makeAndShow and
	 * activate make the button visible and set activation to match. hide and gone first clear
	 * activation. Each property is changed only when it differs.
	 */
	private void setState(int trigger)
	{
		int visibility = getVisibility();
		boolean activated = isActivated();
		if (trigger == STATE_MAKE_AND_SHOW || trigger == STATE_ACTIVATE)
		{
			if (visibility != View.VISIBLE)
				super.setVisibility(View.VISIBLE);
		
			boolean activate = trigger == STATE_ACTIVATE;
			if (activated != activate)
				super.setActivated(!activated);
		}
		else
		{
			if (activated)
				super.setActivated(false);
			
			if (trigger == STATE_HIDE)
			{
				if (visibility != View.INVISIBLE)
					super.setVisibility(View.INVISIBLE);
			}
			else if (trigger == STATE_GONE)
			{
				if (visibility != View.GONE)
					super.setVisibility(View.GONE);
			}
		}
	}

	public void start()
	{
		if (triggerSequence != null && delay != 0)
		{
			// True before the first start, after an outside reset to -1, or once the last step is
			// applied; for a three-step sequence only steps 0 and 1 count as running.
			boolean finished =
				sequenceStep < 0 || sequenceStep >= triggerSequence.length - 1;
			// if current sequence is not running or was finished
			// then notify the listener
			if (finished && triggerListener != null)
				triggerListener.onTrigger();
			// take first state from the sequence and schedule
			// delayed transition
			sequenceStep = 0;
			// A restart leaves the earlier posted step pending: if start is called while step 1 is
			// current, its queued advance(2) later finds sequenceStep + 1 equal to 1 and is
			// ignored.
			setState(triggerSequence[sequenceStep]);
			scheduleNext();
		}
	}

	//------------------------------------------------------------------------
	// advance state machine to next step
	//------------------------------------------------------------------------
	protected void advance(int step)
	{
		// The step must be exactly one past the cursor, so steps posted before a reset or restart,
		// or a second copy of the same step, do nothing.
		if ((sequenceStep + 1 == step) && triggerSequence != null &&
			(step >= 0) && (step < triggerSequence.length))
		{
			sequenceStep = step;
			setState(triggerSequence[step]);
			scheduleNext();
		}
	}
	
	//------------------------------------------------------------------------
	// schedule next step in trigger sequence
	//------------------------------------------------------------------------
	protected void scheduleNext()
	{
		// Nothing is posted after the last step; for a sequence of length 3, step 2 schedules
		// nothing. triggerSequence must be non-null here, which start and advance both check
		// first.
		final int next = sequenceStep + 1;
		if (next < triggerSequence.length)
			UiTasks.postDelayed(getContext(), new Runnable()
		    {
		    	public void run()
		    	{
		    		advance(next);
		    	}
		    }, delay);
	}
	
	//------------------------------------------------------------------------
	// clear trigger sequence on view activation
	//------------------------------------------------------------------------
	@Override
	public void setActivated(boolean activated)
	{
		super.setActivated(activated);
		// The -1 cursor makes pending steps fail the check in advance, so activating from outside
		// stops the sequence, and the next start counts as finished and notifies the listener.
		sequenceStep = -1;
	}
	
	//------------------------------------------------------------------------
	// set trigger listener
	//------------------------------------------------------------------------
	public void setOnTriggerListener(OnTriggerListener listener)
	{
		triggerListener = listener;
	}
	
	//------------------------------------------------------------------------
	// clear trigger sequence on visibility change
	//------------------------------------------------------------------------
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// Same reset as in setActivated: an outside visibility change cancels the running
		// sequence.
		sequenceStep = -1;
	}
}
