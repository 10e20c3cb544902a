package com.rennevik.server;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

/**
 * 壁纸服务
 *
 * uri: /api/wallpaper/
 */
public final class WallpaperApi {

    /**
     * Used to reach the files directory, assets, package manager and wallpaper manager.
     */
    private final Context context;

    public WallpaperApi(Context ctx) {
        context = ctx;
    }

    private Response listWallpapers() {
        // Built-in wallpapers are fixed asset URIs, always listed first and without checking that
        // each asset exists.
        String[] built_in_files = {
                "file:///android_asset/wallpaper/bg0.jpg", "file:///android_asset/wallpaper/bg1.jpg",
                "file:///android_asset/wallpaper/bg2.jpg", "file:///android_asset/wallpaper/bg3.jpg",
                "file:///android_asset/wallpaper/bg4.jpg", "file:///android_asset/wallpaper/bg5.jpg",
                "file:///android_asset/wallpaper/bg6.jpg", "file:///android_asset/wallpaper/bg7.jpg",
                "file:///android_asset/wallpaper/bg8.jpg", "file:///android_asset/wallpaper/bg9.jpg",
                "file:///android_asset/wallpaper/bg10.jpg", "file:///android_asset/wallpaper/bg11.jpg"
        };

        JSONArray arr = new JSONArray();
        // Each entry is a one-key object {"path": uri}; a JSONException drops only that entry.
        for (int i = 0; i < built_in_files.length; i ++) {
            try {
                JSONObject file = new JSONObject();
                file.put("path", built_in_files[i]);
                arr.put(file);
            } catch (JSONException e) {
                Log.e("WPManager", "JSONException");
            }
        }

        // If the directory is missing or its listing is null, only the built-in entries are
        // returned.
        File wallpaper_dir = new File(context.getFilesDir(), "wallpaper");
        if (wallpaper_dir.isDirectory()) {
            File[] user_files = wallpaper_dir.listFiles();
            if (user_files != null) {
                for (File f : user_files) {
                    String path = f.getAbsolutePath();
                    // Subdirectories are skipped, and so is any name not ending in lowercase
                    // ".png" or ".jpg"; endsWith is case sensitive, so "a.JPG" is left out.
                    if (!f.isFile() || !(path.endsWith(".png") || path.endsWith(".jpg"))) {
                        continue;
                    }

                    try {
                        JSONObject file = new JSONObject();
                        file.put("path", "file://" + path);
                        arr.put(file);
                    } catch (JSONException e) {
                        Log.e("WPManager", "JSONException");
                    }
                }
            }
        }

        // User files appear in directory-listing order, not sorted.
        return new Response(Status.OK, "application/json", arr.toString());
    }

    /**
     * The default 404 is returned when uri is missing, no readable source is found, or the data
     * does not decode as a bitmap. The method is synchronized, so one request's cache check,
     * deletion and write cannot overlap another's.
     */
    private synchronized Response genThumbnail(Map<String, String> params) {
        // 缺省返回值
        Response ret = new Response(Status.NOT_FOUND, "text/plain", "404 not found");

        String uri = params.get("uri");
        if (null == uri) {
            return ret;
        }

        // 版本号
        PackageManager pm = context.getPackageManager();
        // Stays 0 if the package lookup fails, so cache names then end in "-0".
        int version_code = 0;
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version_code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nfe) {
            Log.e("WPManager", "getPackageInfo failed.");
        }

