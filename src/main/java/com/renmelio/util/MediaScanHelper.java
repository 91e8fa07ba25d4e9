/*
 * Asks the system media scanner to index files, either one path or every entry of a fixed temp
 * folder.
 */
package com.renmelio.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScanHelper {

	public static void scanTempFolder(final Context context) {
		File[] flist = new File("/sdcard/temp/Y").listFiles();
		// null when the folder is missing or unreadable: nothing to scan.
		if (flist == null)
			return;
		int n = 0;
		for (File f : flist) {
			// Copied to a final local so the anonymous Runnable can capture it.
			final String fullPath = f.getAbsolutePath();
			UiTasks.postDelayed(context,
						 new Runnable() {
							 @Override
							 public void run() {
								 scanFile(context, fullPath);
							 } 
						 }, 
						 n);
			// Each file's scan is posted with a delay 100 larger than the previous one (0, 100,
			// 200, ...), which spreads the scans out.
			n += 100;
		}
	}
	
	public static void scanFile(Context context, String fullPath) {
		scanFile(context, fullPath, null);
	}

	public static void scanFile(Context context, String fullPath, MediaScannerConnection.OnScanCompletedListener listener) {
		MediaScannerConnection.scanFile(context, new String[]{fullPath}, null, listener);
	}

}
