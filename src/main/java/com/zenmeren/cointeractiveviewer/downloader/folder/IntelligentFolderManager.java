package com.zenmeren.cointeractiveviewer.downloader.folder;

import android.net.http.AndroidHttpClient;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder.IIntelligentFolderParser;
import com.zenmeren.commons.downloader.FileDownloadItem;
import com.zenmeren.commons.downloader.FileDownloadManager;
import com.zenmeren.commons.downloader.IFileDownloadManagerListener;
import com.zenmeren.commons.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manages the updates of intelligent folders.
 * 
 * @see LibraryCatalog
 *
 */
public class IntelligentFolderManager {
	
	/**
	 * The {@link IIntelligentFolderManagerListener}.
	 */
	private IIntelligentFolderManagerListener listener;

	
	/**
	 * Intelligent Folder Download Delegate.
	 *
	 */
	class IntelligentFolderDownloadDelegate implements IFileDownloadManagerListener {
		
		/** The intelligent folder.*/
		private LibraryCatalog intelligentFolder;
		
		/** The intelligent folder contents. */
		private byte[] intelligentFolderContents;
		
		/** The intelligent folder version. */
		private String intelligentFolderVersion;
		
		/** The intelligent new data calculated. */
		private LibraryCatalog intelligentFolderNew;
		
		/**
		 * @param aIntelligentFolderVersion The intelligent folder version.
		 */
		public void setIntelligentFolderVersion(String aIntelligentFolderVersion) {
			// Cached under the version key only after every resource has downloaded.
			this.intelligentFolderVersion = aIntelligentFolderVersion;
		}
		
		/**
		 * @param libraryCatalog The intelligent folder catalog.
		 */
		public void setIntelligentFolder(LibraryCatalog libraryCatalog) {
			this.intelligentFolder = libraryCatalog;
		}
		
		/**
		 * @param aIntelligentFolderNew The intelligent folder with new data.
		 */
		public void setIntelligentFolderNew(LibraryCatalog aIntelligentFolderNew) {
			this.intelligentFolderNew = aIntelligentFolderNew;
		}
		
		/**
		 * @param info The new intelligent folder contents.
		 */
		public void setIntelligentFolderContents(byte[] info) {
			this.intelligentFolderContents = info;
		}
				
		@Override
		public void downloadStarted(int numItems) {
			
		}

		@Override
		public void downloadProcessChanged(int numItemsDownloaded) {
			
		}

		@Override
		public void downloadProgressChanged(long bytesDownloaded, long totalBytes) {
			if (listener!=null) {
				listener.intelligentFolderDownloadProgressChanged(intelligentFolder, bytesDownloaded, totalBytes);
			}
		}

		@Override
		public void downloadItemSuccess(FileDownloadItem downloadItem) {
			
		}

		@Override
		public void downloadItemError(FileDownloadItem downloadItem) {
			
		}

		@Override
		public void downloadFinished() {
			//Save the version and intelligent folder contents in caché
			COInteractiveViewerApplicationCache.getInstance().saveString(getCacheVersionKeyForIntelligentFolder(intelligentFolder), 
																		 intelligentFolderVersion);
			COInteractiveViewerApplicationCache.getInstance().saveString(getCacheInfoKeyForIntelligentFolder(intelligentFolder), 
																		 new String(intelligentFolderContents));
			intelligentFolderVersion = null;
			intelligentFolderContents = null;
			// The folder's children are replaced in place after the cache is written.
			fillLibraryCatalogWithNewInfo(intelligentFolder, intelligentFolderNew);
			if (listener!=null) {
				listener.intelligentFolderDownloadFinished(intelligentFolder);
			}
		}

		@Override
		public void downloadFinishedWithNumErrors(int numErrors) {
			// Nothing is written to the cache on failure, so the previous version stays the
			// reference for the next check.
			intelligentFolderVersion = null;
			intelligentFolderContents = null;
			if (listener!=null) {
				listener.intelligentFolderDownloadError(intelligentFolder, null);
			}
		}

		@Override
		public void downloadStopped() {
			intelligentFolderVersion = null;
			intelligentFolderContents = null;
			if (listener!=null) {
				listener.intelligentFolderDownloadStopped(intelligentFolder);
			}
		}

		@Override
		public void downloadError(String message) {
			intelligentFolderVersion = null;
			intelligentFolderContents = null;
			if (listener!=null) {
				listener.intelligentFolderDownloadError(intelligentFolder, null);
			}
		}

	}
	
	/**
	 * Download intelligent folder info thread.
	 *
	 */
	class DownloadIntelligentFolderInfoThread extends Thread {
		/** The {@link LibraryCatalog} for the intelligent folder.*/
		private LibraryCatalog libraryCatalog;
		
