/*
 * Paints a two-colour checkerboard by repeating a small bitmap through a shader. The tile has two
 * fill-colour squares on its diagonal over the background colour, forming one 2 x 2 cell of the
 * pattern. It is rebuilt when the size or colours change, and the first draw picks a size from the
 * painted area.
 */
package com.renmelio.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public class TiledBackground {
  private Paint shaderPaint = null;
  private int fillColor = Color.WHITE;
  private int backgroundColor = Color.LTGRAY;
  private int tileSize = 0;
  
  private Bitmap tileBitmap = null;

  /**
   * A new size recycles the old bitmap before a fresh one, twice the size per side, is made; the
   * same size reuses the bitmap and only repaints it. At size zero no bitmap exists and the shader
   * paint is left unchanged.
   */
  private void rebuildTile(int tileSize, int fillColor, int backgroundColor) {
    if (this.tileSize != tileSize && tileBitmap != null) {
      tileBitmap.recycle();
      tileBitmap = null;
    }
    this.tileSize = tileSize;
    this.fillColor = fillColor;
    this.backgroundColor = backgroundColor;

    if (this.tileSize > 0 && tileBitmap == null) {
      tileBitmap = Bitmap.createBitmap(this.tileSize * 2, this.tileSize * 2, 
          Bitmap.Config.ARGB_8888);
    }
    
    if (tileBitmap != null) {
      tileBitmap.eraseColor(this.backgroundColor);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(this.fillColor);
      Canvas canvas = new Canvas(tileBitmap);
      canvas.drawRect(0, 0, this.tileSize, this.tileSize, paint);
      canvas.drawRect(this.tileSize, this.tileSize, 
          this.tileSize * 2, this.tileSize * 2, paint);

      if (shaderPaint == null) {
        shaderPaint = new Paint();
        shaderPaint.setStyle(Paint.Style.FILL);
      }
      BitmapShader shader = new BitmapShader(tileBitmap, 
          Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      shaderPaint.setShader(shader);
    }
  }
  
  public void release() {
    if (tileBitmap != null) {
      tileBitmap.recycle();
      tileBitmap = null;
    }
    shaderPaint = null;
    // The next draw chooses the tile size again and rebuilds the tile.
    tileSize = 0;
  }
  
  public void setTileSize(int tileSize) {
    if (this.tileSize != tileSize) {
      rebuildTile(tileSize, fillColor, backgroundColor);
    }
  }
  
  public void setColors(int fillColor, int backgroundColor) {
    if (fillColor != this.fillColor || 
        backgroundColor != this.backgroundColor) {
      rebuildTile(tileSize, fillColor, backgroundColor);
    }
  }
   
  public void draw(Canvas canvas, int x, int y, int width, int height) {
    if (shaderPaint == null) {
      int windowSize = Math.max(width - x, height - y);
      // Aims for windowSize/16 squares across, capped at 60 above 960 px and at least 4, with
      // squares of at least 2 px; for example, 480 px gives 30 squares of 16 px, and 1200 px gives
      // 60 squares of 20 px.
      int tileCount = (windowSize > 960) ? 60 : (windowSize / 16); 
      if (tileCount < 4) tileCount = 4;
      setTileSize(Math.max(windowSize / tileCount, 2));
    }
    
    // The last two arguments are the right and bottom edges, so width and height act as far
    // coordinates here, not sizes.
    canvas.drawRect(x, y, width, height, shaderPaint);
  }
}
