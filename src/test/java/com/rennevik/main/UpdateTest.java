/*
 * Runs the app against a loopback PackageServer serving a fresh temporary folder per test, created
 * in startServer and stopped in stopServer. It checks that a newer page package (a gzipped tar of
 * Html/version and Html/index.html) replaces the shown home page, either on launch or, when found
 * while running, on the next resume. It also checks that an archive sent without a length is saved
 * whole, and that a banner image is downloaded once, counted in the "share" preferences and used
 * as the splash background.
 */
package com.rennevik.main;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.rennevik.standin.PackageServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private File folder;
    private PackageServer server;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("updates").toFile();
        server = new PackageServer(80, folder);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes Html-<version>.tar.gz into the served folder; PackageServer reads its Html/version
     * entry to decide whether it is newer than the asked version. For example, publish(2,
     * "<html>second</html>") makes Html-2.tar.gz with version text "2\n".
     */
    private void publish(int version, String page) throws Exception {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(new File(folder, "Html-" + version + ".tar.gz"))))) {
            for (String[] file : new String[][] {{"Html/version", version + "\n"}, {"Html/index.html", page}}) {
                byte[] data = file[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // Each tar entry's size must be set before its data is written, and it is taken
                // from the UTF-8 byte count rather than the string length.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
    }

    /**
     * Waits until the web view has loaded index.html from the app's files folder, then returns
     * that file's text, so callers compare what was actually unpacked.
     */
    private static String shown(HomeActivity a) throws Exception {
        File home = new File(a.getFilesDir(), "Html/index.html");
        assertTrue(waitFor(() -> lastUrl(a).equals("file://" + home.getAbsolutePath())));
        return Files.readString(home.toPath());
    }

    @Test
    public void newerPagePackageIsShownAtOnceOrOnTheNextResume() throws Exception {
        publish(1, "<html>same</html>");
        ActivityController<HomeActivity> first = launch();
        // The first launch shows a page containing "Videos", not the published version-1 text, so
        // a version-1 package does not replace the page the app starts with.
        assertTrue(shown(first.get()).contains("Videos"));
        first.pause().stop().destroy();

        publish(2, "<html>second</html>");
        launcherMode();
        ActivityController<HomeActivity> c = launch();
        HomeActivity a = c.get();
        assertEquals("<html>second</html>", shown(a));
        // Once the package is installed, the downloaded Html.tar.gz no longer exists in the files
        // folder.
        assertFalse(new File(a.getFilesDir(), "Html.tar.gz").exists());

        publish(3, "<html>third</html>");
        // Running the update task by hand on a live activity unpacks version 3 to disk at once but
        // only sets reloadPending. The web view switches to the new page on the pause and resume
        // that follow.
        new HtmlUpdateTask(a).run();
        assertTrue(a.reloadPending);
        assertEquals("<html>third</html>", Files.readString(new File(a.getFilesDir(), "Html/index.html").toPath()));
        c.pause().resume();
        assertEquals("<html>third</html>", shown(a));
    }

    @Test
    public void packageSentWithoutALengthIsSavedWhole() throws Exception {
        publish(2, "<html>second</html>");
        byte[] tgz = Files.readAllBytes(new File(folder, "Html-2.tar.gz").toPath());
        // A JDK HttpServer on an ephemeral loopback port is used here because PackageServer always
        // sends Content-Length.
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/Html-2.tar.gz", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked
            exchange.getResponseBody().write(tgz);
            exchange.close();
        });
        origin.start();
        try {
            String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/Html-2.tar.gz";
            // With no length given, downloadArchive has to read until the stream ends; the 200
            // result and the byte-for-byte comparison show the whole archive arrived.
            assertEquals(200, new HtmlPackageManager(app()).downloadArchive(url, progress -> {}));
            assertArrayEquals(tgz, Files.readAllBytes(new File(app().getFilesDir(), "Html.tar.gz").toPath()));
        } finally {
            // stop(0) shuts the server down without waiting, and sits in finally so it also runs
            // when an assertion fails.
            origin.stop(0);
        }
    }

    @Test
    public void bannerIsDownloadedOnceAndShownOnTheNextLaunch() throws Exception {
        // The banner is served at uploads/app_banner/bg1.jpg, with its bytes copied from an image
        // in the app's assets.
        File banner = new File(folder, "uploads/app_banner/bg1.jpg");
        banner.getParentFile().mkdirs();
        Files.copy(app().getAssets().open("wallpaper/bg7.jpg"), banner.toPath());
        ActivityController<HomeActivity> c = launch();
        HomeActivity a = c.get();
        SharedPreferences share = a.getSharedPreferences("share", 0);
        // The download runs in the background, so the test polls until banner_num is 1. The image
        // is then saved as banner0.jpg in the app's "banner" directory, and a Last-Modified value
        // is stored.
        assertTrue(waitFor(() -> share.getInt("banner_num", 0) == 1));
        File saved = new File(a.getDir("banner", 0), "banner0.jpg");
        assertArrayEquals(Files.readAllBytes(banner.toPath()), Files.readAllBytes(saved.toPath()));
        assertNotEquals("0", share.getString("Last-Modified", "0"));

        // The resume repeats the banner check. After the fixed one-second wait, the unchanged
        // count and the missing banner1.jpg show the file was not fetched again.
        c.pause().resume();
        Thread.sleep(1000);
        assertEquals(1, share.getInt("banner_num", 0));
        assertFalse(new File(a.getDir("banner", 0), "banner1.jpg").exists());

        // A fresh launch gives the splash view a background from the saved banner; after
        // banner0.jpg is deleted, the next launch's splash has none.
        assertNotNull(launch().get().splashView.getBackground());
        saved.delete();
        assertNull("the splash shows the banner file", launch().get().splashView.getBackground());
    }
}
