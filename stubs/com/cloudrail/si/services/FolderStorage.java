/*
 * Part of the CloudRail stand-in: a cloud storage kept in a folder on this machine, under the
 * app's files folder in "cloud/<service>", or under the folder the system property
 * "cloudrail.folder" names. Its saved state is "<service>;<signed in>".
 */
package com.cloudrail.si.services;

import android.content.Context;

import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FolderStorage implements CloudStorage {

	public final String service;
	public final File folder;
	public boolean signedIn;

	public FolderStorage(Context context, String service) {
		this.service = service;
		String root = System.getProperty("cloudrail.folder");
		folder = new File(root != null ? new File(root) : new File(context.getFilesDir(), "cloud"), service);
	}

	@Override
	public void login() {
		// This stub only sets the flag, while CloudRail's login opens the service's sign-in page.
		signedIn = true;
	}

	public File file(String path) {
		if (!signedIn) {
			login();
		}
		return new File(folder, path);
	}

	@Override
	public void upload(String path, InputStream stream, long size, boolean overwrite) {
		File file = file(path);
		if (file.exists() && !overwrite) {
			throw new IllegalArgumentException("File exists: " + path);
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			// The size argument is ignored here and the whole stream is copied.
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public InputStream download(String path) {
		try {
			return new FileInputStream(file(path));
		} catch (IOException e) {
			throw new IllegalArgumentException("File not found: " + path);
		}
	}

	@Override
	public String saveAsString() {
		return service + ";" + signedIn;
	}

	@Override
	public void loadAsString(String savedState) throws ParseException {
		String[] parts = savedState.split(";");
		if (parts.length != 2 || !parts[0].equals(service)) {
			throw new ParseException("Not a saved state of " + service + ": " + savedState);
		}
		signedIn = Boolean.parseBoolean(parts[1]);
	}
}
