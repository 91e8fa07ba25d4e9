/*
 * Holds a mutable 2D segment, clips it in place to an integer rectangle one axis at a time, and
 * measures the distance from a point to a segment; clearing to all zeros marks a segment that fell
 * outside.
 */
package com.renmelio.util;

import android.graphics.Rect;

public class LineSegment {

	public float startX=0, startY=0, endX=0, endY=0;

	public LineSegment() {
	}

	public void clear() {
		startX = startY = endX = endY = 0;
	}
	public void set(float startX_, float startY_, float endX_, float endY_) {
		startX = startX_;
		startY = startY_;
		endX = endX_;
		endY = endY_;
	}

	public void setAndClip(float startX_, float startY_, float endX_, float endY_, Rect bounds) {
		set(startX_, startY_, endX_, endY_);
		clip(bounds);
	}

	/**
	 * Projects the test point onto the line through both ends. A t of 0 or less, or of 1 or more,
	 * falls back to the distance to that end; otherwise the perpendicular distance is used.
	 * Example: ends (0,0) and (2,0) with test (1,1) give projected 1, t 0.5 and distance 1.
	 */
	public static float distanceTo(float x1, float y1, float x2, float y2, float testX, float testY) {
		float dy = (y2 - y1);
		float dx = (x1 - x2);

		// A zero-length segment uses plain point distance, which also avoids dividing by a norm of
		// 0.
		if (dy == 0 && dx == 0) {
			return FloatPoint.distance(x1, y1, testX, testY);
		}

		float c = x2 * y1 - y2 * x1;
		float norm = (dy * dy + dx * dx);
		float dot = dx * testX - dy * testY;
		// t is the position of the projected test point along the segment (0 = start, 1 = end)
		float projected, t;
		if (dy != 0) {
			projected = (-dot * dy - dx * c) / norm;
			t = (projected - y1) / dy;
		}
		else {
			projected = (dot * dx - dy * c) / norm;
			t = (x1 - projected) / dx;
		}
		if (t <= 0) {
			return FloatPoint.distance(x1, y1, testX, testY);
		}
		if (t < 1) {
			float dist = (dy * testX + dx * testY + c) / (float)Math.sqrt(norm);
			dist = (dist < 0) ? -dist : dist;
			return dist;
		}
		return FloatPoint.distance(x2, y2, testX, testY);
	}

	public static float distanceTo(FloatPoint lineStart, FloatPoint lineEnd, FloatPoint test) {
		return distanceTo(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, test.x, test.y);
	}

	/**
	 * Endpoints may come back swapped, because they are sorted by x and then by y. Example:
	 * (-10,0)-(10,10) clipped against left 0 moves the start to (0,5).
	 */
	public void clip(Rect rect) {
		// A single point is left as it is, even when it lies outside the rectangle.
		if (isDegenerate()) // zero-length line
			return;

		if (startX > endX)
			swapEndpoints();

		if (startX < rect.left) { // cut off left
			if (endX < rect.left) {
				clear();
				return;
			}
			float dx = rect.left - endX;
			startY = endY + dx * (startY - endY) / (startX - endX);
			startX = rect.left;
		}
		if (endX > rect.right) { // cut off right
			if (startX > rect.right) {
				clear();
				return;
			}
			float dx = rect.right - startX;
			endY = startY + dx * (endY - startY) / (endX - startX);
			endX = rect.right;
		}

		if (startY > endY)
			swapEndpoints();

		if (startY < rect.top) { // cut off top
			if (endY < rect.top) {
				clear();
				return;
			}
			float dy = rect.top - endY;
			startX = endX + dy * (startX - endX) / (startY - endY);
			startY = rect.top;
		}
		if (endY > rect.bottom) { // cut off bottom
			if (startY > rect.bottom) {
				clear();
				return;
			}
			float dy = rect.bottom - startY;
			endX = startX + dy * (endX - startX) / (endY - startY);
			endY = rect.bottom;
		}
	}

	private void swapEndpoints() {
		float tmp = startX; startX = endX; endX = tmp;
		tmp = startY; startY = endY; endY = tmp;
	}

	public boolean isDegenerate() {
		return startX == endX && startY == endY;
	}

}
