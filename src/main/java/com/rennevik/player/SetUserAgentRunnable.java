/*
 * Sets the user agent of the owner's web view settings when run, reading owner.webView at run time
 * rather than at construction.
 */
package com.rennevik.player;

final class SetUserAgentRunnable
  implements Runnable
{
  private WebSettingsController owner;
  private String userAgent;

  SetUserAgentRunnable(WebSettingsController owner, String userAgent)
  {
    this.owner = owner;
    this.userAgent = userAgent;
  }

  @Override
  public final void run()
  {
    this.owner.webView.getSettings().setUserAgentString(this.userAgent);
  }
}
