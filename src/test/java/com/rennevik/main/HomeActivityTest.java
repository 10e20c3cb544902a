package com.rennevik.main;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.rennevik.kava.KavaWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static android.widget.TextView tip(HomeActivity a) {
        return (android.widget.TextView) a.findViewById(a.getResourceId("id", "tipText"));
    }

    private static String home(HomeActivity a) {
        return "file://" + new File(a.getFilesDir(), "Html/index.html").getAbsolutePath();
    }

    @Test
    public void launchShowsSplashStartsServiceUnpacksAndLoadsHome() throws Exception {
        ActivityController<HomeActivity> c = launch();
        HomeActivity a = c.get();
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        assertNotNull(a.splashView.getBackground());
        assertNotNull(a.getWindow().getDecorView().getBackground());
        assertEquals(HttpdService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof HomeReceiver));

        assertTrue(waitFor(() -> lastUrl(a).equals(home(a))));
        assertEquals("1", Files.readString(new File(a.getFilesDir(), "Html/version").toPath()).trim());
        assertTrue(new File(a.getFilesDir(), "Html/remote/index.html").isFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, a.splashView.getVisibility());
        c.pause().stop().destroy();

        File marker = new File(a.getFilesDir(), "marker");
        marker.createNewFile();
        launchAndLoad();
        assertTrue("current pages are reused", marker.exists());
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        launchAndLoad();
        assertFalse("a newer version unpacks again", marker.exists());
    }

    @Test
    public void pageExtraOpensPagesInsideHtmlOnly() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        intent.putExtra("page", "remote/index.html");
        HomeActivity a = org.robolectric.Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> lastUrl(a).endsWith("/files/Html/remote/index.html")));
        a.openLocalPage("../shared_prefs/share.xml");
        assertTrue(lastUrl(a).endsWith("/files/Html/remote/index.html"));
    }

    @Test
    public void windowBackgroundFollowsMetaData() throws Exception {
        setMeta("WINDOW_BG", "null");
        assertNull(launch().get().getWindow().getDecorView().getBackground());
    }

    @Test
    public void firstLauncherRunSetsTheDefaultWallpaper() throws Exception {
        launcherMode();
        launchAndLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WallpaperManager wm = WallpaperManager.getInstance(app());
        assertNotNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void remoteKeysAreMappedForThePage() throws Exception {
        HomeActivity a = launchAndLoad();
        KavaWebView web = webView(a);
        List<Integer> keys = new ArrayList<>();
        // the web view stand-in measures to nothing and takes no focus: its frame listens instead
        android.view.ViewGroup frame = (android.view.ViewGroup) web.getParent();
        frame.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        frame.setFocusableInTouchMode(true);
        frame.requestFocus();
        frame.setOnKeyListener((v, code, e) -> keys.add(code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DEL), keys);

        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 51));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals("com.rennevik.test.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lifecycleReportsToThePageAndBlanksOnStopInAppMode() throws Exception {
        ActivityController<HomeActivity> c = launch();
        HomeActivity a = c.get();
        assertTrue(waitFor(() -> a.pendingUrl != null));
        c.pause();
        assertEquals("javascript:Kava.system.reportAppPause();", lastUrl(a));
        c.resume();
        assertEquals("javascript:Kava.system.reportAppResume();", lastUrl(a));
        c.pause().stop();
        assertEquals("file:///android_asset/about_blank.html", lastUrl(a));

        com.rennevik.server.AppManager.launched = true;
        c.restart().resume().pause().stop();
        assertFalse(com.rennevik.server.AppManager.launched);
        assertEquals("javascript:Kava.system.reportAppPause();", lastUrl(a));

        a.reloadPending = true;
        c.pause().stop().restart().resume();
        assertTrue(waitFor(() -> lastUrl(a).equals(home(a))));
        assertFalse(a.reloadPending);

        c.pause().stop();
        c.newIntent(new Intent());
        assertEquals(home(a), lastUrl(a));
        c.newIntent(new Intent().putExtra("page", "remote%2Findex.html"));
        assertTrue(lastUrl(a).endsWith("/Html/remote/index.html"));

        long timers = updateTimers();
        c.destroy();
        assertTrue("the hourly update timer ends with the activity", waitFor(() -> updateTimers() == timers - 1));
    }

    private static long updateTimers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("update")).count();
    }

    @Test
    public void launcherModeResumeCleansBackgroundProcesses() throws Exception {
        launcherMode();
        ActivityManager am = (ActivityManager) app().getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo idle = new ActivityManager.RunningAppProcessInfo("com.example.idle", 42, new String[] {"com.example.idle"});
        idle.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Arrays.asList(idle));
        launch();
        assertEquals("com.example.idle", shadowOf(am).getBackgroundPackage());
        assertEquals("Background apps cleaned up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastsReachThePage() throws Exception {
        HomeActivity a = launchAndLoad();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.VISIBLE, tip(a).getVisibility());
        assertTrue(tip(a).getText().toString().endsWith("Network is disconnected"));

        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertTrue(lastUrl(a).contains("var type=\"ADDED\";var package=\"com.example.game\""));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        assertTrue(lastUrl(a).contains("var type=\"REMOVED\""));
        broadcast(new Intent("android.intent.action.ADD_DIY_CHANNEL"));
        assertEquals("javascript:Kava.system.reportDiyChannel();", lastUrl(a));
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.GONE, tip(a).getVisibility());
    }

    @Test
    public void launcherReceiverReloadsHomeAndPassesNotifications() throws Exception {
        launcherMode();
        setMeta("RECEIVER_NAME", "yunos");
        HomeActivity a = launchAndLoad();
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof LauncherEventReceiver));
        webView(a).loadUrl("http://example.com/other.html");
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(home(a), lastUrl(a));


        broadcast(new Intent("system.ui.notification.count").putExtra("nitify.count", 3).putExtra("nitify.content", "say \"hi\""));
        assertTrue(lastUrl(a).contains("var count=\"3\";var content=\"say \\\"hi\\\"\";"));
        broadcast(new Intent("com.yunos.tv.launchercust.HAS_UPDATE").putStringArrayListExtra(
                "com.yunos.tv.launchercust.HAS_UPDATE", new ArrayList<>(Arrays.asList("11", "12"))));
        assertTrue(lastUrl(a).contains("window.onEntryUpdated(\"11\",\"12\")"));
    }
}
