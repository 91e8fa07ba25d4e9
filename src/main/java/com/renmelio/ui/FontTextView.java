/*
 * Draws a font family's display name in that family's typeface, scaled to fill most of the view
 * and centred. The size is found by measuring the name at a 100 px reference size and scaling it.
 * Text is fitted again when the font or the view size changes, and lazily on draw if the view had
 * no size yet when the font was set. Paint, bounds and the default family are static and shared by
 * every instance, so typeface and size are set before each use.
 */
package com.renmelio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.renmelio.util.Font;

public class FontTextView extends View {
  private static Paint textPaint;
  private static Rect textBounds = new Rect();
  private static Font.Family defaultFamily;  
  
  Font.Family family = null;
  Typeface typeface = null;
  String text = null;
  int textSize = 0;
  int textX = 0;
  int textY = 0;
  
  public FontTextView(Context context) {
    super(context);
    initPaint(context);
  }
  
  private void initPaint(Context context) {
    if (textPaint == null) {
      textPaint = new Paint();
      textPaint.setColor(Color.BLACK);
      textPaint.setAntiAlias(true);
    }
    if (defaultFamily == null) {
      defaultFamily = new Font.Family();
    }
  }
  
  /**
   * Leaves textSize at zero when no typeface is set or the view has no size yet; onDraw treats
   * zero as not yet fitted.
   */
  void fitText() {  
    textSize = 0;
    if (typeface == null) {
      return;
    }
    final int width = getWidth();
    final int height = getHeight();
    if (width == 0 || height == 0) {
      return;
    }

    final float paintTextSize = 100.0f;    
    textPaint.setTypeface(typeface);
    textPaint.setTextSize(paintTextSize);
    textPaint.getTextBounds(
        text, 0, text.length(), textBounds);
    // Scales to 95% of the width or 70% of the height, whichever is tighter; for example, bounds
    // of 400 x 70 at size 100 in a 200 x 100 view give scaleX 0.475 and scaleY 1.0, so the size is
    // 48.
    float scaleX = width * 0.95f / textBounds.width();
    float scaleY = height * 0.7f / textBounds.height();
    float scale = Math.min(scaleX, scaleY);
    textSize = Math.round(paintTextSize * scale);

    final int textXSize = Math.round(textBounds.width() * scale);
    final int textYSize = Math.round(textBounds.height() * scale);
    textX = (width - textXSize) / 2;
    // drawText places text on its baseline, so y is the lower edge of the centred text box; for
    // example, height 100 and text height 33 give y = 100 - 33 = 67.
    textY = height - (height - textYSize) / 2;
  }
  
  public void setFont(Font.Family family, int style) {
    // A null family falls back to the shared default family.
    if (family == null) {
      family = defaultFamily;
    }
    this.family = family;
    Typeface typeface = family.createTypeface(style);
    if (typeface != null) {
      this.typeface = typeface;
      text = family.getDisplayName();
    }else {
      Log.d("FontView", family.getName() + " is unavailable.");
      return;
    }
    fitText();    
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (typeface == null || text == null) {
      return;
    }
    if (textSize == 0) {
      fitText();
      if (textSize == 0) {
        return;
      }      
    }
    textPaint.setTypeface(typeface);
    textPaint.setTextSize(textSize);
    canvas.drawText(text, textX, textY, textPaint);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitText();
  }
}
