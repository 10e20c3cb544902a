/*
 * Checks, under Robolectric, that the page's AndroidRemotePlay JavaScript interface sends property
 * sets and reads to the bound remote-play service. It also checks that a command the service
 * pushes back is loaded into the web view as a javascript: URL built from
 * RemotePlayBridge.scriptTemplate, and that after a disconnect the bridge no longer reaches the
 * service.
 */
package com.rennevik.main;

import static com.rennevik.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.rennevik.remote.RemoteCallback;
import com.rennevik.standin.RemotePlayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayBridgeTest {

    @Test
    public void bridgeTalksToTheRemotePlayServiceOverItsBinder() throws Exception {
        RemotePlayServer service = launcherMode();
        HomeActivity a = launchAndLoad();
        RemotePlayBridge bridge = (RemotePlayBridge) shadowOf(webView(a)).getJavascriptInterface("AndroidRemotePlay");
        // The service's private callback field is read by reflection; registerCallback is what
        // fills it.
        RemoteCallback registered = ReflectionHelpers.getField(service, "callback");
        assertNotNull(registered);
        assertFalse("the callback crosses the binder", registered instanceof RemotePlayCallback);

        assertTrue(fromPage(bridge, "setProperty", "volume", "30"));
        assertEquals("30", fromPage(bridge, "getProperty", "volume"));
        assertNull(fromPage(bridge, "getProperty", "other"));

        String cmd = "{\"cmd\":\"Init\",\"url\":\"http://tv/a.mp4\"}";
        fromPage(bridge, "sendKavaEvent", cmd);
        // The loaded URL is checked only after the main looper's queued tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:" + String.format(RemotePlayBridge.scriptTemplate, cmd), lastUrl(a));

        // The first bound connection is treated as the bridge's, and calling onServiceDisconnected
        // by hand simulates the service going away.
        ServiceConnection connection = shadowOf(app()).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName("com.rennevik.remoteplay", "RPService"));
        // After the disconnect, a set returns false, a get returns null and events are dropped.
        // The service still holding "30" shows that "40" never reached it.
        assertFalse(fromPage(bridge, "setProperty", "volume", "40"));
        assertNull(fromPage(bridge, "getProperty", "volume"));
        fromPage(bridge, "sendKavaEvent", cmd);
        assertEquals("30", service.queryValue("volume"));
    }
}
