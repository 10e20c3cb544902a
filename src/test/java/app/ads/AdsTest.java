package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennevik.videos.R;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void resourceFinderResolvesTheAppsResourcesByName() {
        ResourceFinder finder = ResourceFinder.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(R.layout.splashscreen, finder.getLayoutId("splashscreen"));
        assertEquals(R.id.tipText, finder.getIdId("tipText"));
        assertEquals(R.drawable.tipicon, finder.getDrawableId("tipicon"));
        assertEquals(R.string.linkdown, finder.getStringId("linkdown"));
        assertEquals(0, finder.getStringId("no_such_string"));
    }

    @Test
    public void adLoadsFailWithoutAnAdService() throws Exception {
        AdLoader loader = new AdLoader();
        assertEquals(LoadResult.FAIL, loader.loadAd(new AdRequest()));
        loader.loadAdAsync(new AdRequest(), null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugLogWritesOnlyWhenEnabled() {
        DebugLog.enabled = false;
        DebugLog.logError("Ads", "hidden");
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        DebugLog.enabled = true;
        IOException boom = new IOException("boom");
        DebugLog.logErrorWithStack("Ads", "x", boom);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        assertEquals("java.io.IOException: boom:  [x]", logs.get(0).msg);
        assertEquals(1 + boom.getStackTrace().length, logs.size());
        assertEquals("        at\t " + boom.getStackTrace()[0], logs.get(1).msg);
        DebugLog.enabled = false;
    }
}
