package com.rennevik.kava;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennevik.main.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class KavaWebViewClient extends WebViewClient {
    private final KavaWebView webView;
    private final Context context;
    /**
     * Set when history is cleared at page start, so onPageFinished clears it once more after the
     * new page's entry has been recorded.
     */
    private boolean clearHistoryPending = false;

    public KavaWebViewClient(Context context, KavaWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    private WebResourceResponse createAssetResponse(String url) {
        String mineType = null;
        if (url.startsWith("file:///android_asset/")) {
            url = url.replaceFirst("file:///android_asset/", "");

            // When we check for matching assets, we want to strip off anything
            // after the first ? or #
            if (url.contains("?")) {
                url = url.split("\\?")[0];
            } else if (url.contains("#")) {
                url = url.split("#")[0];
            }

            // Files of any other type are returned with no MIME type.
            if (url.endsWith(".html")) mineType = "text/html";

            AssetManager am = context.getAssets();
            try {
                InputStream in = am.open(Uri.parse(url).getPath(), AssetManager.ACCESS_STREAMING);
                return new WebResourceResponse(mineType, "UTF-8", in);
            } catch (IOException e) {
                Log.e("generateWebResourceResponse", e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * 页面历史记录更新
     *
     * @param webview
     * @param url
     * @param flag
     */
    @Override
    public final void doUpdateVisitedHistory(WebView webview, String url, boolean flag) {
        // Keeps the KavaWebView's recorded URL in step with navigation; getCurrentUrl must not
        // return null here.
        if (!this.webView.getCurrentUrl().equals(url)) {
            this.webView.setCurrentUrl(url);
        }
    }

    /**
     * 页面加载成功
     *
     * @param webview
     * @param url
     */
    @Override
    public final void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);
        if (this.clearHistoryPending) {
            webview.clearHistory();
            this.clearHistoryPending = false;
        }
        if (this.webView.pageLoading) {
            this.webView.pageLoading = false;
        }
    }

    /**
     * 页面开始加载
     *
     * @param webview
     * @param url
     * @param icon
     */
    @Override
    public final void onPageStarted(WebView webview, String url, Bitmap icon) {
        // History is cleared when the view has history turned off, or once per explicit request.
        // The request flag is reset here, so the next load keeps its history.
        if (!this.webView.historyEnabled || this.webView.clearHistoryRequested) {
            webview.clearHistory();
            this.clearHistoryPending = true;
            if (this.webView.clearHistoryRequested) {
                this.webView.clearHistoryRequested = false;
            }
        }
    }

    /**
     * 当页面加载出错时执行
     *
     * @param webview
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    @Override
    public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        String.format("KavaWebViewClient.onReceivedError: Error code=%s Description=%s URL=%s", errorCode, description, failingUrl);
        try {
            AssetManager am = context.getAssets();
            InputStream inputStream = am.open("error/failed.html", AssetManager.ACCESS_STREAMING);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // Copies the asset into memory in 4 KB chunks and closes the stream even if a read
            // fails.
            byte[] buffer = new byte[4096];
            try {
                for (int readSize = -1; (readSize = inputStream.read(buffer)) != -1; ) {
                    page.write(buffer, 0, readSize);
                }
            } finally {
                inputStream.close();
            }
            // Using the asset folder as the base URL lets relative links in the error page resolve
            // to other bundled files. The failing URL is kept as the history entry.
            this.webView.loadDataWithBaseURL("file:///android_asset/error/", page.toString("utf-8"), "text/html", "utf-8", failingUrl);
        } catch (IOException e) {
            Log.e("KavaWebViewClient", "load error occured.");
        }
    }

    /**
     * 当键盘事件没有被WebView处理时触发
     *
     * @param webview
     * @param event
     */
    @Override
    public final void onUnhandledKeyEvent(WebView webview, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // At the home page, Delete does nothing in launcher mode (LAUNCH_MODE meta-data
                // "launcher"); in any other mode it moves the task to the background.
                case KeyEvent.KEYCODE_DEL:// 删除键
                    if (!this.webView.isAtHome()) {
                        this.webView.goBack();
                    } else if (!"launcher".equals(CommonUtils.getMetaData(context, "LAUNCH_MODE"))) {
                        ((KavaActivity) context).sendToBackground();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 生成webResource对象并返回将要被请求的url对应响应内容
     *
     * @param webview
     * @param url
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
        if (url.startsWith("appicon://")) {
            if (url.startsWith("appicon://")) {
                url = url.replaceFirst("appicon://", "");

                PackageManager pm = context.getPackageManager();
                Intent queryLauncherIntent = pm.getLaunchIntentForPackage(url);
                if (queryLauncherIntent == null) {
                    Log.e("KavaWebViewClient", "generateAppiconResponse: " + url + " is not existed!");
                } else {
                    ActivityInfo ri = queryLauncherIntent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);
                    if (ri != null) {
                        Drawable dr = ri.loadIcon(pm);
                        // 非位图图标（如自适应图标）无法直接取得位图
                        Bitmap bitmap = dr instanceof BitmapDrawable ? ((BitmapDrawable) dr).getBitmap() : null;
                        if (bitmap != null) {
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            // The icon is re-encoded as PNG at quality 100 so the response matches
                            // its image/png type.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                            ByteArrayInputStream bis = new ByteArrayInputStream(bs.toByteArray());
                            return new WebResourceResponse("image/png", "", bis);
                        } else {
                            Log.e("KavaWebViewClient", "generateAppiconResponse: get bitmap failed!");
                        }
                    }
                }
            }
            return null;
        } else {
            // When we check for matching assets, we want to strip off anything
            // after the first ? or #
            if (url.contains("?") || url.contains("#")) {
                return createAssetResponse(url);
            } else {
                return super.shouldInterceptRequest(webview, url);
            }
        }
    }

    /**
     * 网页内容拦截请求函数
     *
     * @param webview
     * @param url
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        if (url.startsWith("file://") || url.startsWith("http://")) {
            webView.loadUrl(url);
            return true;
        }
        return false;
    }
}
