/*
 * Stand-in for CloudRail's Dropbox service: a FolderStorage named "Dropbox".
 */
package com.cloudrail.si.services;

import android.content.Context;

public class Dropbox extends FolderStorage {

	public Dropbox(Context context, String appKey, String appSecret, String redirectUri, String state) {
		// The keys, redirect URI and state are ignored here, whereas CloudRail's Dropbox signs in
		// with them.
		super(context, "Dropbox");
	}
}
