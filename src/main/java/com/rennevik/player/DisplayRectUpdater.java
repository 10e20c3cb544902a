/*
 * Sizes and positions a view as fractions of the window's decor view;
 * JsPlayerBridge.applyDisplayRect runs it on the UI thread. The four ratios are fixed at
 * construction and only turned into pixels when it runs, so the window size at that moment is
 * used.
 */
package com.rennevik.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class DisplayRectUpdater
  implements Runnable
{
  private JsPlayerBridge owner;
  private float heightRatio;
  private View view;
  private float topRatio;
  private float leftRatio;
  private float widthRatio;

  DisplayRectUpdater(JsPlayerBridge owner, View view, float widthRatio, float heightRatio, float leftRatio, float topRatio)
  {
    this.owner = owner;
    this.view = view;
    this.widthRatio = widthRatio;
    this.heightRatio = heightRatio;
    this.leftRatio = leftRatio;
    this.topRatio = topRatio;
  }

  @Override
  public final void run()
  {
    int width = ((Activity)this.owner.context).getWindow().getDecorView().getWidth();
    int height = ((Activity)this.owner.context).getWindow().getDecorView().getHeight();
    ViewGroup.LayoutParams videoViewLayoutParams = this.view.getLayoutParams();
    // Example: a 1920x1080 window with width ratio 0.5 and height ratio 0.25 gives a 960x270 view,
    // and the cast truncates any fraction.
    int newWidth = (int)(width * this.widthRatio);
    int newHeight = (int)(height * this.heightRatio);
    videoViewLayoutParams.width = newWidth;
    videoViewLayoutParams.height = newHeight;
    this.view.setLayoutParams(videoViewLayoutParams);
    // Position is set apart from the layout size, so a left ratio of 0.1 on a 1920-wide window
    // places the view at x = 192.
    this.view.setX(width * this.leftRatio);
    this.view.setY(height * this.topRatio);
  }
}
