/*
 * Static helpers shared by the activity and the service: a cached device serial read from a fixed
 * file, manifest meta-data as text, recursive directory removal and a connectivity check. Failures
 * are logged and turned into empty strings or null, except in deleteRecursively, which throws.
 */
package com.rennevik.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;

public final class CommonUtils {
	/**
	 * Cached after the first call, including the empty string a failed read produces, so the file
	 * is not read again in this process.
	 */
	private static String sn = null;
	
	public static String getSerialNumber(){
		if( CommonUtils.sn != null )
			return CommonUtils.sn;
		
		URI uri = null;
		try{
			uri = new URI("file:///mnt/private/sn.txt");
		}catch( Exception e ){
			uri = null;
			Log.e("Common", "sn URI is invalid.");
		}

		// readFirstLine never returns null, so the cache is always set and the check above
		// short-circuits every later call.
		CommonUtils.sn = uri == null? "" : readFirstLine( uri );
		return CommonUtils.sn;
	}
	
	public static String getMetaData( Context context, String name ){
		PackageManager  pm = context.getPackageManager();
		ApplicationInfo ai;
		Object ret = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if( ai != null && ai.metaData != null ) {
				// Any meta-data type is accepted and turned into text; an integer 8080 comes back
				// as "8080".
				ret = ai.metaData.get( name );
			}
		} catch (Exception e) {
			Log.e("Common", "get metadata " + name + " failed.");
		}
		return ret == null ? null : ret.toString();
	}

	/**
	 * Returns the first line without its terminator, or "" when the file is missing, unreadable or
	 * empty, or the read fails.
	 */
	private static String readFirstLine( URI uri ) {
		File file = new File( uri );
		String first;
		if( !file.exists() || !file.isFile() || !file.canRead() ) {
			Log.e("Common", String.format("%s cannot be read!\n", uri));
			first = "";
		}else{
			first = null;
			try {
				BufferedReader br = new BufferedReader( new FileReader( file ) );
				first = br.readLine();
				br.close();
			} catch ( Exception e ) {
				Log.e("Common", "read from file failed.");
			}
			if( first == null )
				first = "";
		}
		return first;
	}
	
	/**
	 * Depth-first: children are deleted before their directory. The results of the individual
	 * delete calls are ignored, so the method returns normally even if some entries remain.
	 */
	public static void deleteRecursively( File dir ) throws IOException
	{
	    if( !dir.exists() )
	    	throw new IllegalArgumentException( dir + " does not exist");
	    
	    if( !dir.isDirectory() )
	    	throw new IllegalArgumentException( dir + " is not a directory");

	    File[] files = dir.listFiles();
	    if( files == null )
	    	throw new IOException("Failed to list contents of " + dir);

	    for( File f : files )
	    {
	        if( f.isDirectory() )
	            deleteRecursively( f );
	        else
	        	f.delete();
	    }

	    dir.delete();
	}

	/**
	 * Reports connected if the active network is up, or failing that, if a Wi-Fi or Ethernet
	 * network reports connected.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			return true;
		}

		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobNetInfo != null && mobNetInfo.isConnected()) {
			return true;
		}

		mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		if (mobNetInfo != null && mobNetInfo.isConnected()) {
			return true;
		}

		return false;
	}

	public static boolean deleteIfExists( File f )
	{
		// Returns false both when the file is absent and when deletion fails.
		return f.exists() ? f.delete() : false;	
	}
}
