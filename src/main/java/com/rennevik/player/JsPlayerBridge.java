/*
 * Lets page script drive one native video player. create picks an engine by name, the property
 * setters give it a source or geometry, and start, pause, seek and stop pass straight through.
 * Only one PlayerEngine is held at a time; each call except create logs and returns a default
 * while it is null. Geometry is a "left:top:width:height" string of window fractions, applied on
 * the UI thread through DisplayRectUpdater, and scaling modes 0 to 3 derive such a string from the
 * video size. Engine callbacks go to PlayerEventHandler, which reports to the page and reapplies
 * scaling when the video size changes.
 */
package com.rennevik.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.rennevik.kava.KavaWebView;
import com.rennevik.player2.CyberVideoPlayer;
import com.rennevik.player2.MediaPlayerAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class JsPlayerBridge
{
  public static final int ERROR_DECODE = 7;
  public static final int ERROR_GENERIC = 1;
  public static final int ERROR_INVALIDOBJ = 5;
  public static final int ERROR_INVALIDPARAM = 6;
  public static final int ERROR_INVALIDURL = 4;
  public static final int ERROR_NORESOURCE = 2;
  public static final int ERROR_PASRSE = 3;
  public static final int ERROR_PAUSE = 9;
  public static final int ERROR_SEEK = 10;
  public static final int ERROR_START = 8;
  public static final int ERROR_STOP = 11;
  /**
   * State codes do not follow playback order (STATE_PREPARING is 9 while STATE_PREPARED is 1), so
   * compare them only for equality.
   */
  public static final int STATE_BUFFERING = 5;
  public static final int STATE_END = 8;
  public static final int STATE_ERROR = -1;
  public static final int STATE_IDLE = 0;
  public static final int STATE_INITIALIZED = 6;
  public static final int STATE_PAUSED = 3;
  public static final int STATE_PLAYBACKCOMPLETED = 7;
  public static final int STATE_PREPARED = 1;
  public static final int STATE_PREPARING = 9;
  public static final int STATE_STARTED = 2;
  public static final int STATE_STOPPED = 4;
  public static final String TAG = "JSPlayer";
  private final AudioManager audioManager;
  /**
   * Package-visible for the helper runnables and PlayerEventHandler; it is cast to Activity
   * throughout, so it must be one.
   */
  final Context context;
  private final PlayerEventHandler eventListener;
  private String url = "";

  /**
   * Mode 0 stretches to the whole window, 1 fits inside it, and 2 and 3 fill it; it starts at 1
   * and destroy resets it to 1.
   */
  int scalingMode;
  /**
   * Holds only rectangles set explicitly, not those from scaling modes; while it differs from the
   * full window, scaling-mode rectangles are refused.
   */
  private String displayRect = "0:0:1:1";
  private PlayerEngine player = null;
  private final View surfaceView;
  private final String userAgent;
  private final View videoView;
  /**
   * Package-visible so LoadUrlRunnable and ClearCacheRunnable-style helpers can act on it from the
   * UI thread.
   */
  final KavaWebView webView;

  public JsPlayerBridge(Context context, KavaWebView webView)
  {
    this.scalingMode = 1;
    

    this.context = context;
    this.webView = webView;
    // Views are found by name in the host's R class, so the layout must contain these ids.
    this.videoView = ((Activity)this.context).findViewById(
            findResourceId("id", "BVideoView"));
    this.surfaceView = ((Activity)this.context).findViewById(
            findResourceId("id", "surfaceView1"));
    this.eventListener = new PlayerEventHandler(this);
    this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
    // Read once here and used as the default for every engine and for media sources that bring no
    // User-Agent header.
    this.userAgent = this.webView.getSettings().getUserAgentString();
  }

  // Looks up a resource id in the host application's R class by reflection.
  private int findResourceId(String resourceType, String resourceName) {
    String packageName = this.context.getApplicationContext().getPackageName();
    int id = 0;
    try {
      // The nested class is named in binary form, such as R$id; any failure leaves id at 0.
      Class resourceClass = Class.forName(packageName + ".R$" + resourceType);
      Field field = resourceClass.getField(resourceName);
      // The field is static, so the object passed to getInt is ignored.
      id = field.getInt(resourceClass);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return id;
  }

  /**
   * Parses a "left:top:width:height" string and posts it to the engine's surface view. Explicit
   * rectangles (fromScalingMode false) are stored in displayRect; scaling-mode ones are applied
   * but not stored, so getProperty keeps reporting the last explicit one.
   */
  private void applyDisplayRect(String rect, boolean fromScalingMode) {
    // A custom rectangle overrides scaling: scaling-mode requests are dropped until a rectangle of
    // 0:0:1:1 is set again.
    if ((!this.displayRect.equals("0:0:1:1")) && (fromScalingMode)) {
      Log.e("JSPlayer", "setScallingMode is not supported when DisplayRect property is not 0:0:1:1.");
      return;
    }

    // Example: "0.1:0.2:0.5:0.5" gives left 0.1, top 0.2, width 0.5 and height 0.5; a string with
    // any other number of parts is rejected before anything changes.
    String[] parts = rect.split(":");
    if (parts.length != 4) {
      Log.e("JSPlayer", rect + " is not valid parameter!");
      return;
    }

    if (!fromScalingMode) {
      this.displayRect = rect;
    }
    float left = Float.parseFloat(parts[0]);
    float top = Float.parseFloat(parts[1]);
    float width = Float.parseFloat(parts[2]);
    float height = Float.parseFloat(parts[3]);

    // Uses the current engine's view, so player must be non-null here; the public callers check it
    // first.
    View view = this.player.getSurfaceView();

    ((Activity)this.context).runOnUiThread(new DisplayRectUpdater(this, view, width, height, left, top));
  }

  /**
   * Stores the mode, then derives a rectangle from the window and video sizes and applies it as a
   * scaling-mode rectangle. A zero video side is taken as the window's, which gives a scale of 1
   * on that axis. An unknown mode applies nothing, and the result is true in every case.
   */
  final boolean updateScalingMode(int mode, int videoWidth, int videoHeight) {
    this.scalingMode = mode;
    int windowWidth = ((Activity)this.context).getWindow().getDecorView().getWidth();
    int windowHeight = ((Activity)this.context).getWindow().getDecorView().getHeight();

    if (videoWidth == 0)
      videoWidth = windowWidth;
    if (videoHeight == 0)
      videoHeight = windowHeight;
    // Scale that matches the window on each axis; a 1280x720 video in a 1920x1200 window gives 1.5
    // and about 1.667.
    float widthScale = (float) windowWidth / videoWidth;
    float heightScale = (float) windowHeight / videoHeight;
    switch (this.scalingMode) {
    // Stretch: the full window, whatever the aspect ratio.
    case 0:
      applyDisplayRect("0:0:1:1", true);
      break;
    case 1:
      // Fit: the smaller scale keeps the whole picture visible. In the example, 1.5 makes the
      // video 1920x1080, giving left 0, top (1200-1080)/2/1200 = 0.05, width 1 and height 0.9.
      float fitScale = Math.min(widthScale, heightScale);
      // Locale.US keeps "." as the decimal mark, so applyDisplayRect can split the string and
      // parse it back on any device locale.
      applyDisplayRect(String.format(Locale.US, "%f:%f:%f:%f", (windowWidth - videoWidth * fitScale) / 2.0F / windowWidth, (windowHeight - videoHeight * fitScale) / 2.0F / windowHeight, videoWidth * fitScale / windowWidth, videoHeight * fitScale / windowHeight), true);

      break;
    case 2:

      // Fill: the larger scale covers the window and overflows one axis. In the example, 1.667
      // makes the video about 2133x1200, giving left about -0.056 and width about 1.111.
      float fillScale = Math.max(widthScale, heightScale);
      float fillLeft = (windowWidth - videoWidth * fillScale) / 2.0F / windowWidth;
      float fillTop = (windowHeight - videoHeight * fillScale) / 2.0F / windowHeight;
      float fillWidth = videoWidth * fillScale / windowWidth;
      float fillHeight = videoHeight * fillScale / windowHeight;
      // When the two axis scales differ by more than 0.01, the rectangle moves down by 0.02 of the
      // window height and loses that much height, so a height of 1.0 becomes 0.98.
      if (Math.abs(widthScale - heightScale) > 0.01D) {
        fillTop += 0.02F;
        fillHeight -= 0.02F;
      }
      applyDisplayRect(String.format(Locale.US, "%f:%f:%f:%f", fillLeft, fillTop, fillWidth, fillHeight), true);

      break;
    case 3:
      // Same scale and offsets as mode 2; only the height adjustment differs.
      float cropScale = Math.max(widthScale, heightScale);
      float cropLeft = (windowWidth - videoWidth * cropScale) / 2.0F / windowWidth;
      float cropTop = (windowHeight - videoHeight * cropScale) / 2.0F / windowHeight;
      float cropWidth = videoWidth * cropScale / windowWidth;
      float cropHeight = videoHeight * cropScale / windowHeight;
      if (Math.abs(widthScale - heightScale) > 0.01D) {
        cropTop += 0.02F;
        // Height also loses 90/(windowHeight-180); for a 1200-pixel window that is about 0.088
        // plus 0.02, so a height of 1.0 becomes about 0.892.
        cropHeight = cropHeight - 90.0F / (windowHeight - 180) - 0.02F;
      }
      applyDisplayRect(String.format(Locale.US, "%f:%f:%f:%f", cropLeft, cropTop, cropWidth, cropHeight), true);
    }

    return true;
  }

  /**
   * Returns 1 for the name CyberPlayer, 2 for any other name, or -1 if building the engine throws.
   * Asking again for the engine already in use returns its id without rebuilding it. Audio focus
   * for the music stream is requested on every call.
   */
  public final int create(String name)
  {
    if (this.audioManager != null) {
      this.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    int id = -1;
    if (this.player != null) {
      if (name.equals(this.player.getName()))
        return this.player.getId();
      // The old engine is released and cleared before the new one is built, so a failed build
      // leaves player null.
      this.player.release();
      this.player = null;
    }
    if ("CyberPlayer".equals(name)) {
      try {
        this.player = new CyberVideoPlayer(this.eventListener, this.videoView);
        id = 1;
      } catch (Exception e) {
        Log.e("JSPlayer", "Create CyberPlayer Failed.");

        return id;
      }
    }
    else {
      try {
        this.player = new MediaPlayerAdapter(this.context, 
            this.eventListener, this.surfaceView);
        id = 2;
      } catch (Exception e) {
        Log.e("JSPlayer", "Create VideoPlayer Failed.");
        return id;
      }
    }
    // The bridge assigns the id, and the default user agent is set before any source is given.
    this.player.setId(id);
    this.player.setUA(this.userAgent);

    // Showing the surface is a view change, so it goes through runOnUiThread.
    View view = this.player.getSurfaceView();
    ((Activity)this.context).runOnUiThread(new ShowSurfaceRunnable(view));
    return id;
  }

  /**
   * Hides the surface, puts the rectangle, scaling mode and url back to their start values, then
   * releases the engine.
   */
  public final void destroy() {
    if (this.player == null) {
      Log.e("JSPlayer", "destroy: player instance is null");
    } else {
      View view = this.player.getSurfaceView();
      ((Activity)this.context).runOnUiThread(new HideSurfaceRunnable(view));
      // Must come before release, because applyDisplayRect reads the engine's surface view.
      applyDisplayRect("0:0:1:1", false);
      this.scalingMode = 1;
      this.url = "";
      this.player.release();
      this.player = null;
    }
  }

  /**
   * Returns null with no engine, the stored string for displayRect or url, and an empty string for
   * any other key.
   */
  public final String getProperty(String key)
  {
    if (this.player == null) {
      Log.e("JSPlayer", "getProperty: player instance is null");
      return null;
    }
    String value = "";
    if (key.equals("displayRect"))
      value = this.displayRect;
    else if (key.equals("url")) {
      value = this.url;
    }
    return value;
  }

  /**
   * Returns -1 with no engine and 0 for unknown keys; for the state key, -1 is also STATE_ERROR.
   * Position, duration and state are read live from the engine.
   */
  public final int getPropertyInt(String key)
  {
    if (this.player == null) {
      Log.e("JSPlayer", "getPropertyInt: player instance is null");
      return -1;
    }
    int value = 0;
    if (key.equals("position"))
      value = this.player.getPosition();
    else if (key.equals("duration"))
      value = this.player.getDuration();
    else if (key.equals("state"))
      value = this.player.getState();
    else if (key.equals("scalingMode")) {
      value = this.scalingMode;
    }
    return value;
  }

  public final void pause() {
    if (this.player == null)
      Log.e("JSPlayer", "pause: player instance is null");
    else
      this.player.pause();
  }

  public final void seek(int position) {
    if (this.player == null)
      Log.e("JSPlayer", "seek: player instance is null");
    else
      this.player.seek(position);
  }

  /**
   * Returns false only when there is no engine; unknown keys and failed media parsing still return
   * true.
   */
  public final boolean setProperty(String key, String value)
  {
    if (this.player == null) {
      Log.e("JSPlayer", "setProperty: player instance is null");
      return false;
    }
    if (key.equals("url")) {
      // The url is kept for getProperty and handed to the engine as its source.
      this.url = value;
      this.player.setSource(value);
    } else if (key.equals("displayRect")) {
      applyDisplayRect(value, false);
    } else if (key.equals("ua")) {
      this.player.setUA(value);
    } else if (key.equals("media")) {
      Log.e("JSPlayer", "media: " + key);
      HashMap<String, String> headers = new HashMap<String, String>();
      try {
        // Expects JSON such as {"uri": ..., "httpHeaders": {"User-Agent": ..., "Referer": ...}}. A
        // missing uri or malformed text throws before setSource, and the exception is caught and
        // logged.
        JSONObject media = new JSONObject(value);
        String uri = media.getString("uri");
        // User-Agent is always sent, defaulting to the web view's, and Referer only when given;
        // any other header names are ignored.
        String userAgent = this.userAgent;
        String referer = null;
        if (media.has("httpHeaders")) {
          JSONObject httpHeaders = media.getJSONObject("httpHeaders");
          if (httpHeaders.has("User-Agent")) {
            userAgent = httpHeaders.getString("User-Agent");
          }
          if (httpHeaders.has("Referer")) {
            referer = httpHeaders.getString("Referer");
          }

        }

        headers.put("User-Agent", userAgent);
        if (referer != null) {
          headers.put("Referer", referer);
        }
        // Unlike the url key, this leaves the stored url unchanged, so getProperty("url") keeps
        // its earlier value.
        this.player.setSource(uri, headers);
      } catch (Exception e) {
        Log.e("JSPlayer", "Error to parse json string " + value);
      }

    }

    return true;
  }

  /**
   * scalingMode recomputes geometry from the engine's current video size, and position sets a
   * start offset rather than seeking. Unknown keys are ignored, and the result is false only when
   * there is no engine.
   */
  public final boolean setPropertyInt(String key, int value)
  {
    if (this.player == null) {
      Log.e("JSPlayer", "getPropertyInt: player instance is null");
      return false;
    }

    if (key.equals("scalingMode")) {
      // Kept even if applyDisplayRect refuses the rectangle, so getPropertyInt reports the
      // requested mode.
      this.scalingMode = value;
      updateScalingMode(value, this.player.getVideoWidth(), this.player.getVideoHeight());
    } else if (key.equals("position")) {
      this.player.setStartOffset(value);
    }
    return true;
  }

  public final void start() {
    if (this.player == null)
      Log.e("JSPlayer", "start: player instance is null");
    else
      this.player.start();
  }

  public final void stop() {
    if (this.player == null)
      Log.e("JSPlayer", "stop: player instance is null");
    else
      this.player.stop();
  }
}
