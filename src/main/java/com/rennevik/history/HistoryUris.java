/*
 * Picks the content URIs the running app uses for history items and limits, based on whether its
 * own package name is the live TV package, and records whether that package is installed on the
 * device. initialize must run before getItemUri or getLimitUri, because both read the stored
 * context's package name.
 */
package com.rennevik.history;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public final class HistoryUris {
	
	private static Uri videoItemUri = Uri.parse("content://com.android.targetv.videos.history/item");
	private static Uri videoPosUri = Uri.parse("content://com.android.targetv.videos.history/pos");
	private static Uri videoLimitUri = Uri.parse("content://com.android.targetv.videos.history/limit");
	
	private static Uri liveItemUri = Uri.parse("content://com.android.targetv.live.history/item");
	private static Uri livePosUri = Uri.parse("content://com.android.targetv.live.history/pos");
	
	private static Uri liveLimitUri = Uri.parse("content://com.android.targetv.videos.history/limit");
	
	private static String liveTvPackage = "com.rennevik.live.tv";
	private static String videosPackage = "com.rennevik.videos";
	private static boolean liveTvInstalled = false;
	
	/**
	 * Set only by initialize; the URI getters dereference it, so calling them first throws a
	 * NullPointerException.
	 */
	private static Context appContext = null;
	
	public static Uri getItemUri() {
		String packagename = appContext.getPackageName();
		if (liveTvPackage.equals(packagename)) {
			return liveItemUri;
		}
		return videoItemUri;
	}
	
	public static Uri getLimitUri() {
		String packagename = appContext.getPackageName();
		if (liveTvPackage.equals(packagename)) {
			return liveLimitUri;
		}
		return videoLimitUri;
	}
	
	public static void initialize(Context context) {
		appContext = context;
		PackageManager pm = context.getPackageManager();
		// Scans every installed package, but only a match on the live TV package changes state, by
		// setting the flag that isLiveTvInstalled returns.
		List<PackageInfo> pkgs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo pi : pkgs) {
			if (videosPackage.equals(pi.packageName)) {
				String info = pi.packageName;
				info += ",install time = " + pi.firstInstallTime;
			}
			if (liveTvPackage.equals(pi.packageName)) {
				liveTvInstalled = true;
				
				String info = pi.packageName;
				info += ",install time = " + pi.firstInstallTime;
				
			}
		}
	}
	
	public static boolean isLiveTvInstalled() {
		return liveTvInstalled;
	}
	
}