        // 先检查缓存
        String md5 = md5(uri);
        // The cache name is the hex MD5 of the uri, a "-" and the version code. After an app
        // update the name changes, so old thumbnails miss and are removed below.
        File thumb_dir = new File(context.getFilesDir(), "thumb");
        if (!thumb_dir.exists()) {
            thumb_dir.mkdirs();
        }
        File thumb_file = new File(thumb_dir, md5 + "-" + version_code);
        if (md5 != null) {
            // A cache hit streams the file back without the Cache-Control header that freshly
            // generated thumbnails get.
            if (thumb_file.isFile()) {
                try {
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(thumb_file));
                    ret = new Response(Status.OK, "image/jpeg", inputStream);
                    return ret;
                } catch (FileNotFoundException fnfe) {
                    Log.e("WPManager", "genThumbnail from thumb failed.");
                }
            } else {
                // 删除其它版本号的缓存
                File[] old_files = thumb_dir.listFiles();
                // On a miss, every file in thumb whose name contains this MD5 is deleted, which
                // clears copies cached under other version codes for the same uri.
                for (File f : old_files) {
                    String old_filename = f.getName();
                    if (old_filename.contains(md5)) {
                        f.delete();
                    }
                }
            }
        }

        InputStream inputStream = null;
        if (uri.startsWith("file:///android_asset/")) {
            AssetManager am = context.getAssets();
            Uri file_uri = Uri.parse(uri.replaceFirst("file:///android_asset/", ""));
            try {
                inputStream = am.open(file_uri.getPath(), AssetManager.ACCESS_STREAMING);
            } catch (IOException ie) {
                Log.e("WPManager", "get file from assets failed.");
            }
        } else {
            String path = uri.replaceFirst("file://", "");
            File file = new File(path);
            // 只为壁纸目录里的文件生成缩略图
            if (file.exists() && isInWallpaperDir(file)) {
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException fnfe) {
                    Log.e("WPManager", "get file from " + path + " failed.");
                }
            }
        }

        if (null != inputStream) {
            // The whole image is decoded, then the source is closed before scaling.
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            HttpServer.safeClose(inputStream);
            if (null == bmp) {
                return ret;  // 不是图片
            }
            ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
            // Scaled to exactly 320x180 whatever the source aspect ratio, with filtering, then
            // written as JPEG at quality 75 into memory.
            Bitmap bmp_thumb = Bitmap.createScaledBitmap(bmp, 320, 180, true);
            bmp_thumb.compress(Bitmap.CompressFormat.JPEG, 75, out_stream);
            if (md5 != null) {
                // Any existing file is removed before writing. A failed write is only logged, and
                // the thumbnail is still returned.
                if (thumb_file.exists()) {
                    thumb_file.delete();
                }
                try {
                    FileOutputStream thumb_out = new FileOutputStream(thumb_file);
                    out_stream.writeTo(thumb_out);
                    thumb_out.close();
                } catch (Exception e) {
                    Log.e("WPManager", "save thumb stream failed.");
                }
            }
            // The body comes from the in-memory bytes, so it does not depend on the cache write
            // succeeding.
            inputStream = new ByteArrayInputStream(out_stream.toByteArray());
            ret = new Response(Status.OK, "image/jpeg", inputStream);
            // 86400 seconds lets clients reuse the thumbnail for one day.
            ret.addHeader("Cache-Control", "max-age=86400");
        }

        return ret;
    }

    private boolean setWallpaper(String uri) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        InputStream inputStream = null;
        boolean res = false;
        if (uri.startsWith("file:///android_asset/")) {
            AssetManager am = context.getAssets();
            Uri file_uri = Uri.parse(uri.replaceFirst("file:///android_asset/", ""));
            try {
                inputStream = am.open(file_uri.getPath(), AssetManager.ACCESS_STREAMING);
            } catch (IOException ie) {
                Log.e("WPManager", "setWallpaper from assets file failed.");
            }
        } else {
            String path = null;
            if (uri.startsWith("file://")) {
                path = uri.replaceFirst("file://", "");
            } else if (uri.startsWith("/")) {
                path = uri;
            } else {
                path = context.getFilesDir() + "/Html/" + uri;
            }

            File file = new File(path);
            if (file.exists()) {
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException fnfe) {
                    Log.e("WPManager", "get file from " + path + " failed.");
                }
            } else {
                Log.e("WPManager", "Specified background image is not existed: " + uri);
            }
        }

        if (null != inputStream) {

            try {
                wm.setStream(inputStream);
                res = true;
            } catch (IOException e) {
                Log.e("WPManager", "set wallpaper failed: " + uri);
            }
            // Closed whether or not setStream succeeded.
            HttpServer.safeClose(inputStream);
        }

        return res;
    }

    /**
     * Both sides are canonicalised, so ".." segments and symbolic links are resolved before
     * comparing. Only a file whose parent is exactly the wallpaper directory passes; nested
     * subdirectories do not. An IOException counts as outside.
     */
    private boolean isInWallpaperDir(File file) {
        try {
            File wp_dir = new File(context.getFilesDir(), "wallpaper").getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return wp_dir.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if MD5 is
     * unavailable.
     */
    private static String md5(String in) {

        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(in.getBytes());
            byte[] bytes = digester.digest();

            // Two hex characters per byte: 16 MD5 bytes give a 32-character string.
            StringBuilder sb = new StringBuilder( bytes.length << 1 );
            Formatter formatter = new Formatter( sb );
            for( byte b : bytes ) {
                formatter.format( "%02x", b );
            }
            digest = sb.toString();

        } catch( NoSuchAlgorithmException nsae ) {
            nsae.printStackTrace();
        }

        return digest;
    }

    /**
     * Only POST bodies are parsed. parseBody fills files with temporary upload paths keyed by
     * field name, which the "add" command needs.
     */
    public final Response serve(HttpSession session) {

        Method method = session.getMethod();
        // Stays empty for non-POST requests, so an "add" sent by GET reports status 1.
        Map<String, String> files = new HashMap<String, String>();
        if (method.equals(Method.POST)) {
            try {
                session.parseBody(files);
            } catch (IOException e) {
                e.printStackTrace();
                return new Response(Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            } catch (ResponseException e) {
                e.printStackTrace();
                return new Response(e.getStatus(), "text/plain", e.getMessage());
            }
        }

        Map<String, String> parms = session.getParms();

        String cmd_type;
        // A missing method parameter means listing.
        if ((cmd_type = parms.get("method")) == null) {
            cmd_type = "get";
        }

        if (cmd_type.equals("get")) {
            return listWallpapers();
        } else if (cmd_type.equals("set")) {
            // Status -1 means uri missing or empty, 0 means set, 1 means setWallpaper failed.
            int code = -1;
            String uri = parms.get("uri");
            if (null != uri && !uri.equals("")) {
                if (setWallpaper(uri)) {
                    code = 0;
                } else {
                    code = 1;
                }
            }

            return new Response(Status.OK, "application/json", "{\"status\":" + code + "}");

        } else if (cmd_type.equals("add")) {
            // "ajax" gets JSON. Anything else gets an HTML script that calls the callback with the
            // status and then alerts the message. Status codes: 0 success, 1 no file, 2 wrong
            // extension, 3 move failed, 4 set failed.
            String content_type = "application/json";
            String message_template = "{\"status\":%d,\"message\":\"%s\"}";
            String callback = parms.get("callback");
            String response_type = parms.get("response");
            if ("ajax".equals(response_type)) {
                content_type = "application/json";
                message_template = "{\"status\":%d,\"message\":\"%s\"}";
            } else {
                // 只允许函数名写入脚本
                if (null == callback || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                    // The callback must look like a dotted identifier: "parent.onUpload" passes,
                    // "alert(1)" fails and is replaced by console.log.
                    callback = "console.log";
                }
                content_type = "text/html";
                message_template = "<script>" + callback + "(%d);alert(\"%s\");</script>";
            }

            // content starts as the success message and is replaced by whichever failure occurs.
            String msg_success = String.format(message_template, 0, "上传成功!");
            String content = msg_success;

            String tmp_file = files.get("wallpaper");
            String filename = parms.get("wallpaper");
            if (tmp_file != null && filename != null) {
                // The extension check uses the client-supplied file name and accepts lowercase
                // only.
                if (!(filename.endsWith(".png") || filename.endsWith(".jpg"))) {
                    content = String.format(message_template, 2, "文件不正确!");
                } else {
                    File src_file = new File(tmp_file);
                    File wp_dir = new File(context.getFilesDir(), "wallpaper");
                    wp_dir.mkdirs();

                    // The stored name is the text after the temp path's last '-' plus the client
                    // extension; e.g. temp ".../upload-123" with "beach.jpg" gives "123.jpg".
                    String suffix = filename.substring(filename.lastIndexOf("."));
                    String target_file_name = tmp_file.substring(tmp_file.lastIndexOf("-") + 1) + suffix;
                    File target_file = new File(wp_dir, target_file_name);
                    boolean res = false;
                    if (src_file.exists()) {
                        // renameTo moves the temp file. It returns false, for example when moving
                        // across filesystems, which leads to status 3.
                        res = src_file.renameTo(target_file);
                    }

                    String target_path = null;
                    if (res) {
                        target_path = target_file.getAbsolutePath();
                    }

                    if (null == target_path) {
                        content = String.format(message_template, 3, "上传失败!");
                    } else if (!setWallpaper(target_path)) {
                        content = String.format(message_template, 4, "设置失败!");
                    }
                }
            } else {
                content = String.format(message_template, 1, "未选择文件!");
            }

            return new Response(Status.OK, content_type, content);

        } else if (cmd_type.equals("delete")) {
            // Status codes: -1 no uri, 1 asset or outside the wallpaper directory, 2 missing, 3
            // delete failed, 0 deleted.
            int code = -1;
            String uri = parms.get("uri");
            if (null != uri) {
                if (uri.startsWith("file:///android_asset/")) {
                    code = 1;  // asset 里面的文件无法删除
                } else {
                    File file = new File(uri.replaceFirst("file://", ""));
                    if (!isInWallpaperDir(file)) {
                        code = 1;  // 壁纸目录以外的文件无法删除
                    } else if (file.exists()) {
                        boolean res = file.delete();
                        if (res) {
                            code = 0;
                        } else {
                            code = 3;  // 删除有错误
                        }
                    } else {
                        code = 2;         // 文件不存在
                    }
                }
            }
            return new Response(Status.OK, "application/json", "{\"status\":" + code + "}");

        } else if (cmd_type.equals("genthumb")) {
            // The whole parameter map is passed; genThumbnail reads only "uri".
            return genThumbnail(parms);
        }


        // Unrecognised method values get a 404.
        return new Response(Status.NOT_FOUND, "text/plain", "method not found");
    }
}
