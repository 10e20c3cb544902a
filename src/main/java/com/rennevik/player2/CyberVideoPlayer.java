/*
 * Drives a VideoView as a player engine and reports state, size, end of stream and errors to a
 * PlayerEventHandler. Each control call wraps its work in a Runnable passed to runOnUiThread, so
 * it runs at once on the UI thread or is queued behind earlier posts from other threads. The state
 * changes inside that Runnable, so getState can lag a call just made from another thread. The
 * view's prepared, completion and error callbacks update the state and forward events. setUA only
 * affects later setSource calls, and a start offset is used only when a prepare completes.
 */
package com.rennevik.player2;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.rennevik.player.JsPlayerBridge;
import com.rennevik.player.PlayerEngine;
import com.rennevik.player.PlayerEventHandler;

import java.util.HashMap;

/**
 * The CyberPlayer engine, playing through the layout's BVideoView. The page calls it from its own
 * thread, so every call that drives the view runs on the UI thread, in the order it was made.
 */
public final class CyberVideoPlayer implements PlayerEngine, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  private final PlayerEventHandler events;
  private final VideoView videoView;
  private int id;
  private String userAgent;
  private int state = JsPlayerBridge.STATE_IDLE;
  private int startOffset = 0;
  private int videoWidth = 0;
  private int videoHeight = 0;

  public CyberVideoPlayer(PlayerEventHandler events, View videoView)
  {
    this.events = events;
    // The view passed in must be a VideoView, or this cast throws; the listeners are registered
    // once and stay for the engine's life.
    this.videoView = (VideoView)videoView;
    this.videoView.setOnPreparedListener(this);
    this.videoView.setOnCompletionListener(this);
    this.videoView.setOnErrorListener(this);
  }

  private void setState(int state) {
    this.state = state;
    this.events.onStateChange(state);
  }

  /**
   * Requires the view's context to be an Activity, since the cast throws otherwise.
   */
  private void onUiThread(Runnable task) {
    ((Activity)this.videoView.getContext()).runOnUiThread(task);
  }

  private void fail(int error, Exception e) {
    Log.e("CyberVideoPlayer", "error " + error + ": " + e);
    // Unlike setState, an error sets the state without onStateChange; only onPlayError is
    // reported.
    this.state = JsPlayerBridge.STATE_ERROR;
    this.events.onPlayError(error);
  }

  public final String getName() { return "CyberPlayer"; }

  public final int getId() { return this.id; }

  public final void setId(int id) { this.id = id; }

  public final void setUA(String userAgent) { this.userAgent = userAgent; }

  public final View getSurfaceView() { return this.videoView; }

  public final int getState() { return this.state; }

  public final void setStartOffset(int offset) { this.startOffset = offset; }

  public final int getVideoWidth() { return this.videoWidth; }

  public final int getVideoHeight() { return this.videoHeight; }

  public final void setSource(String url) {
    HashMap headers = new HashMap();
    // The header is added only when setUA gave a non-null value; otherwise the map stays empty.
    if (this.userAgent != null)
      headers.put("User-Agent", this.userAgent);
    setSource(url, headers);
  }

  public final void setSource(final String url, final HashMap headers) {
    onUiThread(new Runnable() {
      public void run() {
        try {
          videoView.setVideoURI(Uri.parse(url), headers);
          // PREPARING is reported only when setVideoURI returns without throwing; a bad URL goes
          // to fail with ERROR_INVALIDURL instead.
          setState(JsPlayerBridge.STATE_PREPARING);
        } catch (Exception e) {
          fail(JsPlayerBridge.ERROR_INVALIDURL, e);
        }
      }
    });
  }

  public final void start() {
    onUiThread(new Runnable() {
      public void run() {
        videoView.start();
        setState(JsPlayerBridge.STATE_STARTED);
      }
    });
  }

  public final void pause() {
    onUiThread(new Runnable() {
      public void run() {
        videoView.pause();
        setState(JsPlayerBridge.STATE_PAUSED);
      }
    });
  }

  public final void seek(final int position) {
    onUiThread(new Runnable() {
      public void run() {
        // Seeking leaves the state unchanged.
        videoView.seekTo(position);
      }
    });
  }

  public final void stop() {
    stopPlayback(JsPlayerBridge.STATE_STOPPED);
  }

  public final void release() {
    stopPlayback(JsPlayerBridge.STATE_END);
  }

  /**
   * stop and release share this path and differ only in the final state, STOPPED or END.
   */
  private void stopPlayback(final int state) {
    onUiThread(new Runnable() {
      public void run() {
        videoView.stopPlayback();
        setState(state);
      }
    });
  }

  public final int getPosition() {
    // Read directly on the calling thread, not through runOnUiThread.
    return this.videoView.getCurrentPosition();
  }

  public final int getDuration() {
    return this.videoView.getDuration();
  }

  @Override
  public final void onPrepared(MediaPlayer mp) {
    setState(JsPlayerBridge.STATE_PREPARED);
    // The offset is applied once and cleared, so a later prepare starts from zero unless
    // setStartOffset is called again; an offset of 30000 seeks to 30 s.
    if (this.startOffset > 0) {
      this.videoView.seekTo(this.startOffset);
      this.startOffset = 0;
    }
    // The size is cached here, so getVideoWidth and getVideoHeight return 0 until the first
    // prepare completes.
    this.videoWidth = mp.getVideoWidth();
    this.videoHeight = mp.getVideoHeight();
    this.events.onVideoSizeChanged(this.videoWidth, this.videoHeight);
  }

  @Override
  public final void onCompletion(MediaPlayer mp) {
    setState(JsPlayerBridge.STATE_PLAYBACKCOMPLETED);
    this.events.onStreamEOS(this.id);
  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e("CyberVideoPlayer", "onError what=" + what + ",extra=" + extra);
    this.state = JsPlayerBridge.STATE_ERROR;
    this.events.onPlayError(JsPlayerBridge.ERROR_GENERIC);
    // Returning true marks the error handled, so VideoView shows no dialog of its own and does not
    // go on to onCompletion; every error maps to ERROR_GENERIC.
    return true;
  }
}
