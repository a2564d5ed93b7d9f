/*
 * Mutable description of one download shared by the downloaders: the callables read the URL and
 * the files, FileDownloadSizeCallable and FileDownloaderSizeService write the size, and the
 * checksum decides when a file counts as complete. The temporary file is derived from localFile
 * unless one is set, so localFile must be non-null when getTmpFile is used without it.
 */
package com.zenmeren.commons.downloader;

import com.zenmeren.commons.utils.MD5Utils;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * One file to download: its URL, the final local file, the temporary file it is written to first
 * (by default the local file plus ".download"), the expected MD5 (optional) and the size in bytes
 * (0 when unknown). Equality is identity: the manager keys its progress map by item.
 */
public class FileDownloadItem {

	private final String url;
	private final File localFile;
	private File tmpFile;
	/**
	 * Compared case-insensitively to the MD5 of a file; null or empty turns checking off.
	 */
	private String checksum;
	/**
	 * Callers treat 0 or less as unknown.
	 */
	private long size;

	public FileDownloadItem(String url, File localFile) {
		this.url = url;
		this.localFile = localFile;
	}

	/**
	 * True when the local file exists and its MD5 equals the checksum. An item without checksum
	 * never counts as already there.
	 */
	public boolean existsWithSameChecksum() {
		// Without a checksum the item never counts as present, even when the file exists, so it is
		// downloaded again.
		if (StringUtils.isEmpty(checksum) || localFile == null || !localFile.isFile()) {
			return false;
		}
		return hasChecksum(localFile);
	}

	/**
	 * True when there is no checksum to meet or the MD5 of file equals it (case ignored).
	 */
	public boolean hasChecksum(File file) {
		if (StringUtils.isEmpty(checksum)) {
			return true;
		}
		try {
			// A file that cannot be read counts as not matching.
			return checksum.equalsIgnoreCase(MD5Utils.calculateMD5(file));
		} catch (IOException e) {
			return false;
		}
	}

	public String getUrl() {
		return url;
	}

	public File getLocalFile() {
		return localFile;
	}

	public File getTmpFile() {
		// Derived on each call, so "/data/a.zip" gives "/data/a.zip.download".
		return tmpFile != null ? tmpFile : new File(localFile.getAbsolutePath() + ".download");
	}

	public void setTmpFile(File tmpFile) {
		this.tmpFile = tmpFile;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * A null size means unknown (0).
	 */
	public void setSize(Long size) {
		// FileDownloaderSizeService passes null for a URL the service did not answer.
		this.size = size == null ? 0 : size;
	}

	@Override
	public String toString() {
		// Used for display only; equals and hashCode are not overridden.
		return url + " -> " + localFile;
	}
}
