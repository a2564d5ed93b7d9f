/*
 * The directory is created at construction; getFileForUrl only computes a name and never touches
 * the disk, so callers write and test the file themselves.
 */
package com.zenmeren.commons.cache;

import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.MD5Utils;

import java.io.File;

/**
 * Maps URLs to files of one directory. The same URL always gives the same file: the MD5 of the URL
 * plus the extension of its last path segment. The file exists only once someone has written it.
 */
public class GenericFileCache {

	private final File cacheDir;

	public GenericFileCache(File cacheDir) {
		this.cacheDir = cacheDir;
		// An existing directory is left as it is.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFileForUrl(String url) {
		String name = MD5Utils.calculateMD5(url);
		String extension = FileUtils.getExtension(url);
		// Only a plain short extension is kept ("jpg", "zip"); anything else would be part of a path or query.
		if (extension != null && extension.matches("[A-Za-z0-9]{1,5}")) {
			name += "." + extension;
		}
		return new File(cacheDir, name);
	}
}
