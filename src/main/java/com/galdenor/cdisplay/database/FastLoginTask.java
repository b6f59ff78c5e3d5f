/*
 * Logs the client in with the stored key only when isLoggedIn reports 0. Otherwise it marks
 * success and done at once and wakes the waiting thread.
 */
package com.galdenor.cdisplay.database;

class FastLoginTask extends MegaClient.LoginTask {
	final MegaClient client;
	final String key;

	FastLoginTask(MegaClient client, String key) {
		client.super();
		this.client = client;
		this.key = key;
	}

	public void run() {
		if (client.isLoggedIn() == 0) {
			client.fastLogin(key, this);
		} else {
			synchronized (this) {
				success = true;
				done = true;
				notify();
			}
		}
	}
}
