/*
 * The two results of FileDownloaderSizeService.calculateSize; each passes the service back, so one
 * listener can serve several services.
 */
package com.zenmeren.commons.downloader.size;

import com.zenmeren.commons.downloader.FileDownloadItem;

import java.util.ArrayList;
import java.util.HashMap;

public interface IFileDownloaderSizeServiceListener {

	void successCalculatingSizes(FileDownloaderSizeService service, long totalSize, HashMap<FileDownloadItem, Long> sizeByItem);

	void errorCalculatingSizes(FileDownloaderSizeService service, String errorMessage, ArrayList<FileDownloadItem> downloadItems);
}
