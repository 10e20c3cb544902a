/*
 * Handles the same network, Home key, wallpaper, custom channel and package broadcasts as the home
 * receiver, plus a notification count and a list of updated entries, each passed to a page
 * callback. The caller registers this receiver once per filter from getFilters. onReceive casts
 * the context to HomeActivity and builds javascript: URLs that call a window function only when
 * the page defines it.
 */
package com.rennevik.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public final class LauncherEventReceiver extends BroadcastReceiver {

	/**
	 * Package actions need their own filter with the package scheme, since those broadcasts carry
	 * a data URI and the others don't.
	 */
	private final ArrayList filters = new ArrayList();

	public LauncherEventReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		/* 获取网络状态变化的广播 */
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		/* 获取HOME键的广播 */
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		/* 获取壁纸更换广播 */
		intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		/* 获取消息推送事件 */
		intentFilter.addAction("system.ui.notification.count");
		/* 获取有内容更新 */
		intentFilter.addAction("com.yunos.tv.launchercust.HAS_UPDATE");
		/* 获取添加自选桌面项目的广播 */
		intentFilter.addAction("android.intent.action.ADD_DIY_CHANNEL");

		this.filters.add(intentFilter);

		/* 获取安装／卸载应用的广播 */
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");

		this.filters.add(intentFilter);
	}

	public final ArrayList getFilters() {
		return this.filters;
	}

	public final void onReceive(Context context, Intent intent) {

		/* 获取广播action */
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (CommonUtils.isNetworkAvailable(context)) {
				((HomeActivity) context).hideTip();
			} else {
				/* 显示连接不可用提示 */
				int strId = ((HomeActivity) context).getResourceId("string",
						"linkdown");
				((HomeActivity) context).showTip(strId);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			/* appUpdated */
			String packageName = intent.getData().getSchemeSpecificPart();
			String callback = String
					.format("javascript:(function(){var type=\"%s\";var package=\"%s\";if(window.onAppUpdated && typeof(window.onAppUpdated)==\"function\") window.onAppUpdated(type,package);})();",
							"REMOVED", packageName);
			((HomeActivity) context).loadUrl(callback);
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			/* appUpdated */
			String packageName = intent.getData().getSchemeSpecificPart();
			String callback = String
					.format("javascript:(function(){var type=\"%s\";var package=\"%s\";if(window.onAppUpdated && typeof(window.onAppUpdated)==\"function\") window.onAppUpdated(type,package);})();",
							"ADDED", packageName);
			((HomeActivity) context).loadUrl(callback);
		} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			if ("launcher".equals(((HomeActivity) context).getLaunchMode())) {
				if ("homekey".equals(reason)) /* 调按Home键后 */
				{
					((HomeActivity) context).reloadPage();
				}
			}
		} else if (action.equals("android.intent.action.ADD_DIY_CHANNEL")) {
			((HomeActivity) context)
					.loadUrl("javascript:Kava.system.reportDiyChannel();");
		} else if (action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
			if ("wallpaper".equals(((HomeActivity) context).getWindowBackground())) {
				((HomeActivity) context).getWindow().setBackgroundDrawable(
						((HomeActivity) context).getWallpaper());
			}
		} else if (action.equals("system.ui.notification.count")) {
			// The page gets "0" and "" when the extras or keys are missing; a value of any type is
			// sent as its toString text.
			String nCount = "0";
			String nContent = "";
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object obj = bundle.get("nitify.count");
				if (obj != null) {
					nCount = obj.toString();
				}
				obj = bundle.get("nitify.content");
				if (obj != null) {
					nContent = obj.toString();
				}
			}
			// JSONObject.quote wraps each value in double quotes and escapes quotes, backslashes
			// and control characters, so a value such as a"b reaches the page as one string; the
			// count therefore also arrives as a string.
			String callback = String
					.format("javascript:(function(){var count=%s;var content=%s;if(window.onNotification && typeof(window.onNotification)==\"function\") window.onNotification(count,content);})();",
							JSONObject.quote(nCount), JSONObject.quote(nContent));
			((HomeActivity) context).loadUrl(callback);
		} else if (action.equals("com.yunos.tv.launchercust.HAS_UPDATE")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				ArrayList<String> strs = bundle
						.getStringArrayList("com.yunos.tv.launchercust.HAS_UPDATE");
				// Builds a comma-separated list of quoted codes that becomes the argument list of
				// onEntryUpdated; e.g. a and b give "a","b", so the page gets two string
				// arguments, and an empty list gives a call with none.
				String entryCodes = "";
				for (String str : strs) {
					if (!entryCodes.equals("")) {
						entryCodes = entryCodes + ",";
					}
					entryCodes = entryCodes + JSONObject.quote(str);
				}
				String callback = String
						.format("javascript:(function(){if(window.onEntryUpdated && typeof(window.onEntryUpdated)==\"function\") window.onEntryUpdated(%s);})();",
								entryCodes);
				((HomeActivity) context).loadUrl(callback);
			}
		}
	}
}
