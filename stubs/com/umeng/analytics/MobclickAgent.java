package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: the analytics service is not rebuilt, so nothing is reported.
 */
public final class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
