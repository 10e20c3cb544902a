/*
 * Loads a URL or javascript: string into the bridge's web view when run; PlayerEventHandler posts
 * it to the UI thread to deliver player events to the page.
 */
package com.rennevik.player;

final class LoadUrlRunnable
  implements Runnable
{
  private JsPlayerBridge owner;
  private String url;

  LoadUrlRunnable(JsPlayerBridge owner, String url)
  {
    this.owner = owner;
    this.url = url;
  }

  @Override
  public final void run()
  {
    this.owner.webView.loadUrl(this.url);
  }
}
