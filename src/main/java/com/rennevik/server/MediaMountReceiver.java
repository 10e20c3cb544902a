/*
 * On a media-mounted broadcast, passes the mount's data URI string to the server's channel API to
 * load a local channel file.
 */
package com.rennevik.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Imports channel.txt from a medium as it is mounted.
 */
final class MediaMountReceiver extends BroadcastReceiver {
    private final WebServer server;

    MediaMountReceiver(WebServer server) {
        this.server = server;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other actions, and intents without data, are ignored.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) && intent.getData() != null) {
            server.channelApi.loadLocalChannel(intent.getDataString());
        }
    }
}
