/*
 * Converts between Android Rect or RectF, point arrays and flat int[] or float[] coordinate
 * arrays. Each method picks its branch from the runtime class of its input and from the Class
 * token it is given. It fills a caller-supplied array when that array's length already fits and
 * allocates a new one otherwise. Math.round is used wherever float values go into int slots.
 * Unsupported type combinations go to AppUtils.check(false).
 */
package com.renmelio.util;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class GeometryConverter
{

    /**
     * Converts a rectangle into an int or float array.
     * 
     * Coordinates:
     *   
     *  0,1 --------- 2,3
     *  |             |
     *   |            |
     *  6,7 --------- 4,5
     *          
     * @param rectangle The Rect or RectF structure to be converted.
     * @param arrayType The Class of the converted array type.
     * @param originalArray The original array to be reused. It 
     * may be null for converting.
     * @return A rectangle stored in an array, or the original array
     * if the types are unknown.
     */
    @SuppressWarnings("unchecked")
    public static <T_ARRAY, RECT> T_ARRAY
        rectToArray (RECT rectangle, 
        Class<T_ARRAY> arrayType, 
        T_ARRAY originalArray)
    {
        // Starts as the caller's array, so an unsupported rectangle or array type returns it
        // unchanged.
        T_ARRAY array = originalArray;
        
        if (rectangle instanceof Rect) 
        {
        	Rect bounds = (Rect) rectangle;
            
            // The Class token, not originalArray, decides the output type; originalArray may be
            // null.
            if (arrayType.equals(int[].class))
            {
            	int[] pointInts;
                // An existing array is reused only when it has exactly eight slots. Any other
                // length gets a fresh array, and originalArray is left as it was.
                if (originalArray != null && 
                        ((int[]) originalArray).length == 8) 
                {
                    pointInts = (int[]) originalArray;
                } 
                else 
                {
                    pointInts = new int[8];
                }
                // Corners go clockwise from top-left: (left,top), (right,top), (right,bottom),
                // (left,bottom). Rect(10,20,30,40) yields {10,20,30,20,30,40,10,40}.
                pointInts[0] = bounds.left;
                pointInts[1] = bounds.top;
                pointInts[2] = bounds.right;
                pointInts[3] = bounds.top;
                pointInts[4] = bounds.right;
                pointInts[5] = bounds.bottom;
                pointInts[6] = bounds.left;
                pointInts[7] = bounds.bottom;
            
                array = (T_ARRAY) pointInts;
            } 
            else if (arrayType.equals(float[].class))
            {
            	float[] pointFloats;
                if (originalArray != null && 
                        ((float[]) originalArray).length == 8) 
                {
                    pointFloats = (float[]) originalArray;
                } 
                else 
                {
                    pointFloats = new float[8];
                }
                // Rect ints widen to float exactly and keep the same corner order.
                pointFloats[0] = bounds.left;
                pointFloats[1] = bounds.top;
                pointFloats[2] = bounds.right;
                pointFloats[3] = bounds.top;
                pointFloats[4] = bounds.right;
                pointFloats[5] = bounds.bottom;
                pointFloats[6] = bounds.left;
                pointFloats[7] = bounds.bottom;
            
                array = (T_ARRAY) pointFloats;
            }
            else
            {
                // Unknown type.
            	AppUtils.check(false);
            }
        } 
        else if (rectangle instanceof RectF) 
        {
        	RectF bounds = (RectF) rectangle;

            if (arrayType.equals(int[].class))
            {
            	int[] pointInts;
                if (originalArray != null && 
                        ((int[]) originalArray).length == 8) 
                {
                    pointInts = (int[]) originalArray;
                } 
                else 
                {
                    pointInts = new int[8];
                }
                // Each edge is rounded once and shared by its two corners. Math.round sends 2.5f
                // to 3 and -2.5f to -2.
                int left = Math.round(bounds.left);
                int top = Math.round(bounds.top);
                int right = Math.round(bounds.right);
                int bottom = Math.round(bounds.bottom);
                pointInts[0] = left;
                pointInts[1] = top;
                pointInts[2] = right;
                pointInts[3] = top;
                pointInts[4] = right;
                pointInts[5] = bottom;
                pointInts[6] = left;
                pointInts[7] = bottom;
            
                array = (T_ARRAY) pointInts;
            }
            else if (arrayType.equals(float[].class))
            {
            	float[] pointFloats;
                if (originalArray != null && 
                        ((float[]) originalArray).length == 8) 
                {
                    pointFloats = (float[]) originalArray;
                } 
                else 
                {
                    pointFloats = new float[8];
                }

                // Float edges are copied without rounding.
                pointFloats[0] = bounds.left;
                pointFloats[1] = bounds.top;
                pointFloats[2] = bounds.right;
                pointFloats[3] = bounds.top;
                pointFloats[4] = bounds.right;
                pointFloats[5] = bounds.bottom;
                pointFloats[6] = bounds.left;
                pointFloats[7] = bounds.bottom;
            
                array = (T_ARRAY) pointFloats;
            }
            else
            {
                // Unknown type.
            	AppUtils.check(false);
            }
        }
        else
        {
            // Unknown type.
        	AppUtils.check(false);
        }
        
        return array;
    }
	
    /**
     * Converts a list of points into an int or float array.
     *  
     * @param points The point array to be converted.
     * @param intArrayType The Class of the converted array type.
     * @param originalIntArray The original array to be reused. It 
     * may be null for converting.
     * @return An array with x,y,x,y... as the content.
     */
	@SuppressWarnings("unchecked")
	public static <T_ARRAY, PT> T_ARRAY pointsToArray (PT[] points, 
	        Class<T_ARRAY> intArrayType, T_ARRAY originalIntArray)
	{
	    // Stays null if intArrayType is neither int[] nor float[].
	    T_ARRAY intArray = null;
	    
	    // How many elements we have in the array?
	    int length = 0;
	    // The first element alone decides the point type. So points needs at least one element,
	    // and the array's own runtime class must match that type for the array casts below to
	    // succeed.
	    if (points[0] instanceof FloatPoint)
	    {
	        // Two slots per point: three points give six slots.
	        length = ((FloatPoint[]) points).length * 2;
	    }
	    else if (points[0] instanceof Point)
        {
            length = ((Point[]) points).length * 2;
        }
	    else if (points[0] instanceof PointF)
        {
	        length = ((PointF[]) points).length * 2;
        }
	    else
	    {
	        // Unknown type.
	        AppUtils.check(false);
	    }
	    
	    if (intArrayType.equals(int[].class)) 
	    {
	        int[] pointInts;
	        // Reuse needs an exact length match; otherwise a new zero-filled array is allocated.
	        if (originalIntArray != null && 
	                ((int[]) originalIntArray).length == length) 
	        {
	            pointInts = (int[]) originalIntArray;
	        } 
	        else 
	        {
	            pointInts = new int[length];
	        }
	        
	        intArray = (T_ARRAY) pointInts;
	    } 
	    else if (intArrayType.equals(float[].class)) 
	    {
	        float[] pointInts;
	        if (originalIntArray != null && 
	                ((float[]) originalIntArray).length == length) 
	        {
	            pointInts = (float[]) originalIntArray;
	        } 
	        else 
	        {
	            pointInts = new float[length];
	        }
	        
	        intArray = (T_ARRAY) pointInts;
	    } 
	    else 
	    {
	        // Unknown type.
	        AppUtils.check(false);
	    }
	    
	    // Fill the array.
	    int elNo = 0;
	    // The fill branches repeat the type tests above. elNo advances by two per point, writing x
	    // and then y.
	    if (intArrayType.equals(int[].class)) 
	    {
	        int[] pointInts = (int[]) intArray;
	        if (points[0] instanceof FloatPoint)
	        {
	            for (FloatPoint p: ((FloatPoint[]) points))
	            {
	                // Float coordinates are rounded into int slots, so (1.4, 2.6) becomes 1, 3.
	                pointInts[elNo++] = Math.round(p.x);
	                pointInts[elNo++] = Math.round(p.y);
	            }
	        }
	        else if (points[0] instanceof Point)
	        {
	            for (Point p: ((Point[]) points))
	            {
	                pointInts[elNo++] = p.x;
	                pointInts[elNo++] = p.y;
	            }
	        }
	        else
	        {
	            // Any first element that is neither FloatPoint nor Point lands here and is treated
	            // as PointF.
	            for (PointF p: ((PointF[]) points))
	            {
	                pointInts[elNo++] = Math.round(p.x);
	                pointInts[elNo++] = Math.round(p.y);
	            }
	        }
	    } 
	    else 
	    {
	        // Every target type other than int[] reaches this float branch. Int Point coordinates
	        // widen without loss.
	        float[] pointInts = (float[]) intArray;
	        if (points[0] instanceof FloatPoint)
            {
                for (FloatPoint p: ((FloatPoint[]) points))
                {
                    pointInts[elNo++] = p.x;
                    pointInts[elNo++] = p.y;
                }
            }
            else if (points[0] instanceof Point)
            {
                for (Point p: ((Point[]) points))
                {
                    pointInts[elNo++] = p.x;
                    pointInts[elNo++] = p.y;
                }
            }
            else
            {
                for (PointF p: ((PointF[]) points))
                {
                    pointInts[elNo++] = p.x;
                    pointInts[elNo++] = p.y;
                }
            }
	    }
	    
	    return intArray;
	}
	
    /**
     * Converts a coordinate array into a point array.
     *  
     * @param array The content array to be converted.
     * @param destPointType The Class of the converted points type.
     * @param originalPoints The original points array to be reused. It 
     * may be null for converting.
     * @return A point array, or null if the array is empty.
     */
	@SuppressWarnings("unchecked")
	public static <T_ARRAY, PT> PT[] arrayToPoints(T_ARRAY array, 
	        Class<PT> destPointType, PT[] originalPoints)
	{
	    // Stays null until a supported point type fills it.
	    PT[] pointArray = null;
	    // How many elements we have in the array?
	    int length = 0;
	    // The array's runtime class sets the slot count; any other object leaves length at 0.
	    if (array instanceof int[])
	    {
	        length = ((int[]) array).length;
	    }
	    else if (array instanceof float[])
        {
            length = ((float[]) array).length;
        }
	    else
	    {
	        // Unknown type.
	        AppUtils.check(false);
	    }
	    // Double check.
	    AppUtils.check(length % 2 == 0);
	    // An empty coordinate array returns null rather than a zero-length point array, even when
	    // originalPoints was passed. Unknown array types also leave length at 0 and return here.
	    if (length == 0)
	    {
	        return null;
	    }
	    // From here on, length counts points, not slots: {5,6,7,8} gives two points.
	    length /= 2;
	    
	    if (destPointType.equals(FloatPoint.class)) 
	    {
	        FloatPoint[] points;
	        // A caller's array is reused only when its length equals the point count, and the
	        // point objects inside it are reused as well.
	        if (originalPoints != null && 
	                ((FloatPoint[]) originalPoints).length == length) 
	        {
	            points = (FloatPoint[]) originalPoints;
	        } 
	        else 
	        {
	            points = new FloatPoint[length];
	        }
	        
	        // Fill the array.
            if (array instanceof int[])
            {
                int[] arrayInts = (int[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    int x = arrayInts[i * 2];
                    int y = arrayInts[i * 2 + 1];
                    // Null slots, as in a fresh array, get new objects. Existing ones are updated
                    // in place with set, so any caller holding them sees the new values.
                    if (points[i] == null)
                    {
                        points[i] = new FloatPoint(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            } 
            else 
            {
                float[] arrayFloats = (float[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    float x = arrayFloats[i * 2];
                    float y = arrayFloats[i * 2 + 1];
                    if (points[i] == null)
                    {
                        points[i] = new FloatPoint(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            }

            pointArray = (PT[]) points;
	    }
	    else if (destPointType.equals(Point.class)) 
        {
            Point[] points;
            if (originalPoints != null && 
                    ((Point[]) originalPoints).length == length) 
            {
                points = (Point[]) originalPoints;
            } 
            else 
            {
                points = new Point[length];
            }
            
            // Fill the array.
            if (array instanceof int[])
            {
                int[] arrayInts = (int[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    int x = arrayInts[i * 2];
                    int y = arrayInts[i * 2 + 1];
                    if (points[i] == null)
                    {
                        points[i] = new Point(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            } 
            else 
            {
                float[] arrayFloats = (float[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    // Float coordinates are rounded for int points: {1.5f, 2.4f} gives Point(2,
                    // 2).
                    int x = Math.round(arrayFloats[i * 2]);
                    int y = Math.round(arrayFloats[i * 2 + 1]);
                    if (points[i] == null)
                    {
                        points[i] = new Point(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            }

            pointArray = (PT[]) points;
        }
	    else if (destPointType.equals(PointF.class)) 
        {
            PointF[] points;
            if (originalPoints != null && 
                    ((PointF[]) originalPoints).length == length) 
            {
                points = (PointF[]) originalPoints;
            } 
            else 
            {
                points = new PointF[length];
            }
            
            // Fill the array.
            if (array instanceof int[])
            {
                int[] arrayInts = (int[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    // Int coordinates become floats exactly, both in the PointF constructor and in
                    // set.
                    int x = arrayInts[i * 2];
                    int y = arrayInts[i * 2 + 1];
                    if (points[i] == null)
                    {
                        points[i] = new PointF(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            } 
            else 
            {
                float[] arrayFloats = (float[]) array;
                for (int i = 0; i < length; ++i) 
                {
                    float x = arrayFloats[i * 2];
                    float y = arrayFloats[i * 2 + 1];
                    if (points[i] == null)
                    {
                        points[i] = new PointF(x, y);
                    }
                    else
                    {
                        points[i].set(x, y);
                    }
                }
            }

            pointArray = (PT[]) points;
        }
	    else
	    {
	        // Unknown type.
	        AppUtils.check(false);
	        // An unsupported point type returns originalPoints unchanged, which may be null.
	        pointArray = originalPoints;
	    }
        
        return pointArray;
	}
}
