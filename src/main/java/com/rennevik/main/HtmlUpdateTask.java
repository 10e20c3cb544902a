/*
 * Timer job that asks HtmlPackageManager for a newer Html archive, downloads it, and decides
 * whether to prepare the pages now or defer it. The isCreate preference marks the first run after
 * creation; HomeActivity.onCreate sets it and PrepareHtmlTask clears it. Only that first run
 * starts a PrepareHtmlTask, which also performs the initial page load.
 */
package com.rennevik.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.TimerTask;

final class HtmlUpdateTask extends TimerTask {

	private HomeActivity activity;

	HtmlUpdateTask(HomeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		Log.e(HomeActivity.TAG2, "scheduled checking Html update started...");
		HtmlPackageManager hpManager = new HtmlPackageManager( activity );
		String archiveUrl = hpManager.checkHtmlPackage();
		
		SharedPreferences sf = activity.getApplicationContext().getSharedPreferences("share", Context.MODE_PRIVATE);
		boolean isCreate = sf.getBoolean("isCreate", false);
		
		if(archiveUrl!= null){
			Log.e(HomeActivity.TAG2, "start downing new html tar......");
			// A result of 1 only prepares the pages on the first run. Any other result also
			// refreshes the home URL and the web cache, and on later runs sets reloadPending so
			// that onResume prepares the pages.
			if( hpManager.downloadArchive( archiveUrl , activity) == 1 )
			{
				if( isCreate )
				{
					new PrepareHtmlTask( activity ).execute();
				}
			}
			else
			{
				hpManager.prepareHomeUrl();
				activity.clearWebCache();
				
				if( isCreate )
				{
					Log.e(HomeActivity.TAG2, "loading when once start......");

					new PrepareHtmlTask( activity ).execute();
				}
				else 
				{
					Log.e(HomeActivity.TAG2, "delay update ......");
					activity.reloadPending = true;
				}
			}
		}else{
			Log.e(HomeActivity.TAG2, "no new update ......");
			if( isCreate )
			{
				new PrepareHtmlTask( activity ).execute();
			}
		}
	}

}
