/*
 * Serves app-management requests from a NanoHTTPD server on an Android device. handle reads the
 * method parameter and dispatches to one of several jobs: listing launchable apps, checking which
 * packages are installed, starting an app or intent action, opening the system uninstall screen,
 * installing an uploaded APK, or returning a launcher icon as PNG. Every job goes through the
 * shared Context and its PackageManager. Several replies are small JSON objects whose status is 0
 * on success and another code otherwise. A POST body is parsed before parameters are read, because
 * the uploaded file path only arrives through that parse.
 */
package com.rennevik.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

public final class AppManager {
	private static final String TAG = "AppManager";
	private static final String MIME_PLAINTEXT = "text/plain";
	private static final String MIME_JSON = "application/json";
	
	/**
	 * Shared by all handlers for PackageManager lookups, the private files directory and
	 * startActivity.
	 */
	private final Context context;
	
	public AppManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Splits the comma-separated package parameter and sorts each name into the installed or
	 * notinstalled array. For example, package=a.b,c.d with only a.b present yields
	 * {"installed":["a.b"],"notinstalled":["c.d"]}. A missing or empty parameter gives a 404 text
	 * reply instead of JSON. Names are looked up exactly as written, spaces included, and a
	 * repeated name is listed twice.
	 */
	private Response checkInstalled(Map params) {
		String packageNames = (String)params.get("package");
		if(packageNames == null || packageNames.length() <= 0) {
			return new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "package parameter is missing.");
		}
		String[] packages = packageNames.split(",");
		
		PackageManager pm = context.getPackageManager();
		JSONObject json = new JSONObject();
		JSONArray installeds = new JSONArray();
		JSONArray notInstalleds = new JSONArray();
		
		for(String pkg : packages) {
			boolean installed = false;
			try {
				// An unknown package makes getPackageInfo throw NameNotFoundException, which
				// leaves installed false and puts the name in notinstalled.
				PackageInfo pInfo = pm.getPackageInfo(pkg, 0);
				installed = pInfo != null;
			} catch (PackageManager.NameNotFoundException e) {
				// 未安装
			}
			if(installed) {
				installeds.put(pkg);
			} else {
				notInstalleds.put(pkg);
			}
		}
		
		try {
			json.put("installed", installeds);
			json.put("notinstalled", notInstalleds);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
		}
		
