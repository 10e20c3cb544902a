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
        return ReflectionHelpers.getField(s.get(), "port");
    }

    @Before
    public void startService() throws Exception {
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
        int next = port(service) + 1;
        try (ServerSocket taken = new ServerSocket(next)) {
            ServiceController<HttpdService> blocked = createService();
            assertTrue(shadowOf(blocked.get()).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent restart = shadowOf(blocked.get()).getNextStartedService();
            assertEquals(HttpdService.class.getName(), restart.getComponent().getClassName());
            ServiceController<HttpdService> again = createService();
            assertEquals(next + 1, port(again));
            assertEquals("<html>remote</html>", get("http://127.0.0.1:" + (next + 1) + "/").text());
            again.destroy();
        }
        service.destroy();
        try {
            get(base + "/");
            fail("still serving after destroy");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void servesStaticFilesFromHtmlRemote() throws Exception {
        File dir = new File(remote, "media");
        dir.mkdirs();
        Files.writeString(new File(dir, "clip.txt").toPath(), "0123456789");

        assertEquals("<html>remote</html>", get(base + "/").text());
        Reply redirect = get(base + "/media");
        assertEquals(301, redirect.code);
        assertEquals("/media/", redirect.conn.getHeaderField("Location"));
        Reply listing = get(base + "/media/");
        assertTrue(listing.text().contains("href=\"/media/clip.txt\""));

        Reply whole = get(base + "/media/clip.txt");
        assertEquals("text/plain", whole.conn.getContentType());
        Reply part = get(base + "/media/clip.txt", "Range", "bytes=2-5");
        assertEquals(206, part.code);
        assertEquals("bytes 2-5/10", part.conn.getHeaderField("Content-Range"));
        assertEquals("2345", part.text());
        String etag = whole.conn.getHeaderField("ETag");
        assertEquals(304, get(base + "/media/clip.txt", "If-None-Match", etag).code);
        assertEquals(404, get(base + "/nothing.html").code);
        assertEquals(403, get(base + "/media/../index.html").code);
    }

    @Test
    public void refusesRequestsFromOutsideTheLocalNetwork() throws Exception {
        WebServer server = ReflectionHelpers.getField(service.get(), "server");
        byte[] request = "GET /index.html HTTP/1.1\r\nHost: tv\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        for (String address : new String[] {"203.0.113.5", "192.168.1.20"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            server.new HttpSession(new DefaultTempFileManager(), new ByteArrayInputStream(request), out,
                    InetAddress.getByName(address)).execute();
            String reply = out.toString(StandardCharsets.UTF_8);
            assertTrue(reply, reply.startsWith(address.startsWith("192.") ? "HTTP/1.1 200" : "HTTP/1.1 403"));
        }
    }

    private static final String GAME = "com.example.game";

    private static void installLauncherApp() {
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main).icon = 0x7f020000;
        shadowOf(app().getPackageManager()).addDrawableResolution(GAME, 0x7f020000,
                new BitmapDrawable(app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appsApiListsChecksStartsDeletesAndInstalls() throws Exception {
        installLauncherApp();
        String apps = base + "/api/apps?method=";
        String list = get(apps + "get").text();
        assertTrue(list, list.contains("\"package\":\"" + GAME + "\""));
        assertFalse(list.contains("\"package\":\"com.rennevik.videos\""));
        assertEquals("{\"installed\":[\"" + GAME + "\"],\"notinstalled\":[\"com.none\"]}",
                get(apps + "check&package=" + GAME + ",com.none").text());

        AppManager.launched = false;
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
        assertEquals("{\"status\":-1}", get(apps + "start").text());

        assertEquals("{\"status\":0}", get(apps + "delete&package=" + GAME).text());
        Intent delete = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + GAME, delete.getDataString());

        Reply icon = get(apps + "geticon&package=" + GAME);
        assertEquals("image/png", icon.conn.getContentType());
        assertEquals((byte) 0x89, icon.body[0]);

        String added = upload(apps + "add&response=ajax", "apk", "game.apk", new byte[] {1, 2, 3}).text();
        assertEquals("{\"status\":0,\"message\":\"上传成功!\"}", added);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(upload(apps + "add&response=ajax", "apk", "game.zip", new byte[] {1}).text().startsWith("{\"status\":2"));
        assertEquals("<script>console.log(1);alert(\"未选择文件!\");</script>", get(apps + "add").text());
    }
}
