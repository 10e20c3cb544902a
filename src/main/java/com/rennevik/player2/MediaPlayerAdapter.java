/*
 * Wraps one MediaPlayer as a player engine that renders on a SurfaceView and reports state and
 * errors to a PlayerEventHandler. setSource resets the player and starts asynchronous preparation.
 * A start requested while preparing is remembered and carried out in onPrepared, after any start
 * offset seek. The surface callbacks attach and detach the display as the surface comes and goes.
 * Calls run on the caller's thread, and an exception from the player goes to fail with an error
 * code for that operation.
 */
package com.rennevik.player2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rennevik.player.JsPlayerBridge;
import com.rennevik.player.PlayerEngine;
import com.rennevik.player.PlayerEventHandler;

import java.util.HashMap;

/**
 * Plays through Android's MediaPlayer on the layout's SurfaceView.
 */
public final class MediaPlayerAdapter implements PlayerEngine, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
  private final Context context;
  private final PlayerEventHandler events;
  private final View surfaceView;
  /**
   * One player serves the adapter's whole life: setSource reuses it through reset, and release
   * ends it.
   */
  private final MediaPlayer player = new MediaPlayer();
  private int id;
  private String userAgent;
  private int state = JsPlayerBridge.STATE_IDLE;
  private int startOffset = 0;
  /**
   * Set when start is called during PREPARING; setSource clears it and onPrepared consumes it.
   */
  private boolean startPending = false;

  public MediaPlayerAdapter(Context context, PlayerEventHandler events, View surfaceView)
  {
    this.context = context;
    this.events = events;
    this.surfaceView = surfaceView;
    this.player.setOnPreparedListener(this);
    this.player.setOnCompletionListener(this);
    this.player.setOnErrorListener(this);
    this.player.setOnVideoSizeChangedListener(this);
    // The view must be a SurfaceView. When its surface already exists, surfaceCreated will not
    // fire for it, so the display is attached now.
    SurfaceHolder holder = ((SurfaceView)surfaceView).getHolder();
    holder.addCallback(this);
    if (holder.getSurface() != null && holder.getSurface().isValid())
      this.player.setDisplay(holder);
  }

  private void setState(int state) {
    this.state = state;
    this.events.onStateChange(state);
  }

  private void fail(int error, Exception e) {
    Log.e("MediaPlayerAdapter", "error " + error + ": " + e);
    this.state = JsPlayerBridge.STATE_ERROR;
    this.events.onPlayError(error);
  }

  /**
   * These are the states in which MediaPlayer allows position, duration and size queries; in any
   * other state the getters below return 0 without querying.
   */
  private boolean isPrepared() {
    return this.state == JsPlayerBridge.STATE_PREPARED || this.state == JsPlayerBridge.STATE_STARTED
        || this.state == JsPlayerBridge.STATE_PAUSED || this.state == JsPlayerBridge.STATE_PLAYBACKCOMPLETED;
  }

  public final String getName() { return "MediaPlayer"; }

  public final int getId() { return this.id; }

  public final void setId(int id) { this.id = id; }

  public final void setUA(String userAgent) { this.userAgent = userAgent; }

  public final View getSurfaceView() { return this.surfaceView; }

  public final int getState() { return this.state; }

  public final void setStartOffset(int offset) { this.startOffset = offset; }

  public final void setSource(String url) {
    HashMap headers = new HashMap();
    if (this.userAgent != null)
      headers.put("User-Agent", this.userAgent);
    setSource(url, headers);
  }

  public final void setSource(String url, HashMap headers) {
    try {
      // reset returns the player to idle so a new data source can be set, whatever it was doing; a
      // pending start is dropped with it.
      this.player.reset();
      this.startPending = false;
      this.player.setDataSource(this.context, Uri.parse(url), headers);
      setState(JsPlayerBridge.STATE_INITIALIZED);
      // prepareAsync returns at once and onPrepared or onError follows; setSource then start gives
      // INITIALIZED, PREPARING, then PREPARED and STARTED from onPrepared.
      this.player.prepareAsync();
      setState(JsPlayerBridge.STATE_PREPARING);
    } catch (Exception e) {
      fail(JsPlayerBridge.ERROR_INVALIDURL, e);
    }
  }

  public final void start() {
    // The start is deferred because MediaPlayer does not allow start during preparation.
    if (this.state == JsPlayerBridge.STATE_PREPARING) {
      this.startPending = true;
      return;
    }
    try {
      this.player.start();
      setState(JsPlayerBridge.STATE_STARTED);
    } catch (Exception e) {
      fail(JsPlayerBridge.ERROR_START, e);
    }
  }

  public final void pause() {
    try {
      this.player.pause();
      setState(JsPlayerBridge.STATE_PAUSED);
    } catch (Exception e) {
      fail(JsPlayerBridge.ERROR_PAUSE, e);
    }
  }

  public final void seek(int position) {
    try {
      this.player.seekTo(position);
    } catch (Exception e) {
      fail(JsPlayerBridge.ERROR_SEEK, e);
    }
  }

  public final void stop() {
    try {
      this.player.stop();
      setState(JsPlayerBridge.STATE_STOPPED);
    } catch (Exception e) {
      fail(JsPlayerBridge.ERROR_STOP, e);
    }
  }

  public final void release() {
    ((SurfaceView)this.surfaceView).getHolder().removeCallback(this);
    this.player.release();
    setState(JsPlayerBridge.STATE_END);
  }

  public final int getPosition() {
    return isPrepared() ? this.player.getCurrentPosition() : 0;
  }

  public final int getDuration() {
    return isPrepared() ? this.player.getDuration() : 0;
  }

  public final int getVideoWidth() {
    return isPrepared() ? this.player.getVideoWidth() : 0;
  }

  public final int getVideoHeight() {
    return isPrepared() ? this.player.getVideoHeight() : 0;
  }

  @Override
  public final void onPrepared(MediaPlayer mp) {
    setState(JsPlayerBridge.STATE_PREPARED);
    if (this.startOffset > 0) {
      mp.seekTo(this.startOffset);
      this.startOffset = 0;
    }
    if (this.startPending) {
      this.startPending = false;
      // Runs after the offset seek, so playback begins at the offset; the state is already
      // PREPARED, so start goes straight to the player.
      start();
    }
  }

  @Override
  public final void onCompletion(MediaPlayer mp) {
    setState(JsPlayerBridge.STATE_PLAYBACKCOMPLETED);
    this.events.onStreamEOS(this.id);
  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e("MediaPlayerAdapter", "onError what=" + what + ",extra=" + extra);
    this.state = JsPlayerBridge.STATE_ERROR;
    // Unsupported or malformed media maps to ERROR_DECODE and every other error to ERROR_GENERIC;
    // returning true stops MediaPlayer from also calling onCompletion.
    this.events.onPlayError(what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_MALFORMED
        ? JsPlayerBridge.ERROR_DECODE : JsPlayerBridge.ERROR_GENERIC);
    return true;
  }

  @Override
  public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    // Sizes are forwarded as they arrive and not cached; the getters query the player.
    this.events.onVideoSizeChanged(width, height);
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    this.player.setDisplay(holder);
  }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    // Detaching keeps the player from drawing to a surface that is going away; surfaceCreated
    // attaches the new one.
    this.player.setDisplay(null);
  }
}
