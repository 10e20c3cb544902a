package com.rennevik.kava;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * The web view's chrome client: a page's alert is shown as a toast.
 */
public final class KavaWebListener extends WebChromeClient {
    private final KavaActivity activity;

    public KavaWebListener(KavaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        result.confirm();
        return true;
    }
}
