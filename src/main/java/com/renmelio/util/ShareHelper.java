/*
 * Shares the app through the system chooser, using the calling activity's label as both the
 * subject and the chooser title.
 */
package com.renmelio.util;

import android.app.Activity;
import android.content.Intent;

public class ShareHelper {

	/**
	 * Offers a chooser that sends the app's name and its store page as text.
	 */
	public static void shareApp(Activity activity) {
		String name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		// The link is built from the running package name, so it follows whatever package the app
		// is installed as.
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
		activity.startActivity(Intent.createChooser(intent, name));
	}
}
