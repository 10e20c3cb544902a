/*
 * Turns engine callbacks into calls on the page's Kava.mplayer object, each loaded into the web
 * view on the UI thread through LoadUrlRunnable. The window.Kava guard makes the call do nothing
 * when the page lacks that object. Video size changes instead reapply the bridge's current scaling
 * mode.
 */
package com.rennevik.player;

import android.app.Activity;

public final class PlayerEventHandler
{
  private JsPlayerBridge owner;

  PlayerEventHandler(JsPlayerBridge owner)
  {
    this.owner = owner;
  }

  public final void onPlayError(int code) {
    String script = "javascript:if(window.Kava) Kava.mplayer.reportError(" + code + ");";
    ((Activity)this.owner.context).runOnUiThread(new LoadUrlRunnable(this.owner, script));
  }

  public final void onStateChange(int state) {
    String script = "javascript:if(window.Kava) Kava.mplayer.reportState(" + state + ");";
    ((Activity)this.owner.context).runOnUiThread(new LoadUrlRunnable(this.owner, script));
  }

  public final void onStreamEOS(int value) {
    String script = "javascript:if(window.Kava) Kava.mplayer.reportEOS(" + value + ");";
    ((Activity)this.owner.context).runOnUiThread(new LoadUrlRunnable(this.owner, script));
  }

  public final void onVideoSizeChanged(int width, int height) {
    // A size with a zero side is ignored, so scaling is only recomputed from real dimensions.
    if ((width == 0) || (height == 0)) {
      return;
    }
    this.owner.updateScalingMode(this.owner.scalingMode, width, height);
  }
}
