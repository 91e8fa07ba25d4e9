/*
 * Maps points between two spaces: fitTo sets the forward matrix and its inverse, the x,y overloads
 * map through the inverse and the FloatPoint overload through the forward matrix, using a
 * per-thread scratch array.
 */
package com.renmelio.util;

import android.graphics.Matrix;

public class PointMapper {
  private static ThreadLocal<float[]> tempPoints = new ThreadLocal<float[]>() {
    @Override
    protected float[] initialValue() {
      return create();
    }

    protected float[] create() {
      return new float[2];
    }
  };

  public Matrix matrix = new Matrix();
  public Matrix inverseMatrix = new Matrix();

  public FloatPoint mapPoint(float x, float y) {
    float p[] = tempPoints.get();
    p[0] = x;
    p[1] = y;
    inverseMatrix.mapPoints(p);
    return new FloatPoint(p[0], p[1]);
  }

  public void mapPoint(float x, float y, FloatPoint result) {
    float p[] = tempPoints.get();
    p[0] = x;
    p[1] = y;
    inverseMatrix.mapPoints(p);
    result.x = p[0];
    result.y = p[1];
  }

  public void fitTo(int w1, int h1, int w2, int h2) {
    Trans2D.setCenteredScale(w1, h1, w2, h2, 0.75f, matrix);
    // For a singular matrix Android leaves inverseMatrix unchanged; editing the public matrix
    // directly also leaves the inverse stale until fitTo.
    matrix.invert(inverseMatrix);
  }

  public void mapPoint(FloatPoint point, FloatPoint result) {
    float p[] = tempPoints.get();
    p[0] = point.x;
    p[1] = point.y;
    matrix.mapPoints(p);
    result.x = p[0];
    result.y = p[1];
  }
}
