/*
 * Reads one HSV component of an Android color int. Each getter converts the whole color with
 * Color.colorToHSV into a three-slot buffer held per thread and returns a single slot, so threads
 * never share the array.
 */
package com.renmelio.util;

import android.graphics.Color;

public class ColorHsv
{
    private static ThreadLocal<float[]> hsvBuffers = 
            new ThreadLocal<float[]>(){
                protected float[] initialValue() {
                    return createHsvArray();
                }
                
                protected float[] createHsvArray(){
                    return new float[3];
                }
        };

    public static float getHue(int color)
    {
        // This thread's buffer is overwritten on every call. Opaque red 0xFFFF0000 gives hue 0,
        // saturation 1 and value 1.
        float[] hsv = hsvBuffers.get();
        Color.colorToHSV(color, hsv);
        
        return hsv[0];
    }
    
    public static float getSaturation(int color)
    {
        float[] hsv = hsvBuffers.get();
        Color.colorToHSV(color, hsv);
        
        return hsv[1];
    }
    
    public static float getValue(int color)
    {
        float[] hsv = hsvBuffers.get();
        Color.colorToHSV(color, hsv);
        
        return hsv[2];
    }
}
