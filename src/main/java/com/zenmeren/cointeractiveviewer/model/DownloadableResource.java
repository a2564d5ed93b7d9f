/*
 * Plain mutable holder filled from a catalog or library XML; the checksum lets a file already on
 * disk spare a download.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * A file a catalog or library needs besides its XML: where to fetch it (absolutePath), where it
 * goes below the local directory (relativePath), and its checksum and size.
 */
public class DownloadableResource {

	private String checksum;
	private String relativePath;
	private String absolutePath;
	/**
	 * Boxed, so a missing size can be told from zero until getSize converts it.
	 */
	private Long size;

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * Size in bytes, 0 when the XML gave none.
	 */
	public long getSize() {
		return size == null ? 0 : size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
