/*
 * Main activity: it hosts a web view, unpacks the bundled Html pages into its files directory and
 * loads them, shows a splash screen until the first page is ready, and starts the local HTTP
 * service. onCreate sets the window and splash backgrounds, registers receivers and schedules
 * HtmlUpdateTask. The first run of that task starts PrepareHtmlTask, which calls prepareHtml and
 * loads the home page, and SplashFadeRunnable then hides the splash. The "share" preferences carry
 * state among these classes (isCreate, banner_num, last_version). Behaviour branches on the
 * LAUNCH_MODE meta-data, chiefly "launcher" and "app".
 */
package com.rennevik.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import com.rennevik.kava.KavaActivity;
import com.rennevik.server.AppManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class HomeActivity extends KavaActivity implements ProgressListener
{
	/**
	 * Log tag, also used by HtmlUpdateTask and SplashFadeRunnable.
	 */
	static String TAG2 = "HomeActivity";
	/**
	 * Home page URL from the last successful preparation; reloadPage loads it when the web view
	 * shows something else.
	 */
	String pendingUrl = null;

	/**
	 * Set by HtmlUpdateTask when a new package arrived after startup; onResume consumes it and
	 * prepares the pages again.
	 */
	boolean reloadPending = false;

	RelativeLayout splashView;


	private BroadcastReceiver receiver;
	private Intent launchIntent;
	/**
	 * Repeat count of the latest ACTION_DOWN, read on the matching ACTION_UP to detect a long
	 * press.
	 */
	private int repeatCount = 0;
	String launchMode = null;
	private String windowBackground = null;
	private RemotePlayBridge remotePlay = null;
	private Timer updateTimer = null;
	
	/**
	 * Removes dir and everything under it, children first, logging problems instead of throwing;
	 * prepareHtml calls it on the whole files directory.
	 */
	private void deleteRecursively(File dir)
	{
		if( !dir.exists() )
		{
			String string = dir.toString() + " does not exist";
			Log.e( TAG2, string );
		}

		if( !dir.isDirectory() )
		{
			String string = dir.toString() + " is not a directory";
			Log.e(TAG2, string);
		}

		File[] files = dir.listFiles();
		if( files == null )
		{
			String string = "Failed to list contents of " + dir;
			Log.e( TAG2, string );
		}

		for( File f : files )
		{
			if( f.isDirectory() )
			{
				deleteRecursively( f );
			}
			else
			{
				f.delete();
			}
		}

		dir.delete();
	}
	
	/**
	 * Loads a path relative to the extracted Html folder and refuses any path that resolves
	 * outside it.
	 */
	void openLocalPage( String path ){
		File page = new File( getFilesDir() , "Html/" + path);
		if( !isInsideHtmlDir( page ) ) {
			Log.e( TAG2, "page outside Html folder: " + path );
			return;
		}
		webView.forceLoad = true;
		loadUrl("file://" + page.getAbsolutePath() );
	}

	private boolean isInsideHtmlDir( File page ) {
		try {
			// Canonical paths resolve ".." and links, so "../x" becomes files/x and is refused;
			// the trailing separator keeps a sibling such as Html2 from matching.
			String base = new File( getFilesDir(), "Html" ).getCanonicalPath() + File.separator;
			return page.getCanonicalPath().startsWith( base );
		} catch( IOException e ) {
			return false;
		}
	}
	
	/**
	 * A RECEIVER_NAME of "yunos" selects LauncherEventReceiver and anything else selects
	 * HomeReceiver; the one receiver object is registered once for each filter it supplies, and
	 * onDestroy unregisters it.
	 */
	private void registerReceivers() {

		ArrayList<IntentFilter> filters;

		if( "yunos".equals(CommonUtils.getMetaData(this,"RECEIVER_NAME"))){
			receiver = new LauncherEventReceiver();
			filters = ((LauncherEventReceiver)receiver).getFilters();
		}else{
			receiver = new HomeReceiver();
			filters = ((HomeReceiver)receiver).getFilters();
		}
	
		for (IntentFilter filter : filters) {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Returns the file URL of Html/index.html, or null on failure. When needed, it first extracts
	 * the gzip-compressed tar raw resource "libapp" into the files directory. It runs on
	 * PrepareHtmlTask's background thread.
	 */
	final String prepareHtml() {

		InputStream bis = getResources().openRawResource(
				getResourceId("raw", "libapp"));

		File dataDir = getFilesDir();
		File readyFile = new File(dataDir, "Html/.prepared");
		File home = new File(dataDir, "Html/index.html");

		String homeUrl = "file://" + home;

		boolean updateOnce = true;

		SharedPreferences sf = getSharedPreferences("share", MODE_PRIVATE);
		int last_version = sf.getInt("last_version", 0);
		int current_version = getAppVersionCode();
		// Extraction is forced on first launch (no stored version) and after an upgrade; for
		// example, a stored 5 with a current 6 stores 6 and extracts. With an equal or higher
		// stored version, the stamp check below decides.
		if (last_version == 0) {
			Editor edit = sf.edit();
			edit.putInt("last_version", current_version);
			edit.commit();
		} else if (last_version < current_version) {
			Editor edit = sf.edit();
			edit.putInt("last_version", current_version);
			edit.commit();
		} else {
			updateOnce = false;
		}

		if (!updateOnce && readyFile.exists() && home.exists()) {
			
			int versionCode = getAppVersionCode();
			int stampVersion = readStampVersion();

			// the unpacked pages are current, no need to extract them again
			if( stampVersion >= versionCode ) {
				return homeUrl;
			}
		}

		try {
			// Deletes the entire files directory, not only Html, so anything else stored there is
			// removed before extraction.
			if (dataDir.exists())
				deleteRecursively(dataDir);

			TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(bis));
			TarArchiveEntry e;
			while ((e = tar.getNextTarEntry()) != null) {
				// Each entry is read whole into a buffer sized from its header; a directory entry
				// has size 0, so its buffer is empty.
				byte[] buff = new byte[(int) e.getSize()];
				// readFully keeps reading until the buffer is full, where a single read could
				// return fewer bytes; the tar stream ends each read at the current entry.
				new DataInputStream(tar).readFully(buff);

				String str = e.getName();
				File file = new File( dataDir, str);

				if (e.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();

					FileOutputStream fos = new FileOutputStream(new File(dataDir, str));
					try {
						fos.write(buff);
					} finally {
						fos.close();
					}
				}
			}

			// Closing the tar stream also closes the gzip stream and the raw resource beneath it.
			tar.close();

			// The version code goes into Html/.prepared only after all entries are written, and
			// the sync forces it to storage before the method reports success.
			FileOutputStream fo = new FileOutputStream(readyFile);
			fo.write(String.valueOf(getAppVersionCode()).getBytes());
			fo.flush();
			fo.getFD().sync();
			fo.close();

		} catch (Exception e) {
			Log.e(TAG2, "prepareHtml failed.");
			try {
				bis.close();
			} catch (IOException e2) {
			}
			return null;
		}

		// Even after a clean extraction, the URL is withheld unless both the marker and index.html
		// exist, as when the archive holds no index.html.
		if (!readyFile.exists() || !home.exists())
			homeUrl = null;

		return homeUrl;
	}
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	private int getAppVersionCode(){
		int code = 0;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);  
			code = pi.versionCode;
		} catch (Exception e) {}
		return code;
	}
	
	/**
	 * Parses up to 8 bytes of Html/version; unused buffer bytes are zeros, which trim() strips, so
	 * "12" gives 12. Any failure, including a missing file or non-numeric text, gives 0, so
	 * prepareHtml extracts again unless the version code is also 0.
	 */
	private int readStampVersion(  ) {
		int versionCode = 0;
		
		try {
			byte[] data = new byte[8];
			File dir = getFilesDir();
			File file = new File(dir, "Html/version");
			FileInputStream fis =  new FileInputStream( file );
			fis.read( data, 0, data.length );
			fis.close();
			versionCode = Integer.parseInt( new String( data ).trim() );
		} catch( Exception e ) {
			versionCode = 0;
		}

		return versionCode;
	}

	public final void showTip( int resId )
	{
		// The two leading spaces leave room for the icon: the first is replaced by the image span
		// below, and the second stays as a gap before the text.
		SpannableString ss = new SpannableString("  "+getResources().getText( resId ));
		Drawable d = getResources().getDrawable(getResourceId("drawable", "tipicon"));
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipText.setText( ss );
		tipText.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onProgress(int process) {
		if (process == 100)
		{
		}
	}

	public final void hideTip()
	{
		tipText.setVisibility(View.GONE);
	}
	
	/**
	 * A Menu key released after more than 50 repeats opens a test activity. Volume keys are not
	 * dispatched. Delete is passed on as Menu, and Back as Delete.
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent e )
	{
		int keyCode = e.getKeyCode();
		int action = e.getAction();
		
		if (action == KeyEvent.ACTION_DOWN)
		{
			repeatCount = e.getRepeatCount();
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			if (repeatCount > 50)
			{
				switch ( keyCode )
				{
					case KeyEvent.KEYCODE_MENU:
						// a little bit trick : if we fail to start the test app, we still treat
						// the entire event as being consumed
						Intent intent = new Intent();
						intent.setClassName("com.rennevik.test", "com.rennevik.test.MainActivity");
						try {
							startActivity(intent);
						} catch (Exception e2) {
							Log.e(TAG2, "start test app failed!");
						}
						return true;
				}
			}
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Returning false without calling super leaves volume keys unhandled by this activity
			// and its views.
			return false;
		}

		if ( keyCode == KeyEvent.KEYCODE_DEL )
			keyCode = KeyEvent.KEYCODE_MENU;
		else if (keyCode == KeyEvent.KEYCODE_BACK)
			keyCode = KeyEvent.KEYCODE_DEL;

		// The rebuilt event carries only the action and key code, so the repeat count, meta state
		// and time of the original are dropped.
		return super.dispatchKeyEvent( new KeyEvent( action, keyCode ) );
	}

	/**
	 * Marks the web view for reload and loads pendingUrl only when it differs from the current
	 * URL; does nothing before the first successful preparation.
	 */
	public final void reloadPage()
	{
		if (webView != null && pendingUrl != null)
		{
			webView.reloadFlag = true;

			String current = webView.getUrl();
			if ( !pendingUrl.equals( current ) )
			{
				webView.forceLoad = true;
				loadUrl( pendingUrl );
			}
		}
	}

	/**
	 * Raw LAUNCH_MODE meta-data, or null when absent.
	 */
	public final String getLaunchMode(){
		return launchMode;
	}
	
	public final String getWindowBackground(){
		return windowBackground;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		launchMode = CommonUtils.getMetaData(this,"LAUNCH_MODE");

		windowBackground = CommonUtils.getMetaData(this, "WINDOW_BG" );
		// For WINDOW_BG, an absent value or "null" clears the window background, "wallpaper" uses
		// the system wallpaper, and any other value names a file under assets/wallpaper.
		if( windowBackground == null || "null".equals( windowBackground ) ) {
			getWindow().setBackgroundDrawable( null );
		}else
		if( "wallpaper".equals( windowBackground ) ) {
			Drawable bg = getWallpaper();
			getWindow().setBackgroundDrawable( bg );
		} else {
			try {
				Drawable bg;
				String path = "wallpaper/" + windowBackground;
				bg = Drawable.createFromStream( getAssets().open( path, AssetManager.ACCESS_STREAMING ), path);
				getWindow().setBackgroundDrawable( bg );
			} catch( Exception e ) {
				Log.e( TAG2, "set window background as " + windowBackground + " failed");
			}
		}
		
		// Kept so that onDestroy can stop the same service.
		launchIntent = new Intent( this, HttpdService.class );
		startService( launchIntent );
		splashView = (RelativeLayout)View.inflate(this, getResourceId("layout", "splashscreen"), null);
		//set splash Screen
		Drawable bg = null;
		SharedPreferences sf = getSharedPreferences("share", MODE_PRIVATE);
		int banner_num = sf.getInt("banner_num", 0);
		// A positive banner_num means BannerDownloadTask has saved at least one banner; the newest
		// is banner<banner_num-1>.jpg, so a count of 3 shows banner2.jpg.
		if( banner_num > 0 )
		{
			File dir = this.getDir("banner",MODE_PRIVATE);
			if(dir.exists()){
				File img = new File(dir,"banner"+(banner_num-1)+".jpg");
				if(img.exists()){
					try {
						FileInputStream fis = new FileInputStream(img);
						bg = Drawable.createFromStream(fis, "banner"+(banner_num-1)+".jpg");
						fis.close();
					} catch (Exception e1) {
						Log.e(TAG2, "set banner background failed");
						e1.printStackTrace();
						
					}
				}
			}
		}
		else
		{
			try{
				String path = "wallpaper/bg1.jpg";
				if( "launcher".equals( launchMode ) ){
					// Math.round over 0..11 gives 0 to 11, with 0 and 11 half as likely as the
					// others; for example, 0.5 gives 5.5, which rounds to 6, so bg6.jpg is used.
					int index = (int) Math.round(Math.random() * 11 );
					path = "wallpaper/bg" + index + ".jpg";
				}
				InputStream in = getAssets().open(path, AssetManager.ACCESS_STREAMING);
				bg = Drawable.createFromStream(in, path);
				in.close();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		// If every load failed, bg is null and the splash has no background.
		splashView.setBackgroundDrawable(bg);
		addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		registerReceivers();

		// In launcher mode the pages get a RemotePlayBridge under the JavaScript name
		// AndroidRemotePlay, and onDestroy unbinds it.
		if ("launcher".equals(launchMode)) {
			Log.e(TAG2,"addCustomJavascript remoteplay" );
			remotePlay = new RemotePlayBridge(this, webView);		
			webView.addJavascriptInterface( remotePlay, "AndroidRemotePlay" );
		}
		
		sf = getSharedPreferences("share", MODE_PRIVATE);
		Editor editor = sf.edit();
		// Tells HtmlUpdateTask that its next run is the first since creation, so it will start
		// PrepareHtmlTask and load the home page.
		editor.putBoolean("isCreate", true);
		editor.commit();
		
		if( AppFlags.updateCheckEnabled )
		{
			updateTimer = new Timer("update",true);
			// Daemon timer: first check after 100 ms, then hourly (3600000 ms), until onDestroy.
			updateTimer.schedule(new HtmlUpdateTask(this),100,3600000);
		}
		// Fetches online configuration and checks for app updates over any network, not only
		// Wi-Fi.
		MobclickAgent.updateOnlineConfig(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
	}

	/**
	 * Releases what onCreate set up: the receiver, the HTTP service, the update timer and the
	 * remote-play bridge.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		
		if( launchIntent != null )
			stopService( launchIntent );

		if( updateTimer != null )
			updateTimer.cancel();

		if( remotePlay != null )
			remotePlay.unbind();
	}

	@Override
	public void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		
		// Stored so that a later PrepareHtmlTask reads this intent's page extra.
		setIntent( intent );

		String page = intent.getStringExtra( "page" );
		if( page != null ) {
			String decoded = null;
			try{
				// The page extra arrives URL-encoded; decoding turns "a%2Fb.html" into "a/b.html"
				// before the Html-folder check.
				decoded = URLDecoder.decode( page, "utf-8" );
			}catch( Exception e ){
				e.printStackTrace();
			}
			if( decoded != null )
				openLocalPage( decoded );
		}else if ( "app".equals(launchMode) ){
			// In app mode, an intent without a page returns to the extracted home page.
			loadUrl("file://" + new File( getFilesDir() , "Html/index.html").getAbsolutePath() );
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Notifies the page through its JavaScript Kava.system object; onResume sends the matching
		// resume call.
		loadUrl("javascript:Kava.system.reportAppPause();");
		
		MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pending re-preparation replaces the resume notification, since the page will be loaded
		// again.
		if( reloadPending )
		{
			reloadPending = false;
			new PrepareHtmlTask( this ).execute();
		}
		else
		{
			loadUrl("javascript:Kava.system.reportAppResume();");
		}
		MobclickAgent.onResume(this);

		if ("launcher".equals(launchMode)) {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(android.content.Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
			
			if( runningAppProcesses != null && !runningAppProcesses.isEmpty()){
				boolean toast = false;
				for( int i = 0; i < runningAppProcesses.size() ; i++ )
				{
					RunningAppProcessInfo process = runningAppProcesses.get( i );
					String []pkgs = process.pkgList;
					// Importance values at or above IMPORTANCE_BACKGROUND mark less important
					// processes; each package of such a process goes to killBackgroundProcesses,
					// and the toast appears if any package was passed.
					if( process.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND ) {
						for( int j = 0 ; j < pkgs.length; j++ ) {
							mActivityManager.killBackgroundProcesses( pkgs[ j ] );
							toast = true;
						}
					}
				}
				if( toast ){
					Toast t_shortToast = Toast.makeText(this, getResourceId("string", "cleantip"), Toast.LENGTH_SHORT);
					t_shortToast.setGravity( Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
					t_shortToast.show();
				}
			}
			
		}else{
		
		//获取更新图片
			new EmptyPlaceholder();	
			// A new daemon timer is created on every resume and downloads the banner once after
			// 300 ms.
			Timer updateBanner = new Timer("updateBanner",true);
			updateBanner.schedule(new BannerDownloadTask(this),300);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onStop(){
		super.onStop();
		if(webView != null){
			// When AppManager.launched is set, the flag is consumed and the page is kept;
			// otherwise, in app mode, the web view switches to a blank asset page.
			if( AppManager.launched ){
				AppManager.launched = false;
			} else {
				if( "app".equals( launchMode ) ) {
					loadUrl("file:///android_asset/about_blank.html");
				}
			}
		}
	}
	
}
