/*
 * Static file helpers for path names, recursive delete, copy and move, used by the downloader and
 * the cache. The name helpers work on strings only and never touch the disk; getExtension and
 * getBaseName build on getFileName, which also cuts a URL's query and fragment. copyDirectory
 * recurses through copyFile, and moveFile falls back to copyFile when a rename fails.
 */
package com.zenmeren.commons.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes everything inside dir, and dir itself when deleteRoot is set.
	 * @return true when everything asked for is gone
	 */
	public static boolean deleteDirectory(File dir, boolean deleteRoot) {
		// A missing directory counts as already deleted.
		if (dir == null || !dir.exists()) {
			return true;
		}
		boolean ok = true;
		// listFiles gives null for a non-directory or an I/O error; then only the root is deleted,
		// when asked.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// A directory that is a symlink is deleted as a link and not entered, so nothing
				// it points to is removed. &= carries on after a failure so everything possible is
				// removed.
				ok &= child.isDirectory() && !isSymlink(child) ? deleteDirectory(child, true) : child.delete();
			}
		}
		if (deleteRoot) {
			ok &= dir.delete();
		}
		return ok;
	}

	private static boolean isSymlink(File file) {
		// A link's canonical path differs from its path under the parent's canonical path.
		try {
			// The parent is resolved first, so only the last element can make the canonical and
			// absolute forms differ.
			File candidate = new File(file.getParentFile().getCanonicalFile(), file.getName());
			return !candidate.getCanonicalFile().equals(candidate.getAbsoluteFile());
		} catch (IOException e) {
			// When the path cannot be resolved it counts as a link, so it is deleted rather than
			// entered.
			return true;
		}
	}

	/**
	 * The last segment of a path or URL ("http://h/a/b.zip?x=1" gives "b.zip").
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// Only URLs lose their query and fragment, since a local file name may contain '?' or '#'.
		if (path.contains("://")) {
			int cut = indexOfAny(path, "?#");
			if (cut >= 0) {
				path = path.substring(0, cut);
			}
		}
		// Both separators are accepted; with neither, slash is -1 and the whole string is
		// returned.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	/**
	 * The file name without its extension ("/a/b.tar.gz" gives "b.tar").
	 */
	public static String getBaseName(String path) {
		String name = getFileName(path);
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		// A leading dot counts as the extension's dot: ".hidden" gives an empty base name.
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * The extension without the dot, "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		// "b.tar.gz" gives "gz", and "a." gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		// The second exists check covers the directory being created elsewhere between the check
		// and mkdirs.
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
			throw new IOException("Cannot create " + parent);
		}
		IOUtils.copyStream(new FileInputStream(src), new FileOutputStream(dst));
	}

	/**
	 * Copies the contents of src into dst, recursively. filter (may be null) chooses the entries to copy.
	 */
	public static void copyDirectory(File src, File dst, FileFilter filter, boolean preserveDate) throws IOException {
		if (!src.isDirectory()) {
			throw new IOException("Not a directory: " + src);
		}
		if (!dst.exists() && !dst.mkdirs() && !dst.exists()) {
			throw new IOException("Cannot create " + dst);
		}
		// The filter also applies inside subdirectories, and a directory it rejects is not
		// entered.
		File[] children = filter == null ? src.listFiles() : src.listFiles(filter);
		if (children == null) {
			throw new IOException("Cannot list " + src);
		}
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				copyDirectory(child, target, filter, preserveDate);
			} else {
				copyFile(child, target);
			}
			// The date is set after copying because writing changes it; a directory gets its date
			// after its contents are written.
			if (preserveDate) {
				target.setLastModified(child.lastModified());
			}
		}
	}

	/**
	 * Moves src to dst, replacing dst. Falls back to copy and delete when a rename is not possible.
	 */
	public static void moveFile(File src, File dst) throws IOException {
		if (!src.exists()) {
			throw new IOException("Missing " + src);
		}
		// dst is deleted first because renameTo onto an existing file fails on some platforms.
		if (dst.exists() && !dst.delete()) {
			throw new IOException("Cannot replace " + dst);
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// A rename fails when source and target are on different file systems; copying then
		// deleting reaches the same end state.
		if (!src.renameTo(dst)) {
			copyFile(src, dst);
			src.delete();
		}
	}

	private static int indexOfAny(String s, String chars) {
		// The first position holding any of chars: "a?b#c" with "?#" gives 1.
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}
}
