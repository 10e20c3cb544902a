/*
 * Runs a local HTTP server. serve refuses clients whose address is not loopback, wildcard or
 * site-local. It then sends "/api/..." prefixes to per-area handler objects, with the first
 * matching prefix winning, and serves everything else as static files. For a static request,
 * serveResource resolves the uri against the root directories, redirects directories without a
 * trailing slash, and serves an index file or a generated listing. Otherwise serveFile sends the
 * file, with its MIME type taken from the extension, and supports byte ranges and ETag. The
 * constructor registers a media-mount receiver on the context, and stop unregisters it once.
 */
package com.rennevik.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * HTTP server that dispatches /api/ requests to the API handlers and serves
 * static files from its root directories.
 */
public final class WebServer extends HttpServer {

    /**
     * Common MIME type for dynamic content: plain text
     */
    private final static String MIME_PLAINTEXT = "text/plain";

    /**
     * Map from file name extension to MIME type
     */
    private final static Map<String, String> mimeTypes = new MimeTypeMap();

    /**
     * Index file names tried when a directory is requested
     */
    private static List<String> indexFiles = new IndexPageNames();

    /**
     * Handlers created once in the constructor and reused for every request.
     */
    private final StorageHandler storageApi;
    private final ServiceHandler serviceApi;
    private final CacheManager cacheApi;
    private final SystemInfoHandler systemApi;
    private final NetworkHandler networkApi;
    private final WallpaperApi wallpaperApi;
    /**
     * Package-private, unlike its siblings, so other classes in this package can reach it.
     */
    final ChannelManager channelApi;
    private final AppManager appsApi;
    private final UrlParseHandler parseApi;
    private final HistoryManager localDataApi;

    /**
     * Built with this server. stop sets it to null so a second stop does not unregister it again.
     */
    private BroadcastReceiver mediaReceiver = new MediaMountReceiver(this);

    /**
     * Root directories static files are served from
     */
    private final List<File> rootDirs = new ArrayList<File>();

    private final Context context;

    /**
     * rootDirs starts with wwwroot as its only entry.
     */
    public WebServer(Context context, int port, File wwwroot) {
        super(port);

        rootDirs.add(wwwroot);
        this.context = context;
        this.storageApi = new StorageHandler(context);
        this.serviceApi = new ServiceHandler(context);
        this.cacheApi = new CacheManager(context);
        this.systemApi = new SystemInfoHandler(context);
        this.networkApi = new NetworkHandler(this.context);
        this.wallpaperApi = new WallpaperApi(this.context);
        this.channelApi = new ChannelManager(this.context);
        this.appsApi = new AppManager(this.context);
        this.parseApi = new UrlParseHandler();
        this.localDataApi = new HistoryManager(this.context);

        // register MediaMountReceiver
        IntentFilter mediaFilter = new IntentFilter();
        // Media-mounted intents carry data, and a filter matches intents with data only when it
        // names their scheme, hence "file".
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addDataScheme("file");
        this.context.registerReceiver(mediaReceiver, mediaFilter);
    }

