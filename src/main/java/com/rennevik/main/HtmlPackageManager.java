/*
 * Keeps the launcher's pages in Html under the app's files directory, choosing among three sources
 * by integer version: the pages already unpacked, a gzip tar bundled as a raw resource, and a
 * Html.tar.gz downloaded earlier. checkHtmlPackage sends the server the highest known version and
 * returns a redirect Location if one is offered. downloadArchive saves that file as Html.tar.gz,
 * and prepareHomeUrl later unpacks the newest source and returns the page URL. A .prepared flag,
 * written only after a full unpack, marks the tree as usable. When the disabled marker file
 * exists, no update is checked and a separate bundled default package is unpacked on every call.
 */
package com.rennevik.main;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.rennevik.videos.R;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public final class HtmlPackageManager {

	private final Context context;
	
	/**
	 * Read once at construction from the bundled resource; 0 if it can't be read.
	 */
	private int internalVersion = 0;
	
	private File archiveFile = null;
	
	private File htmlDir = null;
	
	private boolean disabled = false;
	
	HtmlPackageManager(Context context) {
		this.context = context;
		htmlDir = context.getFilesDir();
		archiveFile = new File(htmlDir + "/Html.tar.gz");
		internalVersion = getInternalVersion();
		// Fixed for the object's lifetime.
		disabled = new File("/mnt/private/ottdisabled.txt").exists();
	}
	
	/**
	 * Unpacks a gzip tar stream into htmlDir and returns true only if every entry was read and the
	 * flag written; the stream is closed in every case, and a null stream returns false with the
	 * existing tree untouched. The flag is deleted and the old Html tree removed first, so a
	 * failure midway leaves no flag and getExistingVersion reports 0 instead of a mixed tree.
	 */
	private boolean extractArchive(InputStream aIs) {
		boolean ret = false;
		if (aIs != null) {
			try {
				File lFlagFile = new File(htmlDir, "Html/.prepared");
				CommonUtils.deleteIfExists(lFlagFile);

				File lHtmlDir = new File(htmlDir,"Html");
				if (lHtmlDir.exists() && lHtmlDir.isDirectory()) {
					CommonUtils.deleteRecursively(lHtmlDir);
				}

				TarArchiveInputStream lTar = new TarArchiveInputStream(new GzipCompressorInputStream(aIs));
				TarArchiveEntry lEntry;
				while ((lEntry = lTar.getNextTarEntry()) != null) {
								
				    // Each entry is read whole into memory, sized from its tar header; a directory
				    // entry has size 0 and reads nothing.
				    byte[] buf = new byte[(int) lEntry.getSize()];
				    
				    new DataInputStream(lTar).readFully(buf);
				    String lEntryName = lEntry.getName();
				    File lEntryFile = new File(htmlDir, lEntryName);
				    // An entry whose canonical path leaves htmlDir, such as one named with ../, is
				    // skipped instead of written.
				    if (!isInsideDir(htmlDir, lEntryFile)) {
				        Log.e("HomeActivity", "skip archive entry outside destination: " + lEntryName);
				        continue;
				    }
				    if (lEntry.isDirectory()) {
				        lEntryFile.mkdirs();
				    } else {
				    	lEntryFile.getParentFile().mkdirs();
				    	FileOutputStream lEntryFos = new FileOutputStream(lEntryFile);
				        try {
				        	lEntryFos.write(buf);
				        } finally {
				        	lEntryFos.close();
				        }
				    }
				}
				lTar.close();

				// Written and synced only after the last entry, so the flag's presence means the
				// unpack completed.
				FileOutputStream lFos = new FileOutputStream(lFlagFile);
				lFos.write(0);
				lFos.flush();
				lFos.getFD().sync();
				lFos.close();
				ret = true;
			} catch (Exception e) {
				Log.e("HomeActivity", "extract file to destination failed.");
			} finally {
				try {
					aIs.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before comparing; the separator suffix keeps a
	 * sibling such as files2 from matching a base of files.
	 */
	private static boolean isInsideDir(File aBaseDir, File aFile) throws IOException {
		String lBasePath = aBaseDir.getCanonicalPath();
		String lPath = aFile.getCanonicalPath();
		return lPath.equals(lBasePath) || lPath.startsWith(lBasePath + File.separator);
	}
	
	/**
	 * Gives 0 when the version file or the .prepared flag is missing or the first line doesn't
	 * parse.
	 */
	private int getExistingVersion() {
		int ret = 0;
		File lVersionFile = new File(htmlDir, "Html/version");
		File lFlagFile = new File(htmlDir, "Html/.prepared");
		if (lVersionFile.exists() && lFlagFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(lVersionFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String line = br.readLine();
				br.close();
				ret = Integer.parseInt(line);
				Log.e("HomeActivity", "getExistedHtmlVersion =" + ret);
			} catch (Exception e) {
				Log.e("HomeActivity", "get version from external app directory failed.");
			}
		}
		return ret;
	}
	
	/**
	 * Scans the downloaded archive for Html/version without unpacking it; the tar stream is
	 * positioned at that entry, so readLine returns its first line. 0 when the file is absent or
	 * unreadable.
	 */
	private int getArchiveVersion() {
		int ret = 0;
		File lFile = archiveFile; 
		if (lFile.exists()) {
			try {
				TarArchiveInputStream lTar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(lFile)));
				TarArchiveEntry lEntry;
				while ((lEntry = lTar.getNextTarEntry()) != null) {
					if (lEntry.getName().equals("Html/version")) {					
						BufferedReader reader = new BufferedReader(new InputStreamReader(lTar));
						ret = Integer.parseInt(reader.readLine());						
						Log.e("HomeActivity", "getExternalAppVersion =" + ret);
						reader.close();
						break;	
					}
				}
				lTar.close();
			} catch (Exception ex) {
				Log.e("HomeActivity", "get version from external Html.tar.gz failed.");
			}
		}
		return ret;
	}
	
	private int getInternalVersion() {
		int ret = 0;
		try {
			InputStream lInputStream = this.context.getResources().openRawResource(R.raw.libapp);
			TarArchiveInputStream lTar = new TarArchiveInputStream(new GzipCompressorInputStream(lInputStream));
			TarArchiveEntry lEntry;
			while ((lEntry = lTar.getNextTarEntry()) != null) {
				if (lEntry.getName().equals("Html/version")) {					
					BufferedReader reader = new BufferedReader(new InputStreamReader(lTar));
					ret = Integer.parseInt(reader.readLine());						
					Log.e("HomeActivity", "getInternalAppVersion =" + ret);
					reader.close();
					break;	
				}
			}
			lTar.close();
			lInputStream.close();
		} catch (Exception ex) {
			Log.e("HomeActivity", "get version from external Html.tar.gz failed.");
		}
		return ret;
	}
			
	/**
	 * Used only for the server query, so an update is offered only if it is newer than any version
	 * already on the device.
	 */
	private int getMaxVersion() {
		return Math.max(Math.max(getExistingVersion(),internalVersion), getArchiveVersion());
	}
	
	/**
	 * Returns 200 only when the whole body was saved and renamed to Html.tar.gz; every other
	 * outcome, including other HTTP statuses, returns 1. The body goes to Html.tar.gz.new first,
	 * so an interrupted download never replaces an existing archive. Progress is a percent of
	 * Content-Length, e.g. 16384 of 65536 bytes gives 25.
	 */
	public final int downloadArchive(String downloadURL,ProgressListener aListener) {
		
		String logOutput = "downloadURL: " + downloadURL;
		int responseCode = 1;
		
		HttpURLConnection conn = null;
		FileOutputStream os = null;
		File tmpFile = new File(htmlDir,"Html.tar.gz.new");
		try {			
			URL u = new URL(downloadURL);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000); //Java里面设置连接超时
			int statusCode = conn.getResponseCode();
						
			if (statusCode == 200) { //服务器返回ok 200 
								
				int totalSize = conn.getContentLength();		
				InputStream stream = conn.getInputStream();
				// openFileOutput writes into getFilesDir, which is htmlDir, so this is the file
				// tmpFile names.
				os = context.openFileOutput(tmpFile.getName(),Context.MODE_PRIVATE);
				int count = 0;
				byte[] buffer = new byte[8192*4];			 
				int lReadCount;
				// a server may send no length (-1): then the package runs to the end of the stream
				while ((lReadCount = stream.read(buffer)) != -1) {
					os.write(buffer,0,lReadCount);
					count += lReadCount;
					if (totalSize > 0)
						aListener.onProgress((count * 100/ totalSize));
				}		
				os.close();				
				
				// A body shorter than a known length is discarded.
				if ((totalSize < 0 || count == totalSize) && tmpFile.exists()) {
					CommonUtils.deleteIfExists(archiveFile);
					if (!tmpFile.renameTo(archiveFile)) {
						Log.e("HomeActivity","rename to Html.tar.gz failed.");
					} else {
						responseCode = statusCode;
					}
				} else {
					CommonUtils.deleteIfExists(tmpFile);
				}
			}
							
		} catch (Exception ex) { 
			Log.e("HomeActivity","download Exception Occured.");
			CommonUtils.deleteIfExists(tmpFile);
			responseCode = 1;
		} finally {
			if(conn != null) {
				conn.disconnect();
	        }			
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}

		return responseCode;
	}
	
	/**
	 * Returns null when offline, disabled, on any status but 302, or on error. Redirects are not
	 * followed, so the Location header can be read instead of fetched.
	 */
	public final String checkHtmlPackage() {
		String ret = null;
		HttpURLConnection conn = null;
		if (CommonUtils.isNetworkAvailable(this.context) && !this.disabled) {
			String packageName = context.getApplicationInfo().packageName;
			String url = String.format("http://updates.example/stb.php?s=/Index/checkHtmlPackage/&stbid=%s&product=%s&cproduct=&version=%d",
					 CommonUtils.getSerialNumber(),packageName,getMaxVersion());
			
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000); //Java里面设置连接超时
				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() == 302) {					
					ret = conn.getHeaderField("Location");
				}
			} catch (Exception ex) {
				Log.e("HomeActivity","checkHtmlPackage Exception Occured.");
			} finally {
				conn.disconnect();
			}
		}
		
		return ret;
	}
	
	/**
	 * Unpacks a source only when the highest of the three versions differs from the unpacked one;
	 * on a tie the bundled package wins, being tested first. Example: unpacked 3, bundled 2,
	 * downloaded 5 gives candidate 5, so the archive is unpacked.
	 */
	public final String prepareHomeUrl() {
		String ret;
		if (this.disabled) {
			InputStream lInputStream = this.context.getResources().openRawResource(R.raw.libdef);
			ret = extractArchive(lInputStream) ? "file://" + htmlDir + "/Html/index.html" : "file:///android_asset/error/failed.html";
		} else {
			int existingVersion = getExistingVersion();
			int internalVersion = this.internalVersion;
			int archiveVersion = getArchiveVersion();
			int candidateVersion = Math.max(Math.max(existingVersion,internalVersion), archiveVersion);
			
			if (candidateVersion != existingVersion) {
				if (candidateVersion == internalVersion) {
					InputStream lInputStream = this.context.getResources().openRawResource(R.raw.libapp);
					extractArchive(lInputStream);
				} else if (candidateVersion == archiveVersion) {
					File lFile = archiveFile; 
					if (lFile.exists()) {
						FileInputStream lFis = null; 
						try {
							lFis = new FileInputStream(lFile);
						} catch (Exception ex) {
							Log.e("HomeActivity", "file not found.");							
						}
						// lFis stays null if opening failed, and extractArchive then returns false
						// without touching the existing tree.
						extractArchive(lFis);
					}				
				}
			}
			
			// Removed after every call, used or not.
			CommonUtils.deleteIfExists(archiveFile);

			// only pages unpacked whole carry the .prepared flag that gives an existing version
			if (getExistingVersion() > 0) {
				ret = "file://" + htmlDir + "/Html/index.html";
			} else {
				Log.e("HomeActivity", "prepareHomeURL failed: app home page is not avaliable.");
				ret = "file:///android_asset/error/failed.html";
			}
		}
		return ret;
	}
}
