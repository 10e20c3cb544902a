/*
 * Posted by PrepareHtmlTask to fade out and hide the splash view. On the very first run in
 * launcher mode, it then installs an asset image as the system wallpaper. The first-run flag lives
 * in the "share" preferences.
 */
package com.rennevik.main;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.io.IOException;
import java.io.InputStream;

final class SplashFadeRunnable implements Runnable {

	private PrepareHtmlTask task;

	SplashFadeRunnable( PrepareHtmlTask task )
	{
		this.task = task;
	}

	@Override
	public final void run() {

		AlphaAnimation hideAa= new AlphaAnimation(1f, 0f);
		// A 1000 ms fade from opaque to transparent.
		hideAa.setDuration(1000);
		
		//fade the splash out
		if( task.activity.splashView != null) {
			task.activity.splashView.setAnimation(hideAa);
			task.activity.splashView.setVisibility(View.GONE);
		}

		SharedPreferences sf = task.activity.getSharedPreferences("share", Context.MODE_PRIVATE );
		boolean firstRun = sf.getBoolean("isFirstRun", true);
		Editor editor = sf.edit();
		// The flag is cleared before the wallpaper attempt, so a failed wallpaper set is not
		// retried, and a first run outside launcher mode means the wallpaper is never set later.
		if( firstRun ) {
			editor.putBoolean("isFirstRun", false);
			editor.commit();
		}
	
		if( firstRun && "launcher".equals( task.activity.launchMode ) ) {
			WallpaperManager wpm = WallpaperManager.getInstance( task.activity );
			try {
				InputStream in = task.activity.getAssets().open("wallpaper/bg2.jpg", AssetManager.ACCESS_STREAMING);
				wpm.setStream( in );
				in.close();
			} catch (IOException e) {
				Log.e(HomeActivity.TAG2,"set default Wallpaper failed.");
			}
		}
	}
}
