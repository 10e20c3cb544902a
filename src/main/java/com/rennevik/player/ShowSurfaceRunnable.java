/*
 * Makes the given view visible when run, undoing an earlier GONE or INVISIBLE.
 */
package com.rennevik.player;

import android.view.View;

final class ShowSurfaceRunnable
  implements Runnable
{
  private View view;

  ShowSurfaceRunnable(View view)
  {
    this.view = view;
  }

  @Override
  public final void run()
  {
    this.view.setVisibility(View.VISIBLE);
  }
}
