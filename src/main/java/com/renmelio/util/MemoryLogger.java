/*
 * Reads device memory figures from ActivityManager and the Java runtime. It either returns total
 * RAM in gigabytes or logs a breakdown of how much heap the app can still use.
 */
package com.renmelio.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MemoryLogger {
	private static String TAG = "Mem";

	public static float getTotalMemoryGb(Context context) {
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();  
		actManager.getMemoryInfo(memInfo);  
		// totalMem is in bytes; three divisions by 1024 give binary gigabytes, so 4294967296 bytes
		// returns 4.0.
		float totalMemKb = memInfo.totalMem / 1024.0f;  // KB
		float totalMemMb = totalMemKb / 1024.0f; // MB
		float totalMemGb = totalMemMb / 1024.0f; // GB
		return totalMemGb;
	}

	public static void logMemoryInfo(Context context) {
		ActivityManager actMan = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		 
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actMan.getMemoryInfo(memInfo);

		Log.d(TAG, "Memory class = "+actMan.getMemoryClass() + ", " + actMan.getLargeMemoryClass());

		// getLargeMemoryClass is in megabytes; the 1024L keeps the multiplication in long.
		long appMaxBytes = actMan.getLargeMemoryClass() * 1024L*1024;

		Log.d(TAG, "system, appMax="+appMaxBytes/(1024*1024)+"M, available=" + memInfo.availMem / (1024*1024) + "M"
				+ ", threshold=" + memInfo.threshold / (1024 * 1024) + "M" 
				+ ", lowMemory=" + memInfo.lowMemory);
			
		//
		// we can get the app memory if we use the java runtime.
		//
		Runtime rt = Runtime.getRuntime();
		// Heap in use is totalMemory minus freeMemory.
		long jTotalMemory = rt.totalMemory();
		long jFreeMemory = rt.freeMemory();
		long jMaxMemory = rt.maxMemory();

		Log.d(TAG, "runtime,  total="+jTotalMemory/(1024*1024)+"M,  max="+jMaxMemory/(1024*1024)+"M, free="+jFreeMemory/(1024*1024)+"M");

		//
		// free app memory is limited both by the app's heap limit and by the
		// system memory still available above the low-memory threshold.
		//
		long effectiveFreeMemory = appMaxBytes - (jTotalMemory-jFreeMemory);
		// Example: an appMax of 512M with 100M in use leaves 412M, but availMem 800M minus
		// threshold 500M caps it at 300M. effectiveTotal is then 400M, and the log shows 75%.
		if (effectiveFreeMemory > memInfo.availMem - memInfo.threshold)
			effectiveFreeMemory = memInfo.availMem - memInfo.threshold;
		long effectiveTotal = effectiveFreeMemory + (jTotalMemory-jFreeMemory);
		Log.d(TAG, "app avail = " + effectiveFreeMemory/(1024*1024)+"M"+"/" + effectiveTotal / (1024 * 1024) + "M"
				+ " (" + (effectiveFreeMemory * 100 / effectiveTotal) + "%)");
	}

}
