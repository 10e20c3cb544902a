/*
 * Background service that runs the embedded WebServer on the port from the HTTPD_PORT meta-data,
 * serving files from Html/remote under the app's files directory. A static offset shifts the port
 * for each new service instance in the process. When the start fails, the service posts
 * ServiceStarter after 100 ms and stops itself. Without a configured port, no server is created.
 */
package com.rennevik.main;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.rennevik.server.WebServer;

import java.io.File;
import java.io.IOException;

public class HttpdService extends Service {

	private static String TAG = "HttpdService";
	/**
	 * Shared by all instances in the process and incremented on every onCreate, even without a
	 * port; with HTTPD_PORT 8080 the first instance uses 8080 and the second 8081.
	 */
	private static int portOffset = 0;
	private WebServer server = null;
	private int port = 0;
	
	private void startServer( WebServer ws ) {
		try {
			ws.start();

		} catch ( IOException e1 ) {
			Log.e(TAG, "Start Background Service Failed, retry with different port.");
			PackageManager  pm = getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if( ai != null && ai.metaData != null ) {
					ai.metaData.putInt("HTTPD_PORT", port + 1 );
				}
			} catch (Exception e) {
				Log.e(TAG, "set HTTPD_PORT failed.");
			}
			// ServiceStarter is posted to the current thread's looper with a 100 ms delay, and
			// this instance then stops itself.
			new Handler().postDelayed( new ServiceStarter( this ) , 100 );
			stopSelf();
		}
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		String tmp = CommonUtils.getMetaData( this, "HTTPD_PORT");
		if( tmp != null )
			port = Integer.parseInt( tmp );
		// every new service instance moves on to the next port, when a port is configured
		if( port != 0 )
			port += portOffset;
		portOffset++;
				
		if( port == 0 ) return;

		// Sets the process-wide temp directory to the app cache, so files created through
		// java.io.tmpdir land there.
		System.setProperty("java.io.tmpdir", this.getCacheDir().getAbsolutePath() );
		File wwwroot = new File(getFilesDir(), "Html/remote" );
		server = new WebServer( this, port, wwwroot );
		
		startServer( server );
	}

	@Override
	public void onDestroy() {
		if( server != null && server.isStarted() )
			server.stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start request restarts an existing server that is not running; with no configured
		// port, server stays null and nothing is started.
		if( server != null && !server.isRunning() ) {
			startServer( server );
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
}
