package com.rennevik.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the page-update server (updates.example) and the banner server (res.example): a
 * small HTTP server on loopback serving one folder. The update check redirects to the folder's
 * page package (*.tar.gz) whose Html/version is above the asked one; any other path is a file of
 * the folder, sent with Last-Modified, and 304 to a matching If-Modified-Since.
 */
public final class PackageServer extends NanoHTTPD {
	private static final Response.IStatus FOUND = new Response.IStatus() {
		public int getRequestStatus() {
			return 302;
		}

		public String getDescription() {
			return "302 Found";
		}
	};
	private final File folder;

	public PackageServer(int port, File folder) {
		super("127.0.0.1", port);
		this.folder = folder;
	}

	private static int packageVersion(File file) {
		try {
			TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(file)));
			try {
				TarArchiveEntry entry;
				while ((entry = tar.getNextTarEntry()) != null) {
					if (entry.getName().equals("Html/version")) {
						return Integer.parseInt(new BufferedReader(new InputStreamReader(tar)).readLine().trim());
					}
				}
			} finally {
				tar.close();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	private Response checkHtmlPackage(String version) {
		int asked = version == null ? 0 : Integer.parseInt(version);
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().endsWith(".tar.gz") && packageVersion(f) > asked) {
				Response r = new Response(FOUND, MIME_PLAINTEXT, "");
				r.addHeader("Location", "http://updates.example/" + f.getName());
				return r;
			}
		}
		return new Response(Response.Status.OK, MIME_PLAINTEXT, "no update");
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (session.getUri().equals("/stb.php")) {
			return checkHtmlPackage(session.getParms().get("version"));
		}
		File file = new File(folder, session.getUri());
		if (session.getUri().contains("..") || !file.isFile()) {
			return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String modified = format.format(new Date(file.lastModified()));
		if (modified.equals(session.getHeaders().get("if-modified-since"))) {
			return new Response(Response.Status.NOT_MODIFIED, MIME_PLAINTEXT, "");
		}
		try {
			Response r = new Response(Response.Status.OK, "application/octet-stream", new FileInputStream(file));
			r.addHeader("Content-Length", String.valueOf(file.length()));
			r.addHeader("Last-Modified", modified);
			return r;
		} catch (IOException e) {
			return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}
}
