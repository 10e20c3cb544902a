/*
 * Hosts a web page in a full-screen activity: onCreate stacks three inflated layouts (a base
 * surface layer, the web view layer and a tip bar), finds the KavaWebView and tip text by resource
 * name, and registers the page's client, listener and JavaScript bridges. A state field links the
 * public control methods to lifecycle callbacks. sendToBackground and exitApp mark the activity
 * hidden, so the next onPause leaves the page running. onResume passes a resume to the page on
 * every resume except the first one after creation.
 */
package com.rennevik.kava;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevik.player.JsPlayerBridge;
import com.rennevik.player.JsSystemBridge;
import com.rennevik.player.WebSettingsController;

public class KavaActivity extends Activity {

    private static String TAG = "KavaLauncher";

    /**
     * Lifecycle states: NONE until the first onResume, ACTIVE while shown normally, and HIDDEN
     * after the activity hid itself or finished.
     */
    private static int STATE_NONE = 0;
    private static int STATE_ACTIVE = 1;
    private static int STATE_HIDDEN = 2;
    private int state = STATE_NONE;

    // 页面底部系统提示条
    protected TextView tipText;
    // 网页展示容器
    protected KavaWebView webView;

    /**
     * Resolves a resource id by name through reflection on the nested R class under the
     * application package. For example, type "layout" and name "webviewlayout" read the static
     * field webviewlayout of <package>.R$layout. Any lookup failure is printed and returns 0.
     */
    public final int getResourceId(String type, String name) {
        int id = 0;

        String packageName = getApplicationContext().getPackageName();
        try {
            Class<?> resourceClass = Class.forName(packageName + ".R$" + type);
            id = resourceClass.getField(name).getInt(resourceClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    public final void exitApp() {
        // Marking HIDDEN before finishing makes the pause that follows skip pausing the page.
        state = STATE_HIDDEN;
        super.finish();
    }

    public final void loadUrl(String url) {
        if (url != null) {
            webView.loadUrl(url);
        } else {
            Log.e(TAG, "loadUrl: url is null");
        }
    }

    public final void sendToBackground() {
        state = STATE_HIDDEN;
        moveTaskToBack(false);
    }

    /**
     * 清除网页url缓存
     */
    public final void clearWebCache() {
        webView.clearCache(true);
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The surface layout is the base content. The web view layer added next is given a fully
        // transparent background below, so this layer shows through wherever the page draws
        // nothing.
        FrameLayout surfaceViewLayout = (FrameLayout) View.inflate(this,getResourceId("layout", "surfaceviewlayout"), null);
        setContentView(surfaceViewLayout, lp);

        FrameLayout webViewLayout = (FrameLayout) View.inflate(this, getResourceId("layout", "webviewlayout"), null);
        addContentView(webViewLayout, lp);

        // Added last, the tip bar layer is drawn above both earlier layers.
        LinearLayout tipViewLayout = (LinearLayout) View.inflate(this, getResourceId("layout", "tipviewlayout"), null);
        addContentView(tipViewLayout, lp);
        // 获取容器，并设置id为100
        webView = (KavaWebView) findViewById(getResourceId("id", "kavaWebView1"));
        webView.setId(100);
        // 设置web监听
        webView.setKavaWebViewClient(new KavaWebViewClient(this, webView));
        // 设置webChrome监听
        webView.setKavaWebListener(new KavaWebListener(this));
        // 页面脚本调用的Java对象
        webView.addJavascriptInterface(new JsPlayerBridge(this, webView), "AndroidPlayer");
        webView.addJavascriptInterface(new JsSystemBridge(this), "AndroidSystem");
        webView.addJavascriptInterface(new WebSettingsController(this, webView), "AndroidWebSettings");

        // Transparent
        webView.setBackgroundColor(Color.argb(0, 1, 1, 1));
        // 设置页面底部系统提示条ID
        tipText = (TextView) findViewById(getResourceId("id", "tipText"));
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onDestroy()
    */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without a web view, the activity finishes itself through exitApp, which also marks it
        // HIDDEN.
        if (webView != null) {
            webView.onActivityDestroy();
        } else {
            exitApp();
        }
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onPause()
    */
    @Override
    protected void onPause() {
        super.onPause();

        // When the activity hid itself, the page is not paused, so it keeps running in the
        // background.
        if (state == STATE_HIDDEN) return;
        if (webView != null) {
            webView.onActivityPause();
        }
    }

    /* (non-Javadoc)
    * @see android.app.Activity#onResume()
    */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The first resume follows onCreate, so there is no earlier page pause to undo and only
        // the state advances.
        if (state == STATE_NONE) {
            state = STATE_ACTIVE;
            return;
        }
        // back from the background (STATE_HIDDEN): later pauses pause the page again
        state = STATE_ACTIVE;
        if (webView != null) {
            webView.onActivityResume();
        }
    }
}
