/*
 * Receives commands from the remote play service and moves each to the activity's UI thread as a
 * JsEvalTask, where the WebView is loaded.
 */
package com.rennevik.main;

import android.util.Log;

import com.rennevik.remote.RemoteCallbackStub;

final class RemotePlayCallback extends RemoteCallbackStub {

	private RemotePlayBridge bridge;

	RemotePlayCallback(RemotePlayBridge bridge) {
		this.bridge = bridge;
	}

	public final void onRemotePlayCmd(String cmd) {
		Log.e("JSRemotePlay", "IRPCallback is called (" + cmd + ")");
		this.bridge.getActivity().runOnUiThread(new JsEvalTask(cmd));
	}
}
