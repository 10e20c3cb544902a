/*
 * Checks the two JavaScript interfaces that HomeActivity's web view registers as AndroidSystem and
 * AndroidWebSettings. Each case launches the activity and takes the interface object straight from
 * the web view. It calls the interface with fromPage, then reads the result back from the Android
 * service or web view setting that the call changed.
 */
package com.rennevik.player;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;

import com.rennevik.kava.KavaWebView;
import com.rennevik.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {

    @Test
    public void systemBridgeAnswersThePage() throws Exception {
        HomeActivity a = launch().get();
        JsSystemBridge system = (JsSystemBridge) shadowOf(webView(a)).getJavascriptInterface("AndroidSystem");
        AudioManager audio = (AudioManager) a.getSystemService(AudioManager.class);
        // With a maximum of 15 and a level of 10, a bridge built fresh reports 10 * 100 / 15 =
        // 66.67, truncated to 66, so volume reaches the page as a whole percentage.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        assertEquals(66, new JsSystemBridge(a).getVolume());
        // Asking for 50 percent sets level 50 * 15 / 100 = 7.5, truncated to 7. The bridge then
        // answers 50, the value the page asked for, not 7 * 100 / 15 = 46.
        fromPage(system, "setVolume", 50);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, (int) fromPage(system, "getVolume"));
        // 101 is outside 0 to 100, so the stream level stays at 7.
        fromPage(system, "setVolume", 101);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals("1.0", fromPage(system, "getVersion"));
        assertEquals(Build.MODEL, fromPage(system, "getModel"));
        assertEquals("com.rennevik.videos", fromPage(system, "getPackageName"));
        assertEquals("8090", fromPage(system, "getLocalServerPort"));
        assertEquals(JsSystemBridge.jsAPIVersion, (int) fromPage(system, "getJsAPIVersion"));
        // exitApp finishes the hosting activity rather than killing the process, which isFinishing
        // can observe.
        fromPage(system, "exitApp");
        assertTrue(a.isFinishing());
    }

    @Test
    public void webSettingsControllerClearsCacheSetsCookiesAndUserAgent() throws Exception {
        HomeActivity a = launch().get();
        KavaWebView web = webView(a);
        WebSettingsController settings = (WebSettingsController) shadowOf(web).getJavascriptInterface("AndroidWebSettings");
        fromPage(settings, "clearCache");
        fromPage(settings, "setUserAgent", "KavaTV/2.0");
        // The cache and user agent are checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
        assertEquals("KavaTV/2.0", web.getSettings().getUserAgentString());
        // The cookie switch goes to the process-wide CookieManager, so it is read back from there
        // rather than from the web view.
        fromPage(settings, "setCookieEnabled", false);
        assertFalse(CookieManager.getInstance().acceptCookie());
        fromPage(settings, "setCookieEnabled", true);
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
