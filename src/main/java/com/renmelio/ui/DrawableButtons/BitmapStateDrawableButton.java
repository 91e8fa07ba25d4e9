/*
 * Keeps a map from integer state ids to bitmap and text pairs, and shows the current state's
 * bitmap through one custom Drawable in the inherited compound drawable slot. The button text is
 * set to that state's text. The constructor reads up to three bitmap and text attribute pairs and
 * registers each decoded bitmap under its index. The first state added becomes current. The
 * drawable looks up currentId each time it draws, so setCurrentId only has to update the id and
 * text and then invalidate.
 */
package com.renmelio.ui.DrawableButtons;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.renmelio.util.AppUtils;
import com.renmelio.util.ResourceIds;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A text state button that has different <code>Bitmap</code>s for different
 * states, along with a text corresponding to the state. 
 */
public class BitmapStateDrawableButton extends DrawableButton {
	/** Maps state ids to state entries. */
	protected Map<Integer, StateEntry> states = new HashMap<Integer, StateEntry>();
  /**
   * A value of -1 means no state has been added yet; the first addState call replaces it.
   */
  protected int currentId = -1;
	
	public BitmapStateDrawableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
    readAttributes(context, attrs);
	}
	
	/**
	 * Entry i pairs with textResIds[i], and i becomes the state id.
	 */
	private static int[] bitmapResIds = {
	  ResourceIds.Styleable.BitmapStateDrawableButton_bitmap_0,
	  ResourceIds.Styleable.BitmapStateDrawableButton_bitmap_1,
	  ResourceIds.Styleable.BitmapStateDrawableButton_bitmap_2,
	};
	
	private static int[] textResIds = {
	  ResourceIds.Styleable.BitmapStateDrawableButton_text_0,
	  ResourceIds.Styleable.BitmapStateDrawableButton_text_1,
	  ResourceIds.Styleable.BitmapStateDrawableButton_text_2,
  };
	
	private void readAttributes(Context context, AttributeSet attrs) {
	  // Reset first so that the first bitmap decoded below becomes the current state through
	  // addState.
	  currentId = -1;
    if (attrs != null) {
      TypedArray a = null;
      try {
        a = context.obtainStyledAttributes(attrs, 
            ResourceIds.Styleable.BitmapStateDrawableButton);
        for (int i = 0; i < bitmapResIds.length; i++) {
          // -1 marks a missing attribute. A missing or undecodable bitmap skips that index, so ids
          // can have gaps: setting only bitmap_0 and bitmap_2 gives ids 0 and 2.
          int bitmapResId = a.getResourceId(bitmapResIds[i], -1);
          if (bitmapResId != -1) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), 
                bitmapResId);
            if (bitmap != null) {
              String text = a.getString(textResIds[i]);
              if (text == null) text = "";
              addState(i, bitmap, text);
            }
          }
        }
     } catch (Exception e) {
        e.printStackTrace();
      }
      if (a != null) a.recycle();
      }
    Drawable drawable = new Drawable() {
      Paint paint = new Paint();

      @Override
      public void draw(Canvas c) {
        // The lookup happens at draw time, so switching states needs no new drawable.
        StateEntry entry = states.get(currentId);
        if (entry != null) {
          c.drawBitmap(entry.bitmap, 0f, 0f, paint);
        }
      }

      @Override
      public int getOpacity() {
        return 0;
      }

      @Override
      public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
      }
    };
    // setDrawable replaces these bounds with the existing compound drawable's bounds when one was
    // found, so the bitmap's own size applies only when there was none.
    if (currentId != -1) {
      StateEntry entry = states.get(currentId);
      Bitmap bitmap = entry.bitmap;
      drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
    setDrawable(drawable);
	}
	
	public void addState(int id, Bitmap bitmap, String text) {
    AppUtils.check(bitmap != null && !bitmap.isRecycled());
	  StateEntry oldEntry = states.get(id);
	  // Replacing an id recycles the bitmap it held, so callers must not draw that old bitmap
	  // afterwards.
	  if (oldEntry != null) oldEntry.bitmap.recycle();
	  StateEntry entry = new StateEntry(bitmap, text);
	  states.put(id,  entry);
	  // Only the first state added changes the current id and text; later additions leave the
	  // display as it is.
	  if (currentId == -1) {
	    currentId = id;
      setText(text);
	  }
	}
	
  public Set<Integer> getAllIds() {
    // This is the map's live key view, so it reflects states added later.
    return states.keySet();
  }
	
	public int getCurrentId() {
	  return currentId;
	}
	
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Every bitmap handed to addState is recycled here once the activity is destroyed; the entries
    // stay in the map. A button detached from a live activity may be attached and drawn again.
    if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
      for (StateEntry entry : states.values()) {
        entry.bitmap.recycle();
      }
    }
  }
	
  public void setCurrentId(int id) {
    // Unknown ids are ignored, and the current state and text stay unchanged.
    StateEntry entry = states.get(id);
    if (entry != null) {
      currentId = id;
      setText(entry.text);
      invalidate();
    }
	}
	
	// A helper class to keep track of the Bitmap  and text for a state.
	static class StateEntry {
		Bitmap bitmap;
		String text;
		
		StateEntry(Bitmap bitmap, String text) {
			this.bitmap = bitmap;
			this.text = text;
		}
	}
}
