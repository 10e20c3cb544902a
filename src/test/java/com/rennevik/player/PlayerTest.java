/*
 * Drives the AndroidPlayer bridge through its two engines: one on MediaPlayer with the view
 * surfaceView1, one on the VideoView BVideoView. The bridge talks to the page by loading
 * javascript: URLs into the web view, and each expected state or error number is read from the
 * last such URL. The screen qualifier fixes the display at 960 by 540, which every layout number
 * below is measured against. ShadowMediaPlayer answers for the decoder, and the live MediaPlayer
 * is reached through private fields by reflection.
 */
package com.rennevik.player;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.rennevik.main.HomeActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
public class PlayerTest {
    private HomeActivity activity;
    private JsPlayerBridge player;

    @Before
    public void launchPage() throws Exception {
        activity = launchAndLoad();
        player = (JsPlayerBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidPlayer");
        // the decoder knows every test source as a one-minute video, prepared 100 ms after it is asked
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    /**
     * Reports are posted to the main thread, so the looper is idled before the last URL the web
     * view loaded is read.
     */
    private String heard() {
        shadowOf(Looper.getMainLooper()).idle();
        return lastUrl(activity);
    }

    private View view(String id) {
        return activity.findViewById(activity.getResourceId("id", id));
    }

    /**
     * The bridge's field player holds the engine, and the engine's own field player holds the
     * MediaPlayer, so two reflective reads are needed.
     */
    private MediaPlayer mediaPlayer() {
        Object engine = ReflectionHelpers.getField(player, "player");
        return ReflectionHelpers.getField(engine, "player");
    }

    @Test
    public void createReusesTheEngineByNameAndCallsWithoutOneAnswerEmpty() {
        // Before any create there is no engine, so reads answer null or -1 and writes answer false
        // instead of throwing.
        assertNull(player.getProperty("url"));
        assertEquals(-1, player.getPropertyInt("state"));
        assertFalse(player.setProperty("url", "http://tv/a.mp4"));
        assertFalse(player.setPropertyInt("scalingMode", 0));

        // Creating CyberPlayer twice answers 1 both times, which shows an engine is found by name
        // rather than built anew on each call.
        assertEquals(1, player.create("CyberPlayer"));
        assertEquals(1, player.create("CyberPlayer"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view("BVideoView").getVisibility());
        // Switching to MediaPlayer answers 2 and reports state 8 to the page, and surfaceView1
        // becomes visible in place of BVideoView.
        assertEquals(2, player.create("MediaPlayer"));
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(8);", heard());
        assertEquals(View.VISIBLE, view("surfaceView1").getVisibility());
        // A name that matches neither engine also answers 2.
        assertEquals(2, player.create("Other"));

        // destroy hides the surface and drops the display rectangle, which getProperty then
        // reports as null.
        player.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view("surfaceView1").getVisibility());
        assertNull(player.getProperty("displayRect"));
    }

    @Test
    public void mediaPlayerPlaysAndReportsToThePage() throws Exception {
        fromPage(player, "create", "MediaPlayer");
        // A position set before the url is kept and becomes the start point: once playback starts,
        // position reads 3000.
        fromPage(player, "setPropertyInt", "position", 3000);
        assertTrue(fromPage(player, "setProperty", "url", "http://tv/film.mp4"));
        assertEquals("http://tv/film.mp4", fromPage(player, "getProperty", "url"));
        assertEquals("http://tv/film.mp4", shadowOf(mediaPlayer()).getSourceUri().toString());
        // Right after the url is set the state is STATE_PREPARING, because the provider in
        // launchPage delays preparation by 100 ms.
        assertEquals(JsPlayerBridge.STATE_PREPARING, (int) fromPage(player, "getPropertyInt", "state"));
        fromPage(player, "start");
        // After the 100 ms preparation the queued start runs and the page hears state 2, with
        // duration 60000 from the media info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(2);", heard());
        assertEquals(JsPlayerBridge.STATE_STARTED, (int) fromPage(player, "getPropertyInt", "state"));
        assertEquals(60000, (int) fromPage(player, "getPropertyInt", "duration"));
        assertEquals(3000, (int) fromPage(player, "getPropertyInt", "position"));

        fromPage(player, "seek", 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, (int) fromPage(player, "getPropertyInt", "position"));
        fromPage(player, "pause");
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(3);", heard());
        fromPage(player, "start");
        shadowOf(Looper.getMainLooper()).idle();
        // Completion reports end of stream, then the state reads STATE_PLAYBACKCOMPLETED.
        shadowOf(mediaPlayer()).invokeCompletionListener();
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportEOS(2);", heard());
        assertEquals(JsPlayerBridge.STATE_PLAYBACKCOMPLETED, (int) fromPage(player, "getPropertyInt", "state"));
        fromPage(player, "stop");
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(4);", heard());
        // A decoder error after stop still reaches the page as reportError(1).
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportError(1);", heard());
        // A media value that is not valid JSON is still answered with true.
        assertTrue(fromPage(player, "setProperty", "media", "{not json"));
    }

    @Test
    public void cyberPlayerPassesOnlyUserAgentAndReferer() throws Exception {
        fromPage(player, "create", "CyberPlayer");
        // The ua set here is sent as User-Agent when the url is set, and setting the url reports
        // state 9.
        fromPage(player, "setProperty", "ua", "KavaTV/2.0");
        fromPage(player, "setProperty", "url", "http://tv/live.m3u8");
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(9);", heard());
        VideoView video = (VideoView) view("BVideoView");
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("KavaTV/2.0", headers.get("User-Agent"));

        // From a media object only User-Agent and Referer reach the VideoView. Cookie is dropped,
        // and User-Agent becomes the web view's own string rather than the earlier ua value.
        fromPage(player, "setProperty", "media", "{\"uri\":\"http://tv/b.mp4\",\"httpHeaders\":{\"Referer\":\"http://tv/\",\"Cookie\":\"c=1\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        headers = ReflectionHelpers.getField(video, "mHeaders");
        Map<String, String> expected = new HashMap<>();
        expected.put("User-Agent", webView(activity).getSettings().getUserAgentString());
        expected.put("Referer", "http://tv/");
        assertEquals(expected, headers);
        assertEquals("http://tv/b.mp4", ReflectionHelpers.getField(video, "mUri").toString());

        // Firing the VideoView's prepared listener by hand reports state 1. Starting then reports
        // 2 and leaves the view in its START state.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(1);", heard());
        fromPage(player, "start");
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportState(2);", heard());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // A server-died error from the VideoView is reported to the page as 1, the same number the
        // MediaPlayer engine used.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals("javascript:if(window.Kava) Kava.mplayer.reportError(1);", heard());
    }

    @Test
    public void displayRectAndScalingModesPlaceTheVideo() {
        player.create("MediaPlayer");
        View surface = view("surfaceView1");
        MediaPlayer.OnVideoSizeChangedListener decoder = ReflectionHelpers.getField(mediaPlayer(), "mOnVideoSizeChangedListener");
        // A 640 by 480 frame on a 960 by 540 screen is fitted by height: 540 high, 540 * 4 / 3 =
        // 720 wide, and centred at x = (960 - 720) / 2 = 120.
        decoder.onVideoSizeChanged(mediaPlayer(), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, surface.getLayoutParams().width);
        assertEquals(540, surface.getLayoutParams().height);
        assertEquals(120f, surface.getX(), 0.5f);

        // Mode 0 stretches the surface to the full 960 width.
        player.setPropertyInt("scalingMode", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960, surface.getLayoutParams().width);
        // Mode 2 keeps the full 960 width but makes the surface 709 high, taller than the 540
        // screen.
        assertTrue(player.updateScalingMode(2, 640, 480));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960, surface.getLayoutParams().width);
        assertEquals(709, surface.getLayoutParams().height);
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // numbers with a decimal comma
        try {
            // Mode 1 must give the same 720 fit under a locale whose decimal separator is a comma.
            assertTrue(player.updateScalingMode(1, 640, 480));
        } finally {
            java.util.Locale.setDefault(locale);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, surface.getLayoutParams().width);

        // The rectangle reads as four screen fractions: width 0.25 * 960 = 240 and y 0.5 * 540 =
        // 270. The string is kept and returned unchanged by getProperty.
        player.setProperty("displayRect", "0.5:0.5:0.25:0.25");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.5:0.5:0.25:0.25", player.getProperty("displayRect"));
        assertEquals(240, surface.getLayoutParams().width);
        assertEquals(270f, surface.getY(), 0.5f);
        // Once a display rectangle is set, changing the scaling mode leaves the 240 width alone,
        // though the mode itself is stored and read back.
        player.setPropertyInt("scalingMode", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(240, surface.getLayoutParams().width);
        assertEquals(1, player.getPropertyInt("scalingMode"));
    }
}
