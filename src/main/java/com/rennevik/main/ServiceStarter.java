/*
 * A Runnable that starts HttpdService with that same service instance as the context, so the start
 * can be posted to run later.
 */
package com.rennevik.main;

import android.content.Intent;

final class ServiceStarter implements Runnable {

	private HttpdService service;

	ServiceStarter(HttpdService httpdService) {
		this.service = httpdService;
	}

	final public void run() {
		Intent intent = new Intent(this.service, HttpdService.class);
		this.service.startService(intent);
	}
}
