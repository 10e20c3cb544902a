/*
 * Clears the owning controller's web view cache when run; WebSettingsController.clearCache queues
 * it onto the UI thread.
 */
package com.rennevik.player;

final class ClearCacheRunnable
  implements Runnable
{
  private WebSettingsController owner;

  ClearCacheRunnable(WebSettingsController owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.webView.clearCache(true);
  }
}