    @Override
    public void stop() {
        // The server is stopped first, then the receiver is unregistered.
        super.stop();
        if (mediaReceiver != null) {
            this.context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Both helpers add Accept-Ranges: bytes so clients know range requests are accepted; they
     * differ only in body type.
     */
    private static Response streamResponse(Status status, String mimeType, InputStream message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private static Response textResponse(Status status, String mimeType, String message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Serves a single file, honouring the Range and If-None-Match headers.
     */
    private static Response serveFile(Map<String, String> header, File file, String mime) {
        // The ETag is the hex hashCode of the absolute path, modification time and length, so it
        // changes when the file is rewritten or resized.
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 means no explicit end, i.e. up to the last byte.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // Needs at least one digit before '-'. The start is parsed first, so
                        // "bytes=100-" keeps startFrom 100 when the empty end throws. "bytes=-500"
                        // is ignored and startFrom stays 0.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();
            // Any Range header takes this path, even one that did not parse; e.g. "bytes=-500"
            // gets 206 for the whole file.
            if (range != null && startFrom >= 0) {
                // A start at or past the end gets 416 with "bytes 0-0/<length>".
                if (startFrom >= fileLen) {
                    res = textResponse(Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // For a 1000-byte file and "bytes=200-": endAt 999, newLen 800, Content-Range
                    // "bytes 200-999/1000".
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // An end before the start gives a zero-length body instead of a negative one.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // Wrapped with the range length, then startFrom bytes are skipped so reading
                    // begins at the requested offset.
                    FileInputStream fis = new SizedFileInputStream(file, dataLen);
                    fis.skip(startFrom);

                    res = streamResponse(Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // Only a full-file request checks If-None-Match; a match gets 304 with an empty
                // body.
                if (etag.equals(header.get("if-none-match"))) {
                    res = textResponse(Status.NOT_MODIFIED, mime, "");
                } else {
                    res = streamResponse(Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException while opening or skipping is reported as 403.
            res = textResponse(Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }

        return res;
    }

    private Response serveResource(Map<String, String> header, String uri) {
        // Trims the uri, converts platform separators to '/' and drops any query string.
        uri = uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Prohibit getting out of current directory
        if (uri.startsWith("src/main") ||
                uri.endsWith("src/main") ||
                uri.contains("../")) {
            // Rejects any uri containing "../", and any that begins or ends with "src/main".
            return textResponse(Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
        }

        boolean canServeUri = false;
        File homeDir = null;
        List<File> roots = this.rootDirs;
        // Roots are tried in order. The first root where the path exists wins, and homeDir is left
        // pointing at it.
        for (int i = 0; !canServeUri && i < roots.size(); i++) {
            homeDir = roots.get(i);
            canServeUri = new File(homeDir, uri).exists();
        }
        if (!canServeUri) {
            return textResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }

        // Browsers get confused without '/' after the directory, send a redirect.
        File f = new File(homeDir, uri);
        // e.g. "/docs" is redirected with Location "/docs/".
        if (f.isDirectory() && !uri.endsWith("/")) {
            uri += "/";
            Response r = textResponse(Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" + uri + "\">" + uri + "</a></body></html>");
            r.addHeader("Location", uri);
            return r;
        }

        if (f.isDirectory()) {
            // Serve the directory's index file if there is one
            String indexFile = findIndexFile(f);
            // Recurses with the index name appended, e.g. "/docs/index.html", so the same checks
            // run again.
            if (indexFile != null) {
                return serveResource(header, uri + indexFile);
            }

            // Request was a directory and no welcome file
            // was found. Show a directory listing instead.
            if (f.canRead()) {
                // Listing only when there is no index file and the directory is readable;
                // otherwise 403.
                return textResponse(Status.OK, "text/html", directoryListing(uri, f));

            } else {
                return textResponse(Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: No directory listing.");
            }
        }

        String contentType = null;
        // The text after the last dot is lowercased and looked up, so "/a/B.JPG" uses "jpg". A dot
        // in a directory name, as in "/v1.2/file", gives "2/file", which falls back to
        // octet-stream.
        int lastDot = uri.lastIndexOf('.');
        if (lastDot >= 0) {
            String mimeTypeString = uri.substring(lastDot + 1).toLowerCase(Locale.US);
            contentType = mimeTypes.get(mimeTypeString);
        }
        if (null == contentType) {
            contentType = "application/octet-stream";
        }
        Response r = serveFile(header, f, contentType);

        if (r == null) {
            r = textResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        return r;
    }

    /**
     * Returns the first index file name that exists in the given directory.
     *
     * @param homeDir The directory to look in
     * @return the index file name, or null if there is none
     */
    private static String findIndexFile(File homeDir) {
        // Names are tried in indexFiles order, and the first that exists is returned.
        String indexFile = null;
        for (String aFilename : indexFiles) {
            File f = new File(homeDir, aFilename);
            if (f.exists()) {
                indexFile = aFilename;
                break;
            }
        }

        return indexFile;
    }

    /**
     * Retrieves the content of a sub-directory.
     *
     * @param uri The path to the directory
     * @return a String with the content of the directory
     */
    private static String directoryListing(String uri, File f) {
        String heading = "Directory " + uri;
        StringBuilder msg =
                new StringBuilder("<html><head><title>" + heading + "</title><style><!--\n" +
                        "span.dirname { font-weight: bold; }\n" +
                        "span.filesize { font-size: 75%; }\n" +
                        "// -->\n" +
                        "</style>" +
                        "</head><body><h1>" + heading + "</h1>");

        // The parent link drops the last segment: "/a/b/" gives "/a/". "/" has length 1, so it
        // gets no ".." entry.
        String up = null;
        if (uri.length() > 1) {
            String u = uri.substring(0, uri.length() - 1);
            int slash = u.lastIndexOf('/');
            if (slash >= 0 && slash < u.length()) {
                up = uri.substring(0, slash + 1);
            }
        }

        // Files and subdirectories are sorted separately, with directories listed first.
        List<String> files = Arrays.asList(f.list(new FileOnlyFilter()));
        Collections.sort(files);
        List<String> dirs = Arrays.asList(f.list(new DirectoryOnlyFilter()));
        Collections.sort(dirs);
        if (up != null || dirs.size() + files.size() > 0) {
            msg.append("<ul>");
            if (up != null || dirs.size() > 0) {
                msg.append("<section class=\"directories\">");
                if (up != null) {
                    msg.append("<li><a rel=\"directory\" href=\"").append(up).append("\"><span class=\"dirname\">..</span></a></b></li>");
                }
                for (String dir : dirs) {
                    String dirp = dir + "/";
                    msg.append("<li><a rel=\"directory\" href=\"").append(WebServer.encodePath(uri + dirp)).append("\"><span class=\"dirname\">").append(dirp).append("</span></a></b></li>");
                }
                msg.append("</section>");
            }
            if (files.size() > 0) {
                msg.append("<section class=\"files\">");
                for (String file : files) {
                    msg.append("<li><a href=\"").append(WebServer.encodePath(uri + file)).append("\"><span class=\"filename\">").append(file).append("</span></a>");
                    File curFile = new File(f, file);
                    long len = curFile.length();
                    msg.append("&nbsp;<span class=\"filesize\">(");
                    // Sizes use integer arithmetic: 1536 bytes gives 1536/1024 = 1 and 512/10 %
                    // 100 = 51, shown as "1.51 KB".
                    if (len < 1024) {
                        msg.append(len).append(" bytes");
                    } else if (len < 1024 * 1024) {
                        msg.append(len / 1024).append(".").append(len % 1024 / 10 % 100).append(" KB");
                    } else {
                        msg.append(len / (1024 * 1024)).append(".").append(len % (1024 * 1024) / 10 % 100).append(" MB");
                    }

                    msg.append(")</span></li>");
                }
                msg.append("</section>");
            }
            msg.append("</ul>");
        }
        msg.append("</body></html>");
        return msg.toString();
    }


    /**
     * URL-encodes everything between /"-characters. Encodes spaces as '%20' instead of '+'.
     */
    private static String encodePath(String uri) {
        String newUri = "";
        // Delimiters are returned as tokens. "/" is kept, a space becomes "%20", and everything
        // else is URL-encoded; e.g. "/my dir/a+b.txt" becomes "/my%20dir/a%2Bb.txt".
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                newUri += "%20";
            } else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                }
            }
        }
        return newUri;
    }

    @Override
    public final Response serve(HttpSession session) {

        Map<String, String> headers = session.getHeaders();
        // The client address comes from the "remote-addr" header entry.
        String client_ip = headers.get("remote-addr");
        try {
            InetAddress add = InetAddress.getByName(client_ip);

            if (!add.isLoopbackAddress() && !add.isAnyLocalAddress() && !add.isSiteLocalAddress()) {
                Log.e("Webserver", client_ip + " is not Local Address,access denied");
                return new Response(Status.FORBIDDEN, "text/plain", "access denied!");
            }
        } catch (UnknownHostException e) {
            // unresolvable address: the request is let through
        }
        String uri = session.getUri();

        // startsWith matching means the first listed prefix wins and longer paths such as
        // "/api/apps/list" go to the same handler.
        if (uri.startsWith("/api/apps")) {
            return this.appsApi.handle(session);

        } else if (uri.startsWith("/api/wallpaper")) {
            return this.wallpaperApi.serve(session);

        } else if (uri.startsWith("/api/channel")) {
            return this.channelApi.handleRequest(session);

        } else if (uri.startsWith("/api/network")) {
            return this.networkApi.handle(uri, session);

        } else if (uri.startsWith("/api/system")) {
            // The system handler takes no request data.
            return this.systemApi.getSystemInfo();

        } else if (uri.startsWith("/api/cache")) {
            return this.cacheApi.serve(uri, session);

        } else if (uri.startsWith("/api/service")) {
            return this.serviceApi.handle(session);

        } else if (uri.startsWith("/api/storage")) {
            return this.storageApi.handle(session);

        } else if (uri.startsWith("/api/parse")) {
            return this.parseApi.parseUrl(session);

        } else if (uri.startsWith("/api/localdata")) {
            // The "method" parameter selects the operation. A missing one returns a null response,
            // and an unknown one gets 404.
            HistoryManager localData = this.localDataApi;
            Map<String, String> params = session.getParms();
            String method = params.get("method");
            if (method == null) {
                return null;
            } else if (method.equals("get")) {
                return localData.query(params);
            } else if (method.equals("getall")) {
                return localData.getAll(params);
            } else if (method.equals("insert")) {
                return localData.insert(params);
            } else if (method.equals("setlimit")) {
                return localData.insertLimit(params);
            } else if (method.equals("remove")) {
                return localData.remove(params);
            }
            return new Response(Status.NOT_FOUND, "text/plain", "unknown method: " + method);

        }

        headers = session.getHeaders();
        session.getParms();
        String response = null;

        // Every root must be a directory; the first that is not gets a 500 before anything is
        // served.
        for (File homeDir : this.rootDirs) {
            // Make sure we won't die of an exception later
            if (!homeDir.isDirectory()) {
                response = "INTERNAL ERRROR: given path is not a directory (" + homeDir + ").";
                return textResponse(Status.INTERNAL_ERROR, MIME_PLAINTEXT, response);
            }
        }

        // An unmodifiable view is passed so the file-serving code cannot alter the session's
        // headers.
        return serveResource(Collections.unmodifiableMap(headers), uri);
    }

}
