/*
 * Maps file extensions, lowercase and without the dot, to MIME types. Lookups are case sensitive,
 * so get returns null for forms such as "HTML".
 */
package com.rennevik.server;

import java.util.HashMap;

final class MimeTypeMap extends HashMap<String, String> {
    MimeTypeMap() {
        super();
        put("css", "text/css");
        put("htm", "text/html");
        put("html", "text/html");
        put("xml", "text/xml");
        put("txt", "text/plain");
        put("js", "application/javascript");
        put("json", "application/json");
        put("gif", "image/gif");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("png", "image/png");
        put("mp3", "audio/mpeg");
        put("mp4", "video/mp4");
        put("m3u8", "application/vnd.apple.mpegurl");
        put("apk", "application/vnd.android.package-archive");
        // A zip is served as generic binary data rather than with a zip-specific type.
        put("zip", "application/octet-stream");
    }
}
