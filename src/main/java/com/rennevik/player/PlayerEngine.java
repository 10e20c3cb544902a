/*
 * Contract a playback engine meets so JsPlayerBridge can drive it: source and header setup,
 * transport controls, size and state queries, and the view it renders into.
 */
package com.rennevik.player;

import android.view.View;

import java.util.HashMap;

public interface PlayerEngine
{
  int getDuration();

  int getId();

  String getName();

  int getPosition();

  int getState();

  View getSurfaceView();

  int getVideoHeight();

  int getVideoWidth();

  void pause();

  void release();

  void seek(int position);

  void setId(int id);

  void setSource(String url);

  void setSource(String url, HashMap headers);

  void setStartOffset(int offset);

  void setUA(String userAgent);

  void start();

  void stop();
}