		/**
		 * @param libraryCatalog The {@link LibraryCatalog} for the intelligent folder.
		 */
		public DownloadIntelligentFolderInfoThread(LibraryCatalog libraryCatalog) {
			this.libraryCatalog = libraryCatalog;
		}
		
		@Override
		public void run() {
			// Runs on its own thread, so listener callbacks from this method arrive on this
			// background thread, not the caller's.
			HttpGet getRequest = new HttpGet(libraryCatalog.getIntelligentFolderUrlForCurrentUser());
			DefaultHttpClient client = new DefaultHttpClient();
			// Gzip is requested, but the body is unzipped only when the response says
			// Content-Encoding gzip, compared ignoring case.
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
	        HttpResponse response;
			try {
				response = client.execute(getRequest);
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	Header contentEncoding = response.getFirstHeader("Content-Encoding");
		        	InputStream is = null;
		        	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		        		is = AndroidHttpClient.getUngzippedContent(response.getEntity());
		        	} else {
		        		is = response.getEntity().getContent();
		        	}
		        	IIntelligentFolderParser parser = COInteractiveViewerApplication.getInstance().getIntelligentFolderParser();
		        	// The whole body is held in memory so it can be parsed twice (version, then
		        	// full data) and cached unchanged.
		        	byte[] infoBytes = IOUtils.getByteArray(is);
		        	String aIntelligentFolderVersion = parser.parseIntelligentFolderVersion(new ByteArrayInputStream(infoBytes));
		        	//Check if the version is the same from the cached one.
		        	String aCachedVersion = getCachedVersionForIntelligentFolder(libraryCatalog);
		        	// On a first run the cached version is null, so this compare is false and
		        	// everything is downloaded. A null parsed version throws here and is reported
		        	// as an error by the catch below.
		        	if (aIntelligentFolderVersion.equals(aCachedVersion)) {
		        		if (listener!=null) {
		        			listener.intelligentFolderNoNewInfoFound(libraryCatalog);
		        		}
		        		return;
		        	} else {
		        		//All data must be downloaded
		        		//Parse and download all the intelligent info
		        		if (parser.parseIntelligentFolderDataWithIntelligentFolder(new ByteArrayInputStream(infoBytes), 
		        																   libraryCatalog)) {
		        			LibraryCatalog intelligentFolderNew = parser.getIntelligentFolderNew();
	        				IntelligentFolderDownloadDelegate downloadDelegate = new IntelligentFolderDownloadDelegate();
	        				FileDownloadManager downloadManager = new FileDownloadManager(downloadDelegate);
		        			for(DownloadableResource downloadableResource:libraryCatalog.getDownloadableResources()) {
		        				// Each local path comes from the application's URL-to-file mapping
		        				// of the resource's absolute URL.
		        				File localFile = COInteractiveViewerApplication.getInstance().getLocalFileForUrl(downloadableResource.getAbsolutePath());
		        				FileDownloadItem downloadItem = new FileDownloadItem(downloadableResource.getAbsolutePath(), localFile);
		        				downloadItem.setChecksum(downloadableResource.getChecksum());
		        				downloadItem.setSize(downloadableResource.getSize());
		        				downloadManager.addDownloadItem(downloadItem);
		        			}
		        			// The delegate is filled before startDownload so its callbacks have
		        			// the folder, version and contents they need.
		        			downloadDelegate.setIntelligentFolder(libraryCatalog);
		        			downloadDelegate.setIntelligentFolderVersion(aIntelligentFolderVersion);
		        			downloadDelegate.setIntelligentFolderContents(infoBytes);
		        			downloadDelegate.setIntelligentFolderNew(intelligentFolderNew);
		        			downloadManager.startDownload();
		        		} else {
		        			if (listener!=null) {
		        				listener.intelligentFolderDownloadError(libraryCatalog, null);
		        			}
		        			return;
		        		}
		        	}
		        } else {
		        	// Any status other than 200 is reported as an error with a null message.
		        	if (listener!=null) {
	    				listener.intelligentFolderDownloadError(libraryCatalog, null);
	    			}
		        	return;
		        }
			} catch (Exception e) {
				e.printStackTrace();
				// Network, parse and cache-read exceptions all end as an error with a null
				// message.
				if (listener!=null) {
					listener.intelligentFolderDownloadError(libraryCatalog, null);
				}
				return;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * @return Returns the {@link IIntelligentFolderManagerListener}.
	 */
	public IIntelligentFolderManagerListener getListener() {
		return listener;
	}
	
	/**
	 * @param listener The {@link IIntelligentFolderManagerListener}.
	 */
	public void setListener(IIntelligentFolderManagerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Checks if the given {@link LibraryCatalog} intelligent folder has cached information.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @return true if cached information exists, false otherwise.
	 */
	public boolean hasCachedInfoForIntelligentFolder(LibraryCatalog libraryCatalog) {
		// Only the contents key is checked; a stored version without contents counts as no cache.
		String contents = COInteractiveViewerApplicationCache.getInstance().getString(getCacheInfoKeyForIntelligentFolder(libraryCatalog));
		return contents!=null;
	}
	
	/**
	 * Retrieves the cached version for the intelligent folder.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @return The cached version for the intelligent folder.
	 */
	private String getCachedVersionForIntelligentFolder(LibraryCatalog libraryCatalog) {
		return COInteractiveViewerApplicationCache.getInstance().getString(getCacheVersionKeyForIntelligentFolder(libraryCatalog));
	}
	
	/**
	 * Parses the cached intelligent folder contents and fills the library catalog with the new information.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @return true If the intelligent folder was successfully parsed and filled, false otherwise.
	 */
	public boolean fillLibraryWithCacheIntelligentFolder(LibraryCatalog libraryCatalog) {
		boolean filled = false;
		// The catalog's children are replaced only when the cached data parses successfully.
		// Otherwise this returns false.
		String contents = COInteractiveViewerApplicationCache.getInstance().getString(getCacheInfoKeyForIntelligentFolder(libraryCatalog));
		if (contents!=null) {
        	IIntelligentFolderParser parser = COInteractiveViewerApplication.getInstance().getIntelligentFolderParser();
        	try {
        		if (parser.parseIntelligentFolderDataWithIntelligentFolder(new ByteArrayInputStream(contents.getBytes()), 
						   												   libraryCatalog)) {
        			LibraryCatalog intelligentFolderNew = parser.getIntelligentFolderNew();
        			fillLibraryCatalogWithNewInfo(libraryCatalog, intelligentFolderNew);
        			filled = true;
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filled;
	}
	
	/**
	 * Fills the given intelligent folder library catalog with the new information on the new catalog.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @param intelligentFolderNew The new {@link LibraryCatalog} info to fill.
	 */
	private void fillLibraryCatalogWithNewInfo(LibraryCatalog libraryCatalog, LibraryCatalog intelligentFolderNew) {
		//Fill the object with the new information (replacing any old data)
		libraryCatalog.resetChildCatalogs();
		// Old children and direct valid catalogs are cleared so nothing from the previous listing
		// remains.
		libraryCatalog.resetDirectValidCatalogs();
		List<LibraryCatalog> indexCatalogs = intelligentFolderNew.getIndexCatalogs();
		for(LibraryCatalog childCatalog:indexCatalogs) {
			// GO_UP_FOLDER entries are dropped. Every other index catalog is added as a child, in
			// list order.
			if (!childCatalog.getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
				libraryCatalog.addChildCatalog(childCatalog);
			}
		}
	}

	/**
	 * Starts downloading the intelligent folder updatable information.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 */
	public void startDownload(LibraryCatalog libraryCatalog) {
		// Returns at once. The outcome arrives only through the listener, from another thread.
		DownloadIntelligentFolderInfoThread downloadInfoThread = new DownloadIntelligentFolderInfoThread(libraryCatalog);
		downloadInfoThread.start();
	}
	
	/**
	 * Returns the cache info key for the given {@link LibraryCatalog} intelligent folder. This key
	 * stores the last downloaded contents of the intelligent folder.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @return The cache info key for the given {@link LibraryCatalog} intelligent folder.
	 */
	private String getCacheInfoKeyForIntelligentFolder(LibraryCatalog libraryCatalog) {
		// Keyed by catalog id: id "42" gives "CACHE_INTELLIGENT_FOLDER_42".
		return String.format("CACHE_INTELLIGENT_FOLDER_%s", libraryCatalog.getCatalogId());
	}
	
	/**
	 * Returns the cache version key for the given {@link LibraryCatalog} intelligent folder. This key
	 * stores the last downloaded version of the intelligent folder.
	 * 
	 * @param libraryCatalog The {@link LibraryCatalog} intelligent folder.
	 * @return The cache version key for the given {@link LibraryCatalog} intelligent folder.
	 */
	private String getCacheVersionKeyForIntelligentFolder(LibraryCatalog libraryCatalog) {
		// Id "42" gives "CACHE_INTELLIGENT_FOLDER_VERSION_42", which is distinct from the contents
		// key for the same id.
		return String.format("CACHE_INTELLIGENT_FOLDER_VERSION_%s", libraryCatalog.getCatalogId());
	}

}
