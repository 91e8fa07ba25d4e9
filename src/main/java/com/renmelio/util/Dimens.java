package com.renmelio.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class Dimens 
{
    /**
     * Indexed by density bucket (0-5). Two extra entries allow for bucket + 2, so the top bucket 5
     * still reaches index 7.
     */
    final static int [] tileSizes = {24, 32, 48, 72, 96, 144, 192, 256};
    // Small, medium and large sizes in tiles.
    final static int[] smallSizes = {1, 2, 2, 3, 4, 6};
    final static int[] mediumSizes = {2, 3, 4, 6, 8, 12};
    final static int [] largeSizes = {4, 6, 8, 12, 16, 24};
    
    /**
     * Cached from the first context seen; later calls reuse it even if given a different context.
     */
    private static float density = 0;
    
	/**
     * Gets the density bucket fits display density
     * 
     * @param context The context.
     */
    public static int getDensityBucket(Context context) 
    {
        DisplayMetrics metrics = 
            context.getResources().getDisplayMetrics();
        
        // Upper bounds are inclusive, so a dpi between two constants takes the higher bucket. For
        // example, 400 dpi returns 4.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
        {
            // The ldpi bucket.
            return 0;
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            // The mdpi bucket.
            return 1;
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
            // The hdpi bucket.
            return 2;
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
        {
            // The xhdpi bucket.
            return 3;
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
        {
            // The xxhdpi bucket.
            return 4;
        }
        else
        {
            // The xxxhdpi bucket.
            return 5;
        }
    }

    /**
     * Converts dp to pixels.
     * 
     * @param context The context.
     * @param dp DP value.
     * @return Value in pixels.
     */
    public static int dpToPx(Context context, float dp)
    {
    	// Zero means the value has not been read yet.
    	if (density == 0)
    	{
    		density = context.getResources().getDisplayMetrics().density;
    	}
    	
    	// Rounded to the nearest pixel.
        return Math.round(density * dp);
    }
    
    /**
     * Parses a 'xxdp' or 'xxdip' string as a dp value.
     * 
     * @param context The context.
     * @param dpStr DP string to parse.
     * @return Value in pixels.
     */
    public static int parseDp(Context context, String dpStr)
    {
    	int dpLen = 0;
    	  
    	// Accepts "DP" or "dp" only in those two casings, and "dip" only in lower case. For
    	// example, "12dp" parses 12 and converts it.
    	if (dpStr.endsWith("DP") || 
    			dpStr.endsWith("dp"))
    	{
    		dpLen = 2;
    	}
    	else if (dpStr.endsWith("dip"))
    	{
    		dpLen = 3;
    	}
    	
    	int result = 0;
    	
    	if (dpLen > 0)
    	{
    		result = dpToPx(context, Float.valueOf(dpStr.
    				substring(0, dpStr.length() - dpLen)));
    	}
    	else
    	{
    		AppUtils.fail("QUEKK. " + dpStr + " is not a dp value.");
    	}
    	
    	return result;
    }
    
	public static int getNextTileSize(Context context) 
	{
		// Bucket 0-5, used as an index into the tables above.
		int bucket = getDensityBucket(context);
		return tileSizes[bucket + 1];
	}
	
	public static int getTileSizeAfterNext(Context context) 
	{
		int bucket = getDensityBucket(context);
		return tileSizes[bucket + 2];
	}
	
	public static int getTileSize(Context context) 
	{
		int bucket = getDensityBucket(context);
		return tileSizes[bucket];
	}

    /**
     * Gets device-dependent small size.
     * 
     * @param context The context.
     * @return The size in number of tiles.
     */
    public static int getSmallSize(Context context) 
    {
        int bucket = getDensityBucket(context);
        return smallSizes[bucket];
    }

    /**
     * Gets device-dependent medium size.
     * 
     * @param context The context.
     * @return The size in number of tiles.
     */
    public static int getMediumSize(Context context) 
    {
        int bucket = getDensityBucket(context);
        return mediumSizes[bucket];
    }
    
    /**
     * Gets device-dependent large size.
     * 
     * @param context The context.
     * @return The size in number of tiles.
     */
    public static int getLargeSize(Context context) 
    {
        int bucket = getDensityBucket(context);
        return largeSizes[bucket];
    }
    
	/**
	 * Gets the display size (minus top bar and bottom menu)
	 * 
	 * @param context The context.
	 * 
	 * @return The display size.
	 */
	public static Point getDisplaySize(Context context)
	{
        // Get display width and height.
        Point displaySize = new Point();

        // The context must be an Activity, or this cast throws.
        @SuppressWarnings("deprecation")
		Display display = 
                ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getSize(displaySize);
        
        return displaySize;
	}
	
	public static int getDisplayWidth(Context context){
		return getDisplaySize(context).x;
	}
	
	public static int getDisplayHeight(Context context){
		return getDisplaySize(context).y;
	}
	
	public static int getDisplayArea(Context context){
		Point pt = getDisplaySize(context);
		return pt.x * pt.y;
	}

}
