/*
 * Hides the given view when run, using GONE so it also gives up its layout space.
 */
package com.rennevik.player;

import android.view.View;

final class HideSurfaceRunnable
  implements Runnable
{
  private View view;

  HideSurfaceRunnable(View view)
  {
    this.view = view;
  }

  @Override
  public final void run()
  {
    this.view.setVisibility(View.GONE);
  }
}
