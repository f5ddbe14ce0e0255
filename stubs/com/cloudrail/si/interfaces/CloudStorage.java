/*
 * Stand-in for CloudRail's CloudStorage: the calls the app makes on a cloud storage.
 */
package com.cloudrail.si.interfaces;

import com.cloudrail.si.exceptions.ParseException;

import java.io.InputStream;

public interface CloudStorage {

	void login();

	void upload(String path, InputStream stream, long size, boolean overwrite);

	InputStream download(String path);

	String saveAsString();

	void loadAsString(String savedState) throws ParseException;
}
