package com.rennevik.server;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.rennevik.main.HttpdService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import fi.iki.elonen.NanoHTTPD.DefaultTempFileManager;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private ServiceController<HttpdService> service;
    private String base;
    private File remote;

    private static ServiceController<HttpdService> createService() {
        return Robolectric.buildService(HttpdService.class).create();
    }

    private static int port(ServiceController<HttpdService> s) {
        // The chosen port is read from the service's private field, since the base URL and the
        // port-collision case both need it.
        return ReflectionHelpers.getField(s.get(), "port");
    }

    @Before
    public void startService() throws Exception {
        // The folder and its index.html must exist before the service is created, because the
        // first request in several cases expects this page at /.
        remote = new File(app().getFilesDir(), "Html/remote");
        remote.mkdirs();
        Files.writeString(new File(remote, "index.html").toPath(), "<html>remote</html>");
        service = createService();
        base = "http://127.0.0.1:" + port(service);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void serviceStopsOnDestroyAndMovesToTheNextPortWhenTaken() throws Exception {
        assertEquals(200, get(base + "/").code);
        // The running service holds port P, and a socket is bound to P + 1 so that the next
        // service instance finds it taken.
        int next = port(service) + 1;
        try (ServerSocket taken = new ServerSocket(next)) {
            ServiceController<HttpdService> blocked = createService();
            // The blocked instance stops itself and, after 200 ms, sends a start intent for
            // HttpdService. The instance created next listens on P + 2 and serves the same page.
            assertTrue(shadowOf(blocked.get()).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent restart = shadowOf(blocked.get()).getNextStartedService();
            assertEquals(HttpdService.class.getName(), restart.getComponent().getClassName());
            ServiceController<HttpdService> again = createService();
            assertEquals(next + 1, port(again));
            assertEquals("<html>remote</html>", get("http://127.0.0.1:" + (next + 1) + "/").text());
            again.destroy();
        }
        // After destroy the port is closed, so a request fails to connect instead of getting a
        // reply.
        service.destroy();
        try {
            get(base + "/");
            fail("still serving after destroy");
        } catch (ConnectException expected) {
        }

        // Without the HTTPD_PORT meta-data the service starts no server at all and its server
        // field stays null.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData.remove("HTTPD_PORT");
        assertNull("no port configured, no server", ReflectionHelpers.getField(createService().get(), "server"));
    }

    @Test
    public void servesStaticFilesFromHtmlRemote() throws Exception {
        File dir = new File(remote, "media");
        dir.mkdirs();
        Files.writeString(new File(dir, "clip.txt").toPath(), "0123456789");

        assertEquals("<html>remote</html>", get(base + "/").text());
        // A directory asked for without a trailing slash is redirected with 301 to the slashed
        // path, which then answers with an HTML listing of its files.
        Reply redirect = get(base + "/media");
        assertEquals(301, redirect.code);
        assertEquals("/media/", redirect.conn.getHeaderField("Location"));
        Reply listing = get(base + "/media/");
        assertTrue(listing.text().contains("href=\"/media/clip.txt\""));

        Reply whole = get(base + "/media/clip.txt");
        assertEquals("text/plain", whole.conn.getContentType());
        // For the ten-byte body 0123456789, the range 2-5 is inclusive at both ends, so the 206
        // reply holds the four bytes 2345 with Content-Range bytes 2-5/10.
        Reply part = get(base + "/media/clip.txt", "Range", "bytes=2-5");
        assertEquals(206, part.code);
        assertEquals("bytes 2-5/10", part.conn.getHeaderField("Content-Range"));
        assertEquals("2345", part.text());
        String etag = whole.conn.getHeaderField("ETag");
        // Sending back the ETag from the full reply gets 304 with no body.
        assertEquals(304, get(base + "/media/clip.txt", "If-None-Match", etag).code);
        assertEquals(404, get(base + "/nothing.html").code);
        // A path that climbs out of the served folder with .. is refused with 403, not resolved to
        // index.html.
        assertEquals(403, get(base + "/media/../index.html").code);
    }

    @Test
    public void refusesRequestsFromOutsideTheLocalNetwork() throws Exception {
        // The session is run directly on byte streams so that the remote address can be set to any
        // value without a real socket.
        WebServer server = ReflectionHelpers.getField(service.get(), "server");
        byte[] request = "GET /index.html HTTP/1.1\r\nHost: tv\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        for (String address : new String[] {"203.0.113.5", "192.168.1.20"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            server.new HttpSession(new DefaultTempFileManager(), new ByteArrayInputStream(request), out,
                    InetAddress.getByName(address)).execute();
            String reply = out.toString(StandardCharsets.UTF_8);
            // The same request gets 200 from the 192.168 address and 403 from the other address.
            assertTrue(reply, reply.startsWith(address.startsWith("192.") ? "HTTP/1.1 200" : "HTTP/1.1 403"));
        }
    }

    private static final String GAME = "com.example.game";

    @Test
    public void appsApiListsChecksStartsDeletesAndInstalls() throws Exception {
        // installLauncherApp registers the package with a launcher activity named after it plus
        // .Main, which start opens when no class is given.
        installLauncherApp(GAME);
        String apps = base + "/api/apps?method=";
        String list = get(apps + "get").text();
        assertTrue(list, list.contains("\"package\":\"" + GAME + "\""));
        // The listing leaves out the server's own package.
        assertFalse(list.contains("\"package\":\"com.rennevik.videos\""));
        assertEquals("{\"installed\":[\"" + GAME + "\"],\"notinstalled\":[\"com.none\"]}",
                get(apps + "check&package=" + GAME + ",com.none").text());

        // AppManager.launched is static and outlives a single case, so it is reset before start is
        // expected to set it.
        AppManager.launched = false;
        // extra is a comma list of name:value pairs, each becoming a string extra, so channel:5
        // gives channel = "5".
        assertEquals("{\"status\":0}", get(apps + "start&package=" + GAME + "&extra=channel:5,mode:hd").text());
        assertTrue(AppManager.launched);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(GAME + ".Main", started.getComponent().getClassName());
        assertEquals("5", started.getStringExtra("channel"));
        assertEquals("hd", started.getStringExtra("mode"));
        get(apps + "start&package=" + GAME + "&class=" + GAME + ".Player");
        assertEquals(GAME + ".Player", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        get(apps + "start&action=android.settings.SETTINGS");
        assertEquals("android.settings.SETTINGS", shadowOf(app()).getNextStartedActivity().getAction());
        // start with neither package nor action answers status -1 and starts nothing.
        assertEquals("{\"status\":-1}", get(apps + "start").text());

        assertEquals("{\"status\":0}", get(apps + "delete&package=" + GAME).text());
        Intent delete = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + GAME, delete.getDataString());

        Reply icon = get(apps + "geticon&package=" + GAME);
        assertEquals("image/png", icon.conn.getContentType());
        // The icon is sent as PNG, so the body starts with the PNG signature byte 0x89.
        assertEquals((byte) 0x89, icon.body[0]);
        installLauncherApp("com.example.vector");
        shadowOf(app().getPackageManager()).addDrawableResolution("com.example.vector", 0x7f020000, new android.graphics.drawable.ColorDrawable(0xff00ff00));
        // An icon that is a plain colour drawable instead of a bitmap yields the text "get icon
        // failed" instead of an image.
        assertEquals("get icon failed", get(apps + "geticon&package=com.example.vector").text());

        // An upload with response=ajax answers JSON. The .apk is saved to a file and handed to an
        // install intent whose data path points at the saved bytes.
        String added = upload(apps + "add&response=ajax", "apk", "game.apk", new byte[] {1, 2, 3}).text();
        assertEquals("{\"status\":0,\"message\":\"上传成功!\"}", added);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // A file without the .apk ending is refused with status 2.
        assertTrue(upload(apps + "add&response=ajax", "apk", "game.zip", new byte[] {1}).text().startsWith("{\"status\":2"));
        // Without response=ajax and without a file, the reply is a script that logs 1 and shows an
        // alert.
        assertEquals("<script>console.log(1);alert(\"未选择文件!\");</script>", get(apps + "add").text());
    }

    @Test
    public void wallpaperApiListsSetsAddsDeletesAndMakesThumbnails() throws Exception {
        String wp = base + "/api/wallpaper?method=";
        // Twelve built-in wallpapers are listed before anything is uploaded.
        assertEquals(12, new JSONArray(get(wp + "get").text()).length());
        assertEquals("{\"status\":0}", get(wp + "set&uri=file:///android_asset/wallpaper/bg3.jpg").text());
        assertEquals("{\"status\":1}", get(wp + "set&uri=missing.jpg").text());

        byte[] jpeg = app().getAssets().open("wallpaper/bg5.jpg").readAllBytes();
        // An uploaded wallpaper is stored under files/wallpaper with a digits-only name and .jpg,
        // and is listed after the twelve built-ins, at index 12.
        assertEquals("{\"status\":0,\"message\":\"上传成功!\"}", upload(wp + "add&response=ajax", "wallpaper", "sea.jpg", jpeg).text());
        File[] stored = new File(app().getFilesDir(), "wallpaper").listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().matches("\\d+\\.jpg"));
        JSONArray all = new JSONArray(get(wp + "get").text());
        assertEquals("file://" + stored[0].getAbsolutePath(), all.getJSONObject(12).getString("path"));
        assertTrue(upload(wp + "add&response=ajax", "wallpaper", "sea.gif", jpeg).text().startsWith("{\"status\":2"));

        // A thumbnail is a 320 by 180 JPEG saved in files/thumb. Asking again returns the same
        // bytes, and the folder still holds one file.
        Reply thumb = get(wp + "genthumb&uri=file:///android_asset/wallpaper/bg2.jpg");
        assertEquals("image/jpeg", thumb.conn.getContentType());
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.length);
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
        assertEquals(1, new File(app().getFilesDir(), "thumb").list().length);
        assertArrayEquals(thumb.body, get(wp + "genthumb&uri=file:///android_asset/wallpaper/bg2.jpg").body);

        // Only uploaded wallpapers can be deleted: a file outside the wallpaper folder and a
        // built-in asset both answer 1. The upload answers 0 the first time and 2 once it is gone.
        assertEquals("{\"status\":1}", get(wp + "delete&uri=file://" + new File(remote, "index.html")).text());
        assertEquals("{\"status\":1}", get(wp + "delete&uri=file:///android_asset/wallpaper/bg1.jpg").text());
        assertEquals("{\"status\":0}", get(wp + "delete&uri=file://" + stored[0].getAbsolutePath()).text());
        assertEquals("{\"status\":2}", get(wp + "delete&uri=file://" + stored[0].getAbsolutePath()).text());

        File outside = new File(remote, "photo.jpg");
        Files.write(outside.toPath(), jpeg);
        // Thumbnails are refused with 404 for a JPEG outside the wallpaper locations, even though
        // the file exists.
        assertEquals(404, get(wp + "genthumb&uri=file://" + outside).code);
    }

    /**
     * Lines are name,url pairs. Two News lines and one Movies line group into News with 2 entries
     * and Movies with 1, and the line without a comma is left out.
     */
    private static final String CHANNELS = "News,http://tv/news\nNews,http://tv/news2\nMovies,http://tv/movies\nbroken line\n";

    /**
     * Flattens the stored channel JSON into each group's VideoName followed by its entry count, so
     * the upload below reads News2Movies1. The bare answer "none" means no list is stored.
     */
    private String channelNames() throws Exception {
        String stored = get(base + "/api/channel?method=getchannel").text();
        if (stored.equals("none")) return stored;
        JSONObject diy = new JSONObject(stored).getJSONObject("diy");
        JSONArray list = diy.getJSONArray("list");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            names.append(list.getJSONObject(i).getString("VideoName")).append(list.getJSONObject(i).getJSONArray("list").length());
        }
        return names.toString();
    }

    @Test
    public void channelApiStoresUploadedLinkedAndMountedLists() throws Exception {
        assertEquals("none", channelNames());
        String added = upload(base + "/api/channel?method=addchannel-file&response=ajax", "channel", "c.txt",
                CHANNELS.getBytes(StandardCharsets.UTF_8)).text();
        assertEquals("{\"status\":0,\"message\":\"上传成功!\"}", added);
        assertEquals("News2Movies1", channelNames());
        // A stored upload is announced with an ADD_DIY_CHANNEL broadcast.
        assertEquals("android.intent.action.ADD_DIY_CHANNEL", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/list.txt", exchange -> {
            byte[] body = "Sports,http://tv/sports\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        try {
            String link = "http://127.0.0.1:" + origin.getAddress().getPort() + "/list.txt";
            // addchannel-link answers at once with a script logging 0 and fetches the list in the
            // background. waitFor polls until the stored list has been replaced by Sports1.
            assertTrue(get(base + "/api/channel?method=addchannel-link&channel=" + link).text().contains("console.log(0)"));
            assertTrue(waitFor(() -> { try { return channelNames().equals("Sports1"); } catch (Exception e) { return false; } }));
        } finally {
            origin.stop(0);
        }

        File medium = new File(app().getCacheDir(), "usb");
        new File(medium, "tv").mkdirs();
        Files.writeString(new File(medium, "tv/channel.txt").toPath(), "Kids,http://tv/kids\n");
        // A media-mounted broadcast for a volume holding tv/channel.txt replaces the stored list
        // with that file's content.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(medium)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kids1", channelNames());
    }

    @Test
    public void networkSystemServiceAndStorageApis() throws Exception {
        JSONObject state = new JSONObject(get(base + "/api/network/state").text());
        assertTrue(state.getBoolean("connected"));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With an active Wi-Fi network, the ip and gateway fields come from the DHCP info, turned
        // into dotted form.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.ipAddress = 0x1401A8C0; // 192.168.1.20, low byte first
        dhcp.gateway = 0x0101A8C0;
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        JSONObject info = new JSONObject(get(base + "/api/network/info").text());
        assertEquals("192.168.1.20", info.getString("ip"));
        assertEquals("192.168.1.1", info.getString("gateway"));
        // Any other name under /api/network answers 404.
        assertEquals(404, get(base + "/api/network/other").code);

        JSONObject system = new JSONObject(get(base + "/api/system").text());
        assertEquals("1.0", system.getString("launcher"));
        assertEquals(android.os.Build.VERSION.RELEASE, system.getString("version"));

        // Services are started and stopped by action, with extras parsed in the same name:value
        // form as the apps API. Without an action the answer is status -1.
        assertEquals("{\"status\":0}", get(base + "/api/service?method=start&action=com.example.PLAY&extra=id:7").text());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("com.example.PLAY", started.getAction());
        assertEquals("7", started.getStringExtra("id"));
        assertEquals("{\"status\":0}", get(base + "/api/service?method=stop&action=com.example.PLAY").text());
        assertEquals("com.example.PLAY", shadowOf(app()).getNextStoppedService().getAction());
        assertEquals("{\"status\":-1}", get(base + "/api/service?method=start").text());

        assertEquals("{\"status\":0}", get(base + "/api/storage?method=set&key=volume&value=40").text());
        assertEquals("{\"value\":\"40\"}", get(base + "/api/storage?method=get&key=volume").text());
        // A key that was never set answers with an empty string, not an error.
        assertEquals("{\"value\":\"\"}", get(base + "/api/storage?method=get&key=other").text());
        // Reading the storage of a package that is not installed answers 404.
        assertEquals(404, get(base + "/api/storage?method=get&key=volume&package=com.none").code);
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.dataDir = new File(app().getCacheDir(), "other").getPath();
        shadowOf(app().getPackageManager()).installPackage(other);
        // With package given, the value is read from that package's SharedPreferences named
        // Storage.
        app().createPackageContext(other.packageName, 0).getSharedPreferences("Storage", 0).edit().putString("volume", "70").commit();
        assertEquals("{\"value\":\"70\"}", get(base + "/api/storage?method=get&key=volume&package=" + other.packageName).text());
        // set without a value answers 404.
        assertEquals(404, get(base + "/api/storage?method=set&key=volume").code);
    }

    /** Serves body with the given length header: its own length, 0 for chunked, or more than it holds. */
    private static com.sun.net.httpserver.HttpServer origin(String path, String type, byte[] body, long length, java.util.List<String> seen) throws Exception {
        // Each request records its X-Token header, or null when absent, in seen so the caller can
        // check which headers were forwarded.
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext(path, exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, length);
            try {
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
        origin.start();
        return origin;
    }

    @Test
    public void parseFetchesWithHeadersAndCharsetAndCacheKeepsDownloads() throws Exception {
        java.util.List<String> seen = new java.util.ArrayList<>();
        String page = "<meta charset=gbk>频道";
        com.sun.net.httpserver.HttpServer origin = origin("/page", "text/html", page.getBytes("GBK"), page.getBytes("GBK").length, seen);
        String pageUrl = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page";
        // The url parameter carries the target URL, a space, then a name=value header that is sent
        // with the fetch.
        String param = java.net.URLEncoder.encode(pageUrl + " X-Token=abc", "UTF-8");
        // The body is GBK, and only the meta charset tells the server so. The text must come back
        // decoded from GBK.
        assertEquals(page, get(base + "/api/parse?url=" + param).text());
        assertEquals("abc", seen.get(0));
        // A header name without =value still gets a 200, but the reply body is a single space.
        assertEquals("a header without a value", " ", get(base + "/api/parse?url=" + java.net.URLEncoder.encode(pageUrl + " X-Token", "UTF-8")).text());
        origin.stop(0);
        // Length 0 makes the origin send the body chunked, and the charset is taken from the
        // Content-Type header.
        origin = origin("/page", "text/plain; charset=UTF-8", "plain 文本".getBytes(StandardCharsets.UTF_8), 0, seen);
        assertEquals("plain 文本", get(base + "/api/parse?url=http://127.0.0.1:" + origin.getAddress().getPort() + "/page").text());
        origin.stop(0);
        fi.iki.elonen.NanoHTTPD spaced = new fi.iki.elonen.NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return new Response(Response.Status.OK, "text/plain; charset = UTF-8", "spaced");
            }
        };
        spaced.start();
        // A charset written with spaces around the equals sign must not make the request fail.
        assertEquals("answers whatever the charset's spelling", 200, get(base + "/api/parse?url=http://127.0.0.1:" + spaced.getListeningPort() + "/").code);
        spaced.stop();

        byte[] png = thumbSource();
        origin = origin("/img/logo.png", "image/png", png, 0, seen);
        // The cache path names the origin's host:port and path, and the file is fetched over plain
        // HTTP on first request.
        String cached = base + "/api/cache/127.0.0.1:" + origin.getAddress().getPort() + "/img/logo.png";
        Reply first = get(cached);
        assertEquals("image/png", first.conn.getContentType());
        assertArrayEquals(png, first.body);
        origin.stop(0);
        // The second request is answered after the origin has stopped, so it can only come from
        // the stored copy.
        assertArrayEquals(png, get(cached).body);
        // width and height turn the cached 80 by 40 image into a JPEG 40 pixels wide.
        Reply thumb = get(cached + "?width=40&height=20");
        assertEquals("image/jpeg", thumb.conn.getContentType());
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.length).getWidth());
        assertEquals(404, get(base + "/api/cache/127.0.0.1:1/none.png").code);
        origin = origin("/img/cut.png", "image/png", png, png.length + 10, seen);
        // The origin declares ten more bytes than it sends, so the download ends early, is not
        // kept, and the request answers 404.
        assertEquals("a cut-off download is not served", 404, get(base + "/api/cache/127.0.0.1:" + origin.getAddress().getPort() + "/img/cut.png").code);
        origin.stop(0);
    }

    /**
     * Builds an 80 by 40 PNG in memory, so thumbnail sizes can be checked against a known source.
     */
    private static byte[] thumbSource() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void localDataKeepsEntriesPerScopeWithinTheLimit() throws Exception {
        android.content.pm.PackageInfo live = new android.content.pm.PackageInfo();
        // The localdata API exists only when this package is installed before the service is
        // created, which is why a second service is started here.
        live.packageName = "com.rennevik.live.tv";
        shadowOf(app().getPackageManager()).installPackage(live);
        ServiceController<HttpdService> withLive = createService();
        String data = "http://127.0.0.1:" + port(withLive) + "/api/localdata?method=";
        try {
            // setlimit caps the films scope at five entries, and every answer carries its status
            // as a string.
            assertEquals("{\"status\":\"0\"}", get(data + "setlimit&scope=films&limit=5").text());
            for (int i = 1; i <= 5; i++) {
                assertEquals("{\"status\":\"0\"}", get(data + "insert&scope=films&key=f" + i + "&value=" + i * 10).text());
            }
            get(data + "insert&scope=films&key=f1&value=11");
            android.content.ContentValues f2 = new android.content.ContentValues();
            f2.put("_scope", "films");
            f2.put("_key", "f2");
            f2.put("_value", "21");
            // The same store is open through a content provider, and inserting the existing f2
            // there returns the id of the row it updated, 2.
            assertEquals("the updated row's id", 2, android.content.ContentUris.parseId(app().getContentResolver().insert(
                    android.net.Uri.parse("content://com.android.targetv.videos.history/item"), f2)));
            assertEquals("{\"status\":\"0\",\"ret\":\"11\"}", get(data + "get&scope=films&key=f1").text());
            get(data + "insert&scope=series&key=s1&value=1");
            assertEquals(5, new JSONArray(get(data + "getall&scope=films").text()).length());

            get(data + "insert&scope=films&key=f6&value=60");
            JSONArray films = new JSONArray(get(data + "getall&scope=films").text());
            assertEquals(films.toString(), 5, films.length());
            assertTrue(films.toString().contains("{\"f6\":\"60\"}"));

            assertEquals("{\"status\":\"0\"}", get(data + "remove&scope=films&key=f3").text());
            // Removing a key that is gone answers 1. The key ALL empties the scope and leaves
            // other scopes untouched.
            assertEquals("{\"status\":\"1\"}", get(data + "remove&scope=films&key=f3").text());
            assertEquals("{\"status\":\"0\"}", get(data + "remove&scope=films&key=ALL").text());
            assertEquals("[]", get(data + "getall&scope=films").text());
            assertEquals("[{\"s1\":\"1\"}]", get(data + "getall&scope=series").text());
            // get without a key, and an unknown method, both answer 404.
            assertEquals(404, get(data + "get&scope=films").code);
            assertEquals(404, get(data + "unknown").code);
        } finally {
            withLive.destroy();
        }
    }
}
