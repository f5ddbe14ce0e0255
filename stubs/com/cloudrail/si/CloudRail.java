/*
 * Stand-in for the CloudRail library: the storages it reaches can't be from here, so its
 * services keep their files in a folder on this machine, and sign-in always succeeds.
 */
package com.cloudrail.si;

import android.content.Intent;

public final class CloudRail {

	public static String appKey;

	public static void setAppKey(String key) {
		appKey = key;
	}

	/** The browser's answer to a sign-in; nothing waits for one here. */
	public static void setAuthenticationResponse(Intent intent) {
	}
}
