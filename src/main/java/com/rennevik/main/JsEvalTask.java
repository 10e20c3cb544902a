/*
 * A Runnable for the UI thread that puts the payload into RemotePlayBridge's script template and
 * loads it as a javascript: URL in the bridge's static WebView.
 */
package com.rennevik.main;

import android.util.Log;

final class JsEvalTask implements Runnable {

	private String payload;

	JsEvalTask(String payload) {
		this.payload = payload;
	}

	final public void run() {
		String url = "javascript:"
				+ String.format(RemotePlayBridge.scriptTemplate, this.payload);
		Log.e("JSRemotePlay", url);
		RemotePlayBridge.webView.loadUrl(url);
	}

}
