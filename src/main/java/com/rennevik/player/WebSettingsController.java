/*
 * Lets page script clear the web view cache, turn cookie acceptance on or off, and change the user
 * agent. Cache and user-agent changes are posted to the UI thread through small runnables, while
 * cookie acceptance goes straight to CookieManager.
 */
package com.rennevik.player;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.rennevik.kava.KavaWebView;

public final class WebSettingsController
{
  private final Context context;
  final KavaWebView webView;

  public WebSettingsController(Context context, KavaWebView webView)
  {
    this.context = context;
    this.webView = webView;
  }

  public final void clearCache() {
    ((Activity)this.context).runOnUiThread(new ClearCacheRunnable(this));
  }

  public final void setCookieEnabled(boolean enabled) {
    // CookieManager is process-wide, so this affects every web view in the app.
    CookieManager.getInstance().setAcceptCookie(enabled);
  }

  public final void setUserAgent(String userAgent) {
    ((Activity)this.context).runOnUiThread(new SetUserAgentRunnable(this, userAgent));
  }
}
