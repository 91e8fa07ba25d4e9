/*
 * Paints a rectangle of the current color, inset from the button's compound drawable bounds. When
 * the color is not fully opaque, a white and gray checkerboard is painted underneath so the
 * translucency shows. The inset rectangle is computed once in the constructor. The drawable reads
 * the color field at draw time, so setColorDrawable only stores the new color and redraws.
 */
package com.renmelio.ui.DrawableButtons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.renmelio.Raster;

// This is a DrawableButton that displays a color and an opacity
// checkerboard.
public class ColorDrawableButton extends DrawableButton {

  private int color;
  private Paint paint;
  // The drawing rectangle, to keep the original unmodified.
  private Rect drawBounds;
  
  public ColorDrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.paint = new Paint();
    this.color = Color.RED;
    initDrawable(context);
  }
  
  /**
   * One per button, built at its inset size on the first translucent draw, so buttons of
   * different sizes do not recycle each other's.
   */
  private Bitmap checkerboard = null;
  
  private void initDrawable(Context context) {
    this.drawBounds = new Rect(getDrawableRect());
    // Each side moves in by one eighth of the size, so a 64x48 rect becomes 48x36 at offset (8,
    // 6).
    drawBounds.inset(drawBounds.width() / 8, drawBounds.height() / 8);
    this.paint.setStyle(Paint.Style.FILL);
    Drawable drawable = new Drawable() {

      @Override
      public void draw(Canvas c) {
        // The checkerboard is drawn only for colors with alpha below 255, such as 0x80FF0000.
        if (Color.alpha(color) != 255) {
          // A cached checkerboard of a different size is recycled and rebuilt to match drawBounds.
          if (checkerboard != null && (checkerboard.getWidth() != drawBounds.width() ||
              checkerboard.getHeight() != drawBounds.height())) {
            Log.d("ColorDrawableButton", "checkerboard is recycled.");
            checkerboard.recycle();
            checkerboard = null;
          }
          if (checkerboard == null) {
            checkerboard = Raster.checkerBoard(drawBounds.width(), 
                drawBounds.height(), Color.WHITE, Color.GRAY, null);
          }
          c.drawBitmap(checkerboard, drawBounds.left, drawBounds.top, null);
        }
        // A fully transparent color draws only the checkerboard.
        if (color != Color.TRANSPARENT) {
          paint.setColor(color);
          c.drawRect(drawBounds, paint);
        }
      }

      @Override
      public int getOpacity() {
        return 0;
      }

      @Override
      public void setAlpha(int alpha) {}

      @Override
      public void setColorFilter(ColorFilter cf) {}
    };
    drawable.setBounds(getDrawableRect());
    setDrawable(drawable);
  }
  
  public void setColorDrawable(int color) {
    // Setting the same color again skips the redraw.
    if (this.color != color) {
      this.color = color;
      invalidate();
    }
  }
}
