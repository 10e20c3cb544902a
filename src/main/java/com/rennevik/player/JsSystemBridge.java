/*
 * Gives page script device and app facts and control of the music-stream volume, read on demand
 * from the Android context. Volume is exchanged as a 0 to 100 percentage: setVolume converts it to
 * stream steps and caches the level, and getVolume returns the cached value.
 */
package com.rennevik.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;

import com.rennevik.main.CommonUtils;
import com.rennevik.main.HomeActivity;

public final class JsSystemBridge {
    public static final int jsAPIVersion = 1;
    private final Context context;
    private AudioManager audioManager = null;
    private int volumeLevel;
    /**
     * Static and public, so all instances share it; nothing here assigns it, so it stays null
     * unless set from outside this class.
     */
    public static String servicePort = null;

    public JsSystemBridge(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The context must be a HomeActivity, or the cast fails.
     */
    public final void exitApp() {
        ((HomeActivity) this.context).exitApp();
    }

    public final int getJsAPIVersion() {
        return jsAPIVersion;
    }

    public final String getLeServicePort() {
        return servicePort;
    }

    public final String getLocalServerPort() {
        // Read through CommonUtils.getMetaData under the key HTTPD_PORT.
        return CommonUtils.getMetaData(this.context, "HTTPD_PORT");
    }

    public final String getModel() {
        return Build.MODEL;
    }

    public final String getPackageName() {
        return this.context.getApplicationContext().getPackageName();
    }

    /**
     * Falls back to "1.0" if the package lookup throws; a package with no version name returns
     * null.
     */
    public final String getVersion() {
        String version = "1.0";
        try {
            String packageName = getPackageName();
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            return version;
        } catch (Exception e) {
        }
        return version;
    }

    public final int getVolume() {
        // A nonzero level is cached, but a zero level is recomputed on each call. Example: 7 of 15
        // gives 7*100/15 = 46.
        if ((this.volumeLevel == 0) && (this.audioManager != null)) {
            int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.volumeLevel = (volume * 100 / maxVolume);
        }
        return this.volumeLevel;
    }

    public final void setVolume(int level) {
        // Levels outside 0 to 100 are ignored and change nothing.
        if ((level > 100) || (level < 0)) return;
        if (this.audioManager != null) {
            int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division rounds down, so 50% of 15 steps sets 7. The cached level stays 50,
            // so getVolume reports 50 rather than 7*100/15 = 46.
            int volume = maxVolume * level / 100;
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            this.volumeLevel = level;
       }
    }

}
