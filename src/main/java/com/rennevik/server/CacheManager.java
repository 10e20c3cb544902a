/*
 * Serves remote files through a disk cache in the app's "cache" files directory, either as stored
 * or as resized JPEG thumbnails. serve names the cached file by the MD5 of the resource path and
 * downloads it once if it is absent. It then answers with the original bytes or with a thumbnail,
 * which is built on first request and reused afterward. Originals and thumbnails sit side by side
 * in the same directory.
 */
package com.rennevik.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class CacheManager {
	private final Context context;

	public CacheManager(Context context) {
		this.context = context;
	}

	
	/**
	 * Decodes the whole original and scales it to exactly tw by th, so the aspect ratio is not
	 * kept. It encodes the result as JPEG at quality 75, tries to save a copy to thumb, and
	 * returns the in-memory bytes, so the response still works if saving fails. The method is
	 * synchronized on the manager, so only one thumbnail is built at a time.
	 */
	private synchronized InputStream createThumbnail(final File orig, final File thumb, final int tw, final int th) throws FileNotFoundException {
		final InputStream in = new BufferedInputStream(new FileInputStream(orig));
		final Bitmap img = BitmapFactory.decodeStream(in);
		HttpServer.safeClose(in);
		// decodeStream yields null for data it cannot decode; the FileNotFoundException makes
		// serve fall through to its 404 reply.
		if (img == null) throw new FileNotFoundException(orig + " is not an image");
		final Bitmap scaled = Bitmap.createScaledBitmap(img, tw, th, true);
		
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 75, out);
		
		if (thumb.exists()) thumb.delete();
		
		try {
			final FileOutputStream os = new FileOutputStream(thumb);
			out.writeTo(os);
			os.close();
		} catch (Exception e) {
			Log.e("CacheManager", "save thumb stream failed.");
		}
		
		
		return new ByteArrayInputStream(out.toByteArray());
	}
	
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the default charset,
	 * used as the cache file name; it returns null only if MD5 is unavailable.
	 */
	private static String md5(String url) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(url.getBytes());
			byte byteData[] = md.digest();

			// convert the bytes to hex format
			StringBuilder hexString = new StringBuilder(byteData.length << 1);
			Formatter formatter = new Formatter(hexString); 
			for (byte b : byteData) {
				formatter.format("%02x", b); 
			}
			
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	private static void download(String url, File local) {
		assert url != null;
		assert local != null;
		
		url = url.replace("/api/cache/", "http://");
		
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			
			conn.setReadTimeout(5000);
			
			// Only a 200 reply is written to disk; any other status leaves no file, so serve
			// answers 404.
			int code = conn.getResponseCode();
			if (code == 200) {
				int len = conn.getContentLength();
				InputStream in = conn.getInputStream();
				
				byte[] buf = new byte[32 * 1024];
				int pos = 0;
				
				FileOutputStream os = new FileOutputStream(local);
				
				// len is -1 when the server gives no length: then read to the end
				try {
					int read;
					while ((read = in.read(buf)) != -1) {
						os.write(buf, 0, read);
						pos += read;
					}
				} finally {
					os.close();
				}
				// a cut-off download is not kept as the cached resource
				if (len >= 0 && pos != len) local.delete();
			}
		} catch (Exception e) {
			Log.e("CacheManager", "download Exception Occured.");
			// Any failure removes whatever part of the file was written, so a later request
			// retries the download.
			local.delete();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Returns null only when hashing fails; otherwise it answers OK with the file, 400 for a
	 * non-numeric width or height, or 404 when the resource could not be cached or opened.
	 */
	public final Response serve(String resource, HttpSession session) {
		final Map<String, String> parms = session.getParms();
		final String thehash = md5(resource);
		if (thehash == null) return null;
		
		final File dir = new File(context.getFilesDir(), "cache");
		if (!dir.exists()) dir.mkdirs();
		final File orig = new File(dir, thehash);
		
		if (!orig.isFile()) {
			// download from web
			download(resource, orig);
		}
		
		
		
		if (orig.isFile()) {
			final String w = parms.get("width");
			final String h = parms.get("height");
			final int width;
			final int height;
			try {
				// A missing dimension counts as 0, which selects the original instead of a
				// thumbnail.
				width = w != null ? Integer.parseInt(w, 10) : 0;
				height = h != null ? Integer.parseInt(h, 10) : 0;
			} catch (NumberFormatException e) {
				return new Response(Status.BAD_REQUEST, "text/plain", "width and height must be numbers");
			}
			
			InputStream in;
			
			try {
				String mimt = "application/octet-stream";
				// The content type comes from the text after the last dot, ignoring case: "a.PNG"
				// gives image/png, and other extensions are served as application/octet-stream.
				final String filenamepart = resource.substring(resource.lastIndexOf(".") + 1);
				if (filenamepart.equalsIgnoreCase("jpg")) {
					mimt = "image/jpeg";
				} else if (filenamepart.equalsIgnoreCase("png")) {
					mimt = "image/png";
				}
				
				// Both dimensions must be non-zero for a thumbnail; with only width=120, the full
				// original is served.
				if (width != 0 && height != 0) {

					// thumb
					final File thumb = new File(dir, thehash + "_" + width + "_" + height);
					if (thumb.exists()) {
						final BufferedInputStream ttmp = new BufferedInputStream(new FileInputStream(thumb));
						in = ttmp;
					} else {
						// Freshly built thumbnail bytes are JPEG-encoded, so the type from the
						// extension is overridden here.
						mimt = "image/jpeg";
						final InputStream itmp = createThumbnail(orig, thumb, width, height);
						in = itmp;
					}
				} else {
					final BufferedInputStream btmp = new BufferedInputStream(new FileInputStream(orig));
					in = btmp;
				}
				
				final Response resp = new Response(Status.OK, mimt, in);
				// Lets clients cache the reply for one day (86400 seconds).
				resp.addHeader("Cache-Control", "max-age=86400");
				return resp;
				
			} catch (FileNotFoundException e) {
				Log.e("CacheManager", "get file from cache directory failed.");
			}
		}
		
		return new Response(Status.NOT_FOUND, "text/plain", "cache resource not found");
	}
}
