/*
 * Stand-in for CloudRail's GoogleDrive service: a FolderStorage named "GoogleDrive".
 */
package com.cloudrail.si.services;

import android.content.Context;

public class GoogleDrive extends FolderStorage {

	public GoogleDrive(Context context, String clientId, String clientSecret, String redirectUri, String state) {
		// The client id, secret and redirect are ignored here, whereas CloudRail signs in to
		// Google Drive with them.
		super(context, "GoogleDrive");
	}

	/** Sign-in through the browser, which the stand-in doesn't need. */
	public void useAdvancedAuthentication() {
	}
}
