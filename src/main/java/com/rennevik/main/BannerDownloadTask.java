/*
 * Timer task that fetches the splash banner image with a conditional HTTP GET and saves each new
 * copy in the app's private banner directory. The Last-Modified value and a running file counter
 * live in the "share" preferences. HomeActivity.onCreate later shows banner<banner_num-1>.jpg as
 * the splash background. Nothing is saved unless the server answers 200 and sends a Last-Modified
 * header.
 */
package com.rennevik.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class BannerDownloadTask extends TimerTask {

	private Context context;

	BannerDownloadTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	public final void run() {
		String bannerUrl = "http://res.example/uploads/app_banner/bg1.jpg";
		HttpGet httpGet = new HttpGet(bannerUrl);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			SharedPreferences sf = context.getSharedPreferences("share", Context.MODE_PRIVATE);
			Editor edit = sf.edit();
			// "0" means there was no earlier download, so the first request is unconditional;
			// later requests let the server answer 304, which goes to the status log below.
			String last_modified = sf.getString("Last-Modified", "0");
			if( !"0".equals( last_modified ) )
			{
				httpGet.setHeader("If-Modified-Since", last_modified);
			}
			HttpResponse response = client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				String modifed = null;
				Header[] headers = response.getAllHeaders();
				for (Header head : headers) {
					// Header names are matched case-sensitively, so a header spelled differently
					// counts as absent and nothing is stored.
					if ("Last-Modified".equals(head.getName())) {
						modifed = head.getValue();
						break;
					}
				}
				if (modifed != null) {
					InputStream in = response.getEntity().getContent();
					File dir = context.getDir("banner", Context.MODE_PRIVATE);
					if(!dir.exists()){
						dir.mkdirs();
					}
					try{
						// The counter names the next file: with banner_num 2 this writes
						// banner2.jpg and stores 3, and the splash then reads banner2.jpg.
						int banner_num = sf.getInt("banner_num", 0);
						File file = new File(dir,"banner"+banner_num+".jpg");
						if(file.exists()){
							Log.e("banner", "banner"+banner_num+".jpg is exists delete it!");
							file.delete();
						}
						FileOutputStream out = new FileOutputStream(file);
						byte[]buff = new byte[200];
						int len = 0;
						try {
							while( (len = in.read(buff) )!= -1 ) {
								out.write(buff,0,len);
							}
							out.flush();
						} finally {
							out.close();
							in.close();
						}
						// The preferences are updated only after the copy completes, so an
						// exception during the write leaves the old Last-Modified and counter in
						// place.
						edit.putString("Last-Modified", modifed);
						edit.putInt("banner_num", banner_num+1);
						edit.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e("banner", "getStatusCode = " + code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// also releases a connection whose response was not read, as on a 304
			client.getConnectionManager().shutdown();
		}
	}

}
