/*
 * Looks up this app's package info once and fetches a remote JSON map of latest version codes,
 * caching both in static fields. checkLatestVersion answers from the cache at once when set;
 * otherwise it needs package info, adds the device maker, model and SDK level to the query, and
 * posts the code for this package to the UI thread.
 */
package com.renmelio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class VersionChecker {
	static PackageInfo cachedPackageInfo = null;
	public static PackageInfo getPackageInfo(Context context) {
		if (cachedPackageInfo != null)
			return cachedPackageInfo;
		try {
			cachedPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return cachedPackageInfo;
	}

	public interface VersionCallback {
		void onVersion(int versionCode);
	}

	static int latestVersionCode = 0;
	public static void checkLatestVersion(final Context context, final VersionCallback callback) {
		// Zero stands for unknown, so a server value of 0 is never cached and each later call
		// fetches again.
		if (latestVersionCode != 0) {
			callback.onVersion(latestVersionCode);
			return;
		}

		if (getPackageInfo(context) == null)
			return;

		String url = "http://app.example/l/appinfo/versions.json";
		try {
			String manufacturer = URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8");
			String model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
			int sdk = android.os.Build.VERSION.SDK_INT;
			url += "?M0=" + manufacturer + "&M1=" + model + "&SDK=" + Integer.toString(sdk);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonFetcher.fetchJsonAsync(url, "", new JsonFetcher.JsonCallback() {
			@Override
			public void onJsonReady(JSONObject result) {
				// The callback fires only when the reply has a key equal to this package name;
				// otherwise nothing is reported.
				if (result != null && result.has(cachedPackageInfo.packageName)) {
					latestVersionCode = result.optInt(cachedPackageInfo.packageName, 0);
					UiTasks.post(context, new Runnable() {
						@Override
						public void run() {
							callback.onVersion(latestVersionCode);
						}
					});
				}
			}
		});
	}
}