		return new Response(Status.OK, MIME_JSON, json.toString());
	}
	
	/**
	 * Reports status -1 when neither package nor action is given. It reports 1 when no launch
	 * intent exists or startActivity throws, and 0 otherwise. When both parameters are present,
	 * package wins and action is ignored. The notification pseudo-action reports expandStatusBar's
	 * own code (0, 1 or 2) instead.
	 */
	private Response startApp(Map params) {
		String pkg = (String)params.get("package");
		String action = (String)params.get("action");
		
		int result = 0;
		if(pkg == null && action == null) {
			result = -1;
		} else {
			if(pkg != null) {
				String cls = (String)params.get("class");
				Intent intent;
				// Without a class the package's default launcher intent is used. That intent is
				// null for packages that are not installed or have no launcher activity, which
				// leads to status 1 below.
				if (cls == null) {
					intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
				} else {
					intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(pkg, cls);
				}
	
				if(intent != null) {
					try {
						putExtras(intent, (String)params.get("extra"));
						// launched is set before startActivity and cleared in the catch, so it
						// stays true only when startActivity returned without throwing.
						launched = true;
						context.startActivity(intent);
					} catch(Exception e) {
						Log.e(TAG, "start " + pkg + " failed!");
						launched = false;
						result = 1;
					}
				} else {
					Log.e(TAG, "package " + pkg + " is not found!");
					launched = false;
					result = 1;
				}
			} else if(action != null) {
				// This action name is handled here by expanding the notification panel rather than
				// being sent as an intent.
				if(action.equals("com.android.notification")) {
					result = expandStatusBar();
				} else {
					Intent intent = new Intent(action);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						putExtras(intent, (String)params.get("extra"));
						launched = true;
						context.startActivity(intent);
					} catch(Exception e) {
						Log.e(TAG, "startActivity " + action + " failed!");
						launched = false;
						result = 1;
					}
				}
			}
		}
		
		JSONObject rst = new JSONObject();
		try {
			rst.put("status", result);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
		}
		
		return new Response(Status.OK, MIME_JSON, rst.toString());
	}
	
	// 通过反射展开通知栏：0 成功，1 无此方法，2 调用失败
	private int expandStatusBar() {
		int result = 0;
		try{
			Object sbservice = context.getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			// Below API 17 the method is expand(), from 17 on it is expandNotificationsPanel(). A
			// missing method or a failing invoke ends in the catch, which returns 2.
			java.lang.reflect.Method expand  = android.os.Build.VERSION.SDK_INT < 17 ? 
					statusbarManager.getMethod("expand") : statusbarManager.getMethod("expandNotificationsPanel");
			if(expand != null) {
	            expand.setAccessible(true);
	            expand.invoke(sbservice);
	        } else {
	        	result = 1;
	        }
		} catch(Exception e) {
			Log.e(TAG, "expandNotificaitonBar failed.");
			e.printStackTrace();
			result = 2;
		}
		
		return result;
	}
	
	private Response listApps(Map params) {
		String pkg = (String)params.get("package");
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		JSONArray apps = new JSONArray();
		String ownPkg = context.getPackageName();
		for (PackageInfo packageInfo : packages) {
			boolean isLauncherApp = pm.getLaunchIntentForPackage(packageInfo.packageName) != null;
			if(isLauncherApp){ // 只显示拥有界面的程序
				// 过滤掉自身，除非请求的正是自身
				isLauncherApp = !packageInfo.packageName.equals(ownPkg) || ownPkg.equals(pkg);
			}
			if(isLauncherApp) {
				// 在特定宿主应用中隐藏指定的应用
				isLauncherApp = !"com.rennevik.live.tv".equals(packageInfo.packageName) || !"com.rennevik.kavamanage".equals(ownPkg);
			}
			// For example, package=x.y emits only the x.y entry if it is launchable. This server's
			// own package appears only when the parameter names it exactly.
			if (isLauncherApp && (pkg == null || pkg.equals("") || packageInfo.packageName.equals(pkg))) {
				// Apps without FLAG_SYSTEM are marked removable; preinstalled system apps are not.
				boolean removable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
				try {
					JSONObject app = new JSONObject();
					app.put("label", packageInfo.applicationInfo.loadLabel(pm));
					app.put("icon", "appicon://" + packageInfo.packageName);
					app.put("package", packageInfo.packageName);
					app.put("firstInstallTime", packageInfo.firstInstallTime);
					app.put("lastUpdateTime", packageInfo.lastUpdateTime);
					app.put("version", packageInfo.versionName);
					app.put("removable", removable);
					apps.put(app);
				} catch (JSONException e) {
					Log.e(TAG, "JSONException");
				}
			}
		}
		
		return new Response(Status.OK, MIME_JSON, apps.toString());
	}
	
	/**
	 * Opens the system uninstall confirmation through ACTION_DELETE on a package: URI. Status 0
	 * means only that the screen was started, not that the app was removed. Status -1 means no
	 * package parameter, and 1 means startActivity threw.
	 */
	private Response uninstallApp(Map params) {
		String pkg = (String)params.get("package");
		int result = 0;
		if(pkg == null) {
			result = -1;
		} else {
			Uri packageUri = Uri.parse("package:" + pkg);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(uninstallIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "start delete activity delete faild");
				result = 1;
			}
		}
		
		JSONObject rst = new JSONObject();
		try {
			rst.put("status", result);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
		}
		
		return new Response(Status.OK, MIME_JSON, rst.toString());
	}
	
	// extra 格式：key1:value1,key2:value2
	private static void putExtras(Intent intent, String extraStr) {
		// Each comma-separated entry is split on colons and only the first two pieces are used, so
		// a:b:c adds extra a="b". Entries without a colon are skipped, and every value is added as
		// a String.
		if (extraStr != null) {
			String[] extras = extraStr.split(",");
			if(extras.length != 0) {
				for (String extra : extras) {
					String[] keyValue = extra.split(":");
					if (keyValue.length >= 2) {
						String key = keyValue[0];
						String value = keyValue[1];
						intent.putExtra(key, value);
					}
				}
			}
		}
	}
	
	// flag for 是否已从远程启动
	public static boolean launched = false;
	
	// GET参数：method（可选，默认get）：get/check/add/delete/start/geticon; package（可选）
	public final Response handle(final HttpSession session) {
		// Filled by parseBody. For a multipart upload, NanoHTTPD saves each file to a temporary
		// file and stores its path here under the field name, which the add branch reads as apk.
		Map<String,String> post = new HashMap<String,String>();
		if(session.getMethod().equals(Method.POST)) {
			try {
				// populate post parameters
				session.parseBody(post);
			} catch (IOException e1) {
				e1.printStackTrace();
				return new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + e1.getMessage());
			} catch (ResponseException e1) {
				e1.printStackTrace();
				return new Response(e1.getStatus(), MIME_PLAINTEXT, e1.getMessage());
			}
		}
		
		// handle request parameters
		Map<String, String> params = session.getParms();
		// With no method parameter the request lists apps.
		String method = params.get("method");
		if(method == null) method = "get";
		Response result;
		if(method.equals("get")) {
			result = listApps(params);
		} else if(method.equals("check")) {
			result = checkInstalled(params);
		} else if(method.equals("add")) {
			// Replies with JSON when response=ajax; otherwise it sends an HTML script that calls a
			// JavaScript callback with the status and alerts the message. Status 0 means the
			// installer was opened, 1 no file, 2 a name not ending in .apk, 3 a failed move, and 4
			// a missing temporary file.
			String mimeType = MIME_JSON;
			String fmt = "{\"status\":%d,\"message\":\"%s\"}";
			
			if (!"ajax".equals(params.get("response"))) {
				String callback = params.get("callback");
				// The callback must look like a dotted JavaScript identifier: window.done passes,
				// foo() does not. Anything else falls back to console.log.
				if(callback == null || !callback.matches("[A-Za-z_$][\\w$.]*")) {
					callback = "console.log";
				}
				mimeType = "text/html";
				fmt = "<script>" + callback + "(%d);alert(\"%s\");</script>";
			}
			
			String info = "上传成功!";
			// The success text is formatted first and overwritten by whichever failure branch
			// applies.
			info = String.format(fmt, 0, info);

			String apk = post.get("apk");  // apk is a temporary file path
			// In params, apk holds the client's original file name, checked for the .apk suffix,
			// while post holds the temporary path.
			String esc = params.get("apk");
			
			if (apk != null && esc != null) {
				if (!esc.endsWith(".apk")) {   // only .apk files are accepted
					info = String.format(fmt, 2, "文件不正确!");
				} else {
					// The upload is moved to files/apks/tmp.apk. The folder and its parent get
					// execute for all and the file gets read for all, so the installer opened
					// through a file URI can reach it.
					File apkFolder = new File(context.getFilesDir(),"apks");
		    		if (!apkFolder.isDirectory()) {
		    			apkFolder.mkdirs();
		    			apkFolder.getParentFile().setExecutable(true, false);
		    			apkFolder.setExecutable(true, false);
		    		}
		    		File temp = new File(apk);
		    		File apkFile = new File(apkFolder, "tmp.apk");
		    		if (temp.exists()) {
		    			if (apkFile.exists()) {
		    				// Each upload replaces the previous tmp.apk, so at most one pending
		    				// install file exists.
		    				apkFile.delete();
		    			}
		    			// A failed rename, such as one across filesystems, yields status 3 and no
		    			// installer.
		    			if (temp.renameTo(apkFile)) {
		    				apkFile.setReadable(true, false);
		    				Intent intent = new Intent(Intent.ACTION_VIEW);
		    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				intent.setDataAndType (Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		    				context.startActivity(intent);
		    			} else {
		    				info = String.format(fmt, 3, "安装失败!");
		    			}
		    		} else {
		    			info = String.format(fmt, 4, "上传失败!");
		    		}
				}
			} else {
				info = String.format(fmt, 1, "未选择文件!");
			}
			result = new Response(Status.OK, mimeType, info);
		} else if(method.equals("delete")) {
			result = uninstallApp(params);
		} else if(method.equals("start")) {
			result = startApp(params);
		} else if(method.equals("geticon")) {
			// Resolves the launcher activity and returns its icon as PNG, cacheable for 86400
			// seconds (one day). Unknown packages, unresolved activities and icons that are not
			// BitmapDrawable all give 404.
			String packageName = params.get("package");
			if (packageName == null || packageName.equals("")) {
				result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "package name missing");
			} else {
				PackageManager pm = this.context.getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				if (intent == null) {
					Log.e(TAG, "generateAppiconResponse: " + packageName + " is not existed!");
					result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "package is not existed");
				} else {
					ActivityInfo info = intent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);
					if (info != null) {
		        		Drawable icon = info.loadIcon(pm);
		        		// 非位图图标（如自适应图标）无法直接取得位图
		        		Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
		        		if (bitmap != null) {
		        			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutput);
			        		byte[] byteArray = byteOutput.toByteArray();
			        		InputStream input = new ByteArrayInputStream(byteArray);
			        		result = new Response(Status.OK, "image/png", input);
			        		result.addHeader("Cache-Control", "max-age=86400");
			        		// Returns early so the 404 below is reached only when no bitmap was
			        		// obtained.
			        		return result;
		        		}
		        		Log.e(TAG, "get bitmap failed!");
		        	}
					result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "get icon failed");
				}
			}
		} else {
			result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "unknown method: " + method);
		}
		return result;
	}
}
