/*
 * Binds to the remote play service and lets callers read and set properties and start a session,
 * returning null or false while no service is connected. The connection and callback objects each
 * hold this bridge; on connect the service field is set and the callback registered, and commands
 * sent back are run in the WebView through scriptTemplate. The WebView field is static, so the
 * latest bridge constructed sets the view each JsEvalTask uses.
 */
package com.rennevik.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.rennevik.kava.KavaWebView;
import com.rennevik.remote.RemoteCallback;
import com.rennevik.remoteplay.RemotePlayService;

public final class RemotePlayBridge {

	/**
	 * Set by RemotePlayConnection on connect and cleared on disconnect; null until the bind
	 * completes, which happens after the constructor returns.
	 */
	RemotePlayService service;

	private final ServiceConnection connection = new RemotePlayConnection(this);

	final RemoteCallback callback = new RemotePlayCallback(this);

	private final Context context;

	static KavaWebView webView = null;
	/**
	 * The payload replaces %s inside single quotes. If the page defines remotePlayEventHandler it
	 * gets the event; otherwise only an Init command navigates to the dmr page with the payload
	 * URL-encoded, and other commands are logged and dropped.
	 */
	static String scriptTemplate = "(function(){"
			+ "    var parameter = '%s';"
			+ "    if(window.Kava && Kava.remotePlayEventHandler && typeof(Kava.remotePlayEventHandler)==\"function\"){ "
			+ "        var event = {\"eventName\":\"RpEventCmd\",\"parameter\":parameter};"
			+ "        Kava.remotePlayEventHandler(event);" + "    }else{ "
			+ "        var para = window.JSON.parse(parameter);"
			+ "        if(para && para.cmd ==\"Init\"){ "
			+ "            var encodedParameter = encodeURIComponent(parameter);"
			+ "            window.location.href=\"file:///data/data/com.rennevik.kavalauncher/files/Html/dmr/dmr.html?eventName=RpEventCmd&parameter=\"+encodedParameter; "
			+ "        }else{"
			+ "            console.log('dmr player is not ready, command ' + para.cmd + ' is ignored'); " 
			+ "        }" 
			+ "    }" 
			+ "})();";

	public RemotePlayBridge(Context context, KavaWebView webView) {
		this.context = context;
		RemotePlayBridge.webView = webView;
		Intent intent = new Intent("com.rennevik.remoteplay.RPService");
		this.context.bindService(intent, this.connection,
				Context.BIND_AUTO_CREATE);
	}

	/** Called from the activity's onDestroy; not public, so the page can't reach it. */
	final void unbind() {
		this.context.unbindService(this.connection);
	}

	/**
	 * Assumes the context is an Activity; the callback uses it for runOnUiThread.
	 */
	protected final Activity getActivity() {
		return (Activity) context;
	}

	public final String getProperty(String key) {
		String ret = null;

		if (this.service == null) {
			Log.e("JSRemotePlay", "mServiceInstance is null");
		} else {
			try {
				ret = this.service.queryValue(key);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public final void sendKavaEvent(String params) {
		if (this.service == null) {
			Log.e("JSRemotePlay", "mServiceInstance is null");
		} else {
			try {
				this.service.startSession(params);
			} catch (RemoteException e) {
				Log.e("JSRemotePlay", "sendRPUpdateEvent failed!");
			}
		}
	}

	public final boolean setProperty(String key, String value) {
		boolean ret = false;

		if (this.service == null) {
			Log.e("JSRemotePlay", "mServiceInstance is null");
		} else {
			try {
				ret = this.service.dispatchCommand(key, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}
