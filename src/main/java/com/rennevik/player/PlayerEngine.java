package com.rennevik.player;

import android.view.View;

import java.util.HashMap;

/**
 * One playback backend. JsPlayerBridge keeps at most one, assigns its id through setId, and calls
 * release before replacing or dropping it.
 */
public abstract interface PlayerEngine
{
  public abstract int getDuration();

  public abstract int getId();

  public abstract String getName();

  public abstract int getPosition();

  public abstract int getState();

  public abstract View getSurfaceView();

  public abstract int getVideoHeight();

  public abstract int getVideoWidth();

  public abstract void pause();

  public abstract void release();

  public abstract void seek(int position);

  public abstract void setId(int id);

  public abstract void setSource(String url);

  public abstract void setSource(String url, HashMap headers);

  public abstract void setStartOffset(int offset);

  public abstract void setUA(String userAgent);

  public abstract void start();

  public abstract void stop();
}
