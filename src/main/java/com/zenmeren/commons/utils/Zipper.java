/*
 * The File overload opens the archive and hands it to the stream overload, which owns the stream
 * from then on and closes it on every path. Entries are written one after another straight from
 * the ZipInputStream. An entry that escapes destDir stops the run, and the entries before it stay
 * on disk.
 */
package com.zenmeren.commons.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives into a directory, keeping their folders.
 */
public class Zipper {

	public boolean unzip(File zipFile, File destDir) {
		try {
			// A missing or unreadable file fails in the FileInputStream constructor and returns
			// false.
			return unzip(new FileInputStream(zipFile), destDir);
		} catch (IOException e) {
			LogUtils.e(e);
			return false;
		}
	}

	/**
	 * Unpacks the stream into destDir (created when missing) and closes the stream. It fails, and
	 * stops, on a read error or on an entry whose path leads outside destDir.
	 */
	public boolean unzip(InputStream zip, File destDir) {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zip));
		try {
			// The second exists check covers the directory being created by someone else between
			// the first check and mkdirs.
			if (!destDir.exists() && !destDir.mkdirs() && !destDir.exists()) {
				return false;
			}
			String destPath = destDir.getCanonicalPath();
			byte[] buffer = new byte[16 * 1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				String targetPath = target.getCanonicalPath();
				// Comparing canonical paths plus a separator rejects names such as "../x". It also
				// rejects a sibling such as "dest2" that merely shares the prefix.
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					LogUtils.d("Zip entry outside the destination: " + entry.getName());
					return false;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// getParentFile is not null here, because target lies inside destDir.
				target.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(target);
				try {
					int read;
					// zis.read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((read = zis.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					// Only the output file is closed here. The zip stream stays open for the next
					// entry.
					os.close();
				}
			}
			return true;
		} catch (IOException e) {
			LogUtils.e(e);
			return false;
		} finally {
			IOUtils.closeQuietly(zis);
		}
	}
}
