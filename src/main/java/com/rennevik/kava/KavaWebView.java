package com.rennevik.kava;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows the pages. A page URL given to loadUrl is always loaded, as a device's
 * WebView does; it becomes the current URL. Script URLs run on the page shown.
 */
public class KavaWebView extends WebView {
    public boolean pageLoading = false;
    public boolean historyEnabled = true;
    public boolean clearHistoryRequested = false;
    public boolean forceLoad = false;
    public boolean reloadFlag = false;
    private String currentUrl = "";

    public KavaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            forceLoad = false;
            reloadFlag = false;
            pageLoading = true;
            currentUrl = url;
        }
        super.loadUrl(url);
    }

    public final String getCurrentUrl() {
        return currentUrl;
    }

    public final void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * The home page is the first page of the history, so DEL has nowhere to go back to.
     */
    public final boolean isAtHome() {
        return !canGoBack();
    }

    public final void setKavaWebViewClient(KavaWebViewClient client) {
        setWebViewClient(client);
    }

    public final void setKavaWebListener(KavaWebListener listener) {
        setWebChromeClient(listener);
    }

    public final void onActivityPause() {
        onPause();
    }

    public final void onActivityResume() {
        onResume();
    }

    public final void onActivityDestroy() {
        destroy();
    }
}
