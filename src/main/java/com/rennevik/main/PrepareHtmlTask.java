/*
 * AsyncTask that runs HomeActivity.prepareHtml off the UI thread, then loads the resulting page or
 * the asset error page, and schedules the splash fade two seconds later.
 */
package com.rennevik.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Handler;

@SuppressWarnings("rawtypes")
final class PrepareHtmlTask extends AsyncTask {

	final HomeActivity activity;

	PrepareHtmlTask(HomeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {

		SharedPreferences sf;
		Editor edit;
		sf = activity.getApplicationContext().getSharedPreferences("share",Context.MODE_PRIVATE);
		edit = sf.edit();
		// Clearing isCreate first means later HtmlUpdateTask runs start no preparation until
		// onCreate sets it again.
		edit.putBoolean("isCreate", false);
		edit.commit();

		return activity.prepareHtml();
	}

	@Override
	protected final void onPostExecute(Object homeUrl) {

		//onoccur error to show error html
		if (homeUrl != null) {
			
			// Kept for HomeActivity.reloadPage; the page extra here goes to openLocalPage without
			// URL decoding, unlike in onNewIntent.
			activity.pendingUrl = (String) homeUrl;
			
			String page = activity.getIntent().getStringExtra( "page" );
			if( page != null )
				activity.openLocalPage( page );
			else
				activity.loadUrl((String)homeUrl);
			
		} else {
			activity.loadUrl("file:///android_asset/error/failed.html");
		}		
		
		// The fade is scheduled whichever page was loaded, the home page or the error page.
		new Handler().postDelayed( new SplashFadeRunnable( this ) , 2000);

	}
}
