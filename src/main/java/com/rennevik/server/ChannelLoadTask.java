/*
 * Runs a channel-list download off the calling thread: the first argument is the URL handed to
 * ChannelManager.loadChannelFromUrl, and the result is always empty.
 */
package com.rennevik.server;

import android.os.AsyncTask;

/**
 * 异步线程来获取网络上的频道列表
 *
 */
final class ChannelLoadTask extends AsyncTask<String, String, String> {
	private ChannelManager channelManager;

	ChannelLoadTask(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	@Override
	protected final String doInBackground(String... params) {
		ChannelManager.loadChannelFromUrl(channelManager, params[0]);
		return "";
	}
}
