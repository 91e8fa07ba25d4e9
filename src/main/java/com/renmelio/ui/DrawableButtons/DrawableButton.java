package com.renmelio.ui.DrawableButtons;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

// A button that exposes its drawable object.
public class DrawableButton extends Button {

    
  /**
   * -1 means no compound drawable slot has been found yet.
   */
  protected int drawableIndex = -1;
  private Rect drawableBounds = null;
    
  public DrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Scans only until a slot is found; after that the index and bounds stay cached.
   */
  private void computeDrawableInfo() {
    if (drawableIndex == -1) {
      Drawable[] drawables = getCompoundDrawables();
      for (int i = 0; i < drawables.length; ++i) {
        if (drawables[i] != null) {
          // When every slot is empty, drawableBounds stays null, so getDrawableRect returns null
          // and the width and height getters throw.
          drawableBounds = drawables[i].getBounds();
          drawableIndex = i;
          break;
        }
      }
    }
  }
  
  public int getDrawableHeight() {
    return getDrawableRect().height();
  }
  
  public int getDrawableIndex() {
    computeDrawableInfo();
    return drawableIndex;
  }

  public Rect getDrawableRect() {
    if (drawableBounds == null) {
      computeDrawableInfo();
    }
    return drawableBounds;
  }

  public int getDrawableWidth() {
    return getDrawableRect().width();    
  }

  // Sets the drawable for this button in the compound drawable slot
  // of the existing drawable, or in the top slot if there is none:
  //   0: left
  //   1: top
  //   2: right
  //   3: bottom
  public void setDrawable(Drawable drawable) {
    computeDrawableInfo();
    if (drawableIndex == -1) {
      // The top slot is the default, and with no cached bounds the new drawable keeps its own
      // bounds.
      drawableIndex = 1;
    }
    if (drawable != null && drawableBounds != null) {
      drawable.setBounds(drawableBounds);
    }
    // All other slots are cleared, so only one compound drawable remains.
    Drawable[] drawables = new Drawable[4];
    drawables[drawableIndex] = drawable;
    setCompoundDrawables(drawables[0], drawables[1], drawables[2],
        drawables[3]);
  }
}
