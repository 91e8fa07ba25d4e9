/*
 * Draws a shared, reference-counted bitmap, scaled and centred in the view, over either a
 * checkered tile background or plain white, with a colour tint while selected. The draw matrix is
 * computed lazily on the first draw after a new bitmap is set. The measured size uses the fixed
 * dimensions when they are given; otherwise the view is a square as wide as the available width.
 */
package com.renmelio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import com.renmelio.util.SharedBitmap;
import com.renmelio.util.Trans2D;

/**
 * A View containing a fixed-size bitmap.
 */
public class BitmapRefView extends View {
  /**
   * One painter is shared by every instance and built lazily on the first draw; its tile size is
   * picked from the size of the first view it paints.
   */
  private static TiledBackground backgroundPainter = null;
  private static String TAG = "BitmapRefView";
  
  private SharedBitmap bitmapRef = null;
  private Matrix drawMatrix = null;
  private Matrix scaleMatrix = new Matrix();
  private int fixedWidth = 0;
  private int fixedHeight = 0;
  private boolean drawBackground = true;
  /**
   * ARGB tint drawn over the background while the view is selected; zero turns the tint off.
   */
  private int selectedColor = 0x800080FF;
  
  public BitmapRefView(Context context) {
    super(context);
  }
  
  public void setFixedSize(int width, int height) {
    fixedWidth = width;
    fixedHeight = height;
  }
  
  public void setDrawBackground(boolean drawBackground) {
    this.drawBackground = drawBackground;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int width = getWidth();
    final int height = getHeight();

    if (width == 0 || height == 0) {
      return;
    }
    
    if (drawBackground) {
      if (backgroundPainter == null) {
        backgroundPainter = new TiledBackground();
      }
      backgroundPainter.draw(canvas, 0, 0, width, height);
    }else {
      canvas.drawColor(Color.WHITE);
    }
    
    if (isSelected() && selectedColor != 0) {
      canvas.drawColor(selectedColor);
    }
    
    if (bitmapRef != null){
      // Draws only while someone still holds the bitmap; the extra retain keeps it alive during
      // this draw and is matched by the release below.
      if (bitmapRef.getRefCount() > 0) {
        bitmapRef.retain();
        Bitmap bitmap = bitmapRef.getBitmap();
        // The scale matrix is computed once per bitmap reference and reused on later draws;
        // setBitmapRef clears it so that a new bitmap is fitted again.
        if (drawMatrix == null) {
          drawMatrix = scaleMatrix;
          Trans2D.setCenteredScale(bitmap.getWidth(), bitmap.getHeight(), 
              width, height, 1.0f, drawMatrix);
        }
        canvas.drawBitmap(bitmap, drawMatrix, null);
        bitmapRef.release();
      }else {
        Log.d(TAG, "**BitmapRef refcount=0**");
      }
    }
        
    if (isSelected()) {
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Height falls back to the resolved width, so without fixed sizes the view is square; for
    // example, a 300 px wide spec with no fixed height measures 300 x 300.
    final int widthSize = 
    	(fixedWidth > 0) ? fixedWidth: MeasureSpec.getSize(widthMeasureSpec);
    
    final int heightSize = 
    	(fixedHeight > 0) ? fixedHeight: widthSize;
     
    setMeasuredDimension(widthSize, heightSize);
  }
  
  public void setBitmapRef(SharedBitmap ref) {
    // Setting the same reference keeps the cached matrix but still redraws.
    if (ref != bitmapRef) {
      bitmapRef = ref; 
      drawMatrix = null;
    }
    invalidate();
  }
  
  public void setSelectedColor(int aRRGGBB) {
    selectedColor = aRRGGBB;
    invalidate();
  }  
}
