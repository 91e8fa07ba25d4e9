/*
 * Wraps a given Bitmap in a BitmapDrawable and installs it in the inherited compound drawable
 * slot. When no bitmap has been set, getBitmap lazily creates a blank ARGB_8888 bitmap the size of
 * the drawable rect, but it does not install it.
 */
package com.renmelio.ui.DrawableButtons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

// This is a DrawableButton that displays a Bitmap Drawable.
public class BitmapDrawableButton extends DrawableButton {

  private Bitmap bitmap = null;
  
  public BitmapDrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public Bitmap getBitmap() {
    // The blank bitmap is created once and cached, so later calls return the same object until
    // setBitmap replaces it.
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(getDrawableWidth(), getDrawableHeight(), 
          Bitmap.Config.ARGB_8888);
    }
    return bitmap;
  }
  
  public void setBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      // A null bitmap empties the drawable slot.
      setDrawable((Drawable) null);
    } else {
      setDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
    }
    this.bitmap = bitmap;
  }
}
