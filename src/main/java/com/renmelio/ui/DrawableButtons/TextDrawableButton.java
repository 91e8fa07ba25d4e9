/*
 * Draws a string as the button's compound drawable. A Matrix scales a reference string to fit a
 * fraction of the drawable rect, then shifts the view so the actual string's center lands on the
 * rect's center. For texts up to four characters, setTextDrawable uses a run of zeros of the same
 * length as the reference. This keeps the scale the same for any strings of equal length.
 * layoutText computes the matrix that draw applies.
 */
package com.renmelio.ui.DrawableButtons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.renmelio.util.RectHelper;
import com.renmelio.util.Trans2D;

// A DrawableButton that shows text.
public class TextDrawableButton extends DrawableButton {

  private Paint paint;
  private String text;
  private Matrix matrix;
  private Rect textBounds;

  /**
   * Entry n-1 is the reference string for texts of length n.
   */
  private static String[] zeroStrings = {"0", "00", "000", "0000"};
  
  public TextDrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.paint = new Paint();
    this.matrix = new Matrix();
    this.textBounds = new Rect();
    initDrawable(context);
    setTextDrawable("0");
  }
  
  private void initDrawable(Context context) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.BLACK);
    Rect rect = getDrawableRect();
    // The text size is 80% of the drawable height in integer math, so a height of 50 gives 40.
    paint.setTextSize(rect.height() * 8 / 10);
    paint.setAntiAlias(true);
    Drawable d = new Drawable() {
      public void draw(Canvas c) {
        if (text != null && !text.isEmpty()) {
          // Save and restore keep the matrix from affecting other drawing on this canvas.
          c.save(Canvas.MATRIX_SAVE_FLAG);
          c.concat(matrix);
          // The field textBounds holds the reference string's bounds from layoutText, and both its
          // left and bottom are in the coordinates that the matrix maps.
          c.drawText(text, textBounds.left, textBounds.bottom, paint);
          c.restore();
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
    d.setBounds(rect);
    setDrawable(d);
  }
    
  public void layoutText(String text, String sizeText, float fitPercentage) {
    this.text = text;
    if (text == null || text.isEmpty()) {
      invalidate();
      return;
    }
    Rect rect = getDrawableRect();

    // Set the matrix such that @sizeText will be fit into a rect 
    // that's @fitPercentage of the drawable size.
    paint.getTextBounds(sizeText, 0, sizeText.length(), textBounds);
    Trans2D.setRectToRectFit(textBounds, rect, fitPercentage, matrix);
    
    // A separate local keeps the field holding the reference bounds that draw uses.
    Rect textBounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), textBounds);
    
    // Align the centers
    RectF dst = RectHelper.toRectF(textBounds);
    matrix.mapRect(dst);
    // The offset between the mapped text center and the rect center is undone by the translation
    // that follows.
    float dx = dst.centerX() - rect.centerX();
    float dy = dst.centerY() - rect.centerY();
    matrix.postTranslate(-dx, -dy);
    invalidate();
  }
  
  public void setTextDrawable(String msg) {
    this.text = msg;
    if (text == null || text.isEmpty()) {
      invalidate();
      return;
    }
    
    int zeroIdx = text.length(); // always >= 1
    // For example, "123" uses "000". "12345" is longer than four characters, so it serves as its
    // own reference.
    String sizeText = zeroIdx <= zeroStrings.length?
        zeroStrings[zeroIdx - 1] : text;
    layoutText(msg, sizeText, .8f);
  }
}
