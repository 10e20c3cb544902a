package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the app-update SDK: the update service is not rebuilt, so the check finds no update.
 */
public final class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
