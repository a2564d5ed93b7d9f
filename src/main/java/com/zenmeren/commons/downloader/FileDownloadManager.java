/*
 * Downloads a batch of files concurrently and reports progress and completion to one listener.
 * Items are queued with addDownloadItem, then startDownload creates a fixed pool and works out the
 * total byte count. It uses a size web service when calculateSizeServiceUrl is set, or otherwise a
 * FileDownloadSizeCallable on the pool, and only then submits one DownloadFileCallable per item.
 * Those callables call back into this class, which records each item as succeeded or failed and
 * sums per-item byte counts for progress. When succeeded plus failed equals the queue size, the
 * pool is shut down and the listener gets one final callback.
 */
package com.zenmeren.commons.downloader;

import com.zenmeren.commons.downloader.size.FileDownloaderSizeService;
import com.zenmeren.commons.downloader.size.IFileDownloaderSizeServiceListener;
import com.zenmeren.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileDownloadManager extends AbstractFileDownloadItemListener {

	private IFileDownloadManagerListener listener;
	
	protected ExecutorService pool;
	private int numRetries;
	private int numConcurrentDownloads;
	private ArrayList<FileDownloadItem> fileDownloadItems;
	private ArrayList<FileDownloadItem> successDownloadedItems;
	private ArrayList<FileDownloadItem> errorDownloadedItems;
	
	private String calculateSizeServiceUrl;
	/**
	 * Holds the latest received byte count per item; every queued item is zeroed before any
	 * download starts.
	 */
	private HashMap<FileDownloadItem, Long> bytesDownloadedPerFileDownloadItem;
	private Long totalDownloadSize;


	public FileDownloadManager(IFileDownloadManagerListener listener) {
		this.fileDownloadItems = new ArrayList<FileDownloadItem>();
		this.successDownloadedItems = new ArrayList<FileDownloadItem>(); 
		this.errorDownloadedItems = new ArrayList<FileDownloadItem>();
		this.numConcurrentDownloads = 5;
		this.bytesDownloadedPerFileDownloadItem = new HashMap<FileDownloadItem, Long>();
		this.listener = listener;
	}

	
	
	public void removeAllDownloadItems() {
	    fileDownloadItems.clear();
	}
	
	public void addDownloadItem(FileDownloadItem downloadItem) {
	    // Items for which existsWithSameChecksum is true are never queued, so they count neither
	    // toward the total size nor toward completion.
	    if (!downloadItem.existsWithSameChecksum()) {
	        fileDownloadItems.add(downloadItem);
	    }
	}
	
	public void addDownloadItemsAndStartDownload(ArrayList<FileDownloadItem> downloadItems) {
	    for (FileDownloadItem fdi : downloadItems) {
	        addDownloadItem(fdi);    
	    }
	    
	    startDownload();
	}
	
	public void startDownload() {
 
	    synchronized (this) {
	        // With nothing queued, the listener is told at once that downloading finished, and no
	        // pool is created.
	        if (fileDownloadItems.size() == 0) {
	            listener.downloadFinished();
	        } else {
	       
    	        // Earlier results are cleared, but the queue itself is kept.
    	        successDownloadedItems.clear();
    	        errorDownloadedItems.clear();
    	        // The pool size is read only here, so setNumConcurrentDownloads affects only later
    	        // calls to startDownload.
    	        pool = Executors.newFixedThreadPool(numConcurrentDownloads);
    	        
    	        calculateDownloadSize();
	            
	        }
	    }
 	}
	
	public void stopDownloads() {

		if (pool != null) {
			pool.shutdownNow();
		}

	}

	private void calculateDownloadSize() {
		if (calculateSizeServiceUrl != null) {
			calculateDownloadSizeWithService();
		} else {
			calculateDownloadSizeWithoutService();
		}
	}

	private void calculateDownloadSizeWithService() {
		FileDownloaderSizeService fileDownloadSizeService = new FileDownloaderSizeService(calculateSizeServiceUrl, new IFileDownloaderSizeServiceListener() {

			@Override
			public void successCalculatingSizes(FileDownloaderSizeService service, long totalSize, HashMap<FileDownloadItem, Long> sizeByItem) {
				totalDownloadSize = totalSize;
				doStartDownloadItems();
			}

			@Override
			public void errorCalculatingSizes(FileDownloaderSizeService service, String errorMessage, ArrayList<FileDownloadItem> downloadItems) {
				// On failure the listener gets downloadError, and no item download is started.
				listener.downloadError(errorMessage);
			}
		});

		fileDownloadSizeService.calculateSize(fileDownloadItems);

	}

	private void calculateDownloadSizeWithoutService() {
		final FileDownloadSizeCallable callable = new FileDownloadSizeCallable(fileDownloadItems);
		final Future<Long> downloadSizeFuture = pool.submit(callable);
		// Waiting on the future in a separate thread keeps startDownload from blocking. A failed
		// size calculation goes to downloadError, and downloads never start.
		Thread calculateSizeThread = new Thread() {
			@Override
			public void run() {
		
				try {
					totalDownloadSize = downloadSizeFuture.get();

					doStartDownloadItems();

				} catch (Exception e) {
					LogUtils.e(e);
					listener.downloadError(e.getMessage());
				}
				
				
			}
		};

		calculateSizeThread.start();
	}
	
	

	private void doStartDownloadItems() {
		
		// Zeroing first ensures that the sum in downloadItemProcessChanged finds an entry for
		// every queued item, even one that has not yet reported progress.
		for (FileDownloadItem downloadItem : fileDownloadItems) {
			bytesDownloadedPerFileDownloadItem.put(downloadItem, 0L);
		}
		
		for (FileDownloadItem downloadItem : fileDownloadItems) {
			try {
				doDownloadItem(downloadItem);
			} catch (Exception e) {
				e.printStackTrace();
				// A submit that throws is passed to manageFinishedDownload as a failure.
				manageFinishedDownload(downloadItem, false);
			}
		}
	}

	public void doDownloadItem(FileDownloadItem downloadItem) {

		DownloadFileCallable downloadCallable = new DownloadFileCallable(downloadItem, this);
		pool.submit(downloadCallable);

	}


	@Override
	public void downloadItemFinished(FileDownloadItem item) {
		synchronized (this) {
			successDownloadedItems.add(item);
			manageFinishedDownload(item, true);
		}
	}

	@Override
	public void downloadItemFinishedWithError(FileDownloadItem item, String error) {
		synchronized (this) {
			synchronized (this) {
				errorDownloadedItems.add(item);
				manageFinishedDownload(item, false);
			}
		}
	}
	
	@Override
	public void downloadItemFinishedWithChecksumError(FileDownloadItem item) {
		synchronized (this) {
			synchronized (this) {
				errorDownloadedItems.add(item);
				manageFinishedDownload(item, false);
			}
		}
	}

	@Override
	public synchronized void downloadItemProcessChanged(FileDownloadItem item, Long receivedSize, Long totalSize) {
		

		// receivedSize is the item's running total, not a delta. For example, items at 300 and 200
		// bytes report 500 against totalDownloadSize. The totalSize argument is not used.
		bytesDownloadedPerFileDownloadItem.put(item, receivedSize);
		
		long bytesDownloaded = 0;
		for (FileDownloadItem downloadItem : fileDownloadItems) {
			bytesDownloaded += bytesDownloadedPerFileDownloadItem.get(downloadItem);
		}
			
		
		listener.downloadProgressChanged(bytesDownloaded, totalDownloadSize);
	}

	private void manageFinishedDownload(FileDownloadItem item, boolean isSuccess) {
		synchronized (this) {
			synchronized (this) {
				if (hasFinished()) {
					// shutdown accepts no new tasks but lets running ones finish. The item that
					// completes the batch gets only this final callback, not downloadItemSuccess
					// or downloadItemError.
					pool.shutdown();
					
					if (listener != null) {
						
						if (errorDownloadedItems.size() == 0) {
							listener.downloadFinished();
						} else {
							listener.downloadFinishedWithNumErrors(errorDownloadedItems.size());
						}
						
					} 
					
				} else {
					
					
					if (listener != null) {
						
						if (isSuccess) {
							listener.downloadItemSuccess(item);
							// Progress here is the count of succeeded items, not bytes.
							listener.downloadProcessChanged(successDownloadedItems.size());
						} else {
							listener.downloadItemError(item);
						}
					}

				}

			}
		}
		
	}
	
	public boolean hasFinished() {
		// An empty queue counts as finished. With 3 queued items, 2 succeeded and 1 failed give 2
		// + 1 == 3.
		return fileDownloadItems == null || successDownloadedItems.size() + errorDownloadedItems.size() == fileDownloadItems.size();
	}

	public ArrayList<FileDownloadItem> getFileDownloadItems() {
		// Returns the internal list itself, so a caller's changes alter the queue.
		return fileDownloadItems;
	}

	public ArrayList<FileDownloadItem> getErrorDownloadedItems() {
		return errorDownloadedItems;
	}

	public int getNumRetries() {
		return numRetries;
	}

	public void setNumRetries(int numRetries) {
		this.numRetries = numRetries;
	}

	public int getNumConcurrentDownloads() {
		return numConcurrentDownloads;
	}

	public void setNumConcurrentDownloads(int numConcurrentDownloads) {
		this.numConcurrentDownloads = numConcurrentDownloads;
	}

}
