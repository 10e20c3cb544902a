package com.rennevik.kava;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.rennevik.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KavaWebViewClientTest {

    @Test
    public void navigatesInPlaceServesAssetsAndIconsAndShowsTheErrorPage() throws Exception {
        HomeActivity a = launchAndLoad();
        KavaWebView web = webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/a.html"));
        assertEquals("http://example.com/a.html", lastUrl(a));
        assertFalse(client.shouldOverrideUrlLoading(web, "market://details?id=x"));

        WebResourceResponse asset = client.shouldInterceptRequest(web, "file:///android_asset/about_blank.html#top");
        assertEquals("text/html", asset.getMimeType());
        assertArrayEquals(a.getAssets().open("about_blank.html").readAllBytes(), asset.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web, "file:///android_asset/about_blank.html"));

        installLauncherApp("com.example.game");
        WebResourceResponse icon = client.shouldInterceptRequest(web, "appicon://com.example.game");
        assertEquals("image/png", icon.getMimeType());
        assertEquals(0x89, icon.getData().read());
        assertNull(client.shouldInterceptRequest(web, "appicon://com.none"));

        boolean[] confirmed = {false};
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///x", "上传成功!",
                new android.webkit.JsResult(result -> confirmed[0] = result.getResult())));
        assertEquals("上传成功!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        client.onReceivedError(web, -2, "host lookup", "http://example.com/down");
        assertEquals("file:///android_asset/error/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("could not be loaded"));
    }

    @Test
    public void delGoesBackThenSendsTheAppToTheBackground() throws Exception {
        HomeActivity a = launchAndLoad();
        KavaWebView web = webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String home = lastUrl(a);
        web.loadUrl("http://example.com/a.html");
        // the web view stand-in keeps no history of its own: record the two pages as a device would
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory("http://example.com/a.html");
        client.onUnhandledKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(home, web.getUrl());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        client.onUnhandledKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
