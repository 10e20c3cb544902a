package com.rennevik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rennevik.kava.KavaWebView;
import com.rennevik.main.HomeActivity;
import com.rennevik.main.HttpdService;
import com.rennevik.standin.PackageServer;
import com.rennevik.standin.RemotePlayServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app on its host here, Robolectric: HomeActivity from the manifest's launcher intent,
 * HttpdService as Android creates it on each startService, and the stand-ins for the
 * remote-play service and the update and banner servers. It then keeps the app running and
 * serving on loopback for start.seconds seconds. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long seconds = Long.getLong("start.seconds", 60);
        PackageServer packages = new PackageServer(80, new File(System.getProperty("start.folder", "updates")));
        packages.start();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.rennevik.remoteplay.RPService"),
                new ComponentName("com.rennevik.remoteplay", "RPService"), new RemotePlayServer());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        KavaWebView web = (KavaWebView) activity.findViewById(100);

        long end = System.currentTimeMillis() + seconds * 1000;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves with real time, so delayed tasks run when they are due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // the app starts HttpdService at launch and again after it stopped itself, so Android creates it anew
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null && new ComponentName(app, HttpdService.class).equals(start.getComponent())) {
                HttpdService service = Robolectric.buildService(HttpdService.class, start).create().get();
                if (!shadowOf(service).isStoppedBySelf()) {
                    System.out.println("local server: http://127.0.0.1:" + ReflectionHelpers.getField(service, "port") + "/");
                }
            }
            if (shown == null && web.getCurrentUrl().startsWith("file:")) {
                shown = web.getCurrentUrl();
                System.out.println("web view loaded: " + shown);
            }
            Thread.sleep(50);
        }
        packages.stop();
    }
}
