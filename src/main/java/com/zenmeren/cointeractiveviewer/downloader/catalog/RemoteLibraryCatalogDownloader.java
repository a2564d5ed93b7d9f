/*
 * Downloads a library catalog in one of two ways. Uncompressed interactive catalogs go in two
 * stages: a second manager fetches the catalog XML, and optionally a separate resources XML, then
 * its finish callback parses the resource list and queues every resource on the main manager.
 * Other catalogs download a single catalog file on the main manager. Callbacks from the main
 * manager pass progress to the download listener only while the downloading flag is set. On
 * finish, compressed interactive or package catalogs go to processInteractiveFileOrDirectory, and
 * the rest run processWebZipPaths and then report finished.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.parser.sax.DownloadableResourcesSaxParser;
import com.zenmeren.commons.downloader.AbstractFileDownloadManagerListener;
import com.zenmeren.commons.downloader.FileDownloadItem;
import com.zenmeren.commons.downloader.FileDownloadManager;
import com.zenmeren.commons.downloader.IFileDownloadManagerListener;
import com.zenmeren.commons.utils.MD5Utils;
import com.zenmeren.commons.utils.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Remote {@link LibraryCatalog} downloader. It downloads the catalog from its remote path and
 * works as an {@link IFileDownloadManagerListener} implementation.
 */
public class RemoteLibraryCatalogDownloader extends BaseLibraryCatalogDownloader implements
		IFileDownloadManagerListener {
	
	/** File download manager to manage the download. */
	private FileDownloadManager downloadManager;
	
	/** The download item for the catalog file. */
	private FileDownloadItem catalogFileDownloadItem;
	
	/** The download item for resources. */
	private FileDownloadItem resourcesDownloadItem;
	
	/** File download manager of the catalog XML stage of interactive catalogs. */
	private FileDownloadManager catalogXMLDownloadManager;
	
	
	/**
	 * Constructor
	 */
	public RemoteLibraryCatalogDownloader() {
		// The main manager reports to this object, so its callbacks drive the catalog listener.
		// The same manager is reused for both the single catalog file and the resource stage.
		downloadManager = new FileDownloadManager(this);
		downloadManager.setNumRetries(2); //Two retries!
	}
	
	@Override
	public void startDownload() {
		// The flag is set before anything is queued because every forwarding callback below checks
		// it. Clearing old items keeps a restart from also fetching the previous run's queue.
		setDownloading(true);
		downloadManager.removeAllDownloadItems();
		//First, calculate catalog size
		if (getDownloadListener()!=null && getDownloadListener()!=null) {
			getDownloadListener().catalogDownloadProgressCalculatingSize(getLibraryCatalog());
		}
		// For example, an INTERACTIVE catalog whose library is not compressed takes the two-stage
		// path, while a compressed library or any other catalog type downloads one file.
		boolean isUncompressedInteractive = !getLibraryCatalog().getLibrary().isCompressedResources() && 
								getLibraryCatalog().getCatalogType().equals(CatalogType.INTERACTIVE);
		if (isUncompressedInteractive) {
			// This manager has its own listener, so progress from the XML stage is not forwarded.
			// Its success starts the resource stage, and every failure clears the flag and reports
			// an error.
			catalogXMLDownloadManager = new FileDownloadManager(new AbstractFileDownloadManagerListener() {
				@Override
				public void downloadFinished() {
					try {
						// Parsing or file errors while queuing resources are turned into a catalog
						// error so the flag does not stay set.
						doDownloadLibraryResources();
					} catch (Exception e) {
						e.printStackTrace();
						setDownloading(false);
						if (getDownloadListener() != null) {
							getDownloadListener().catalogDownloadError(getLibraryCatalog(), e.getMessage());
						}
					}
				}
				
				@Override
				public void downloadError(String message) {
					setDownloading(false);
					if (getDownloadListener() != null) {
						getDownloadListener().catalogDownloadError(getLibraryCatalog(), message);
					}
				}
				
				@Override
				public void downloadFinishedWithNumErrors(int numErrors) {
					setDownloading(false);
					if (getDownloadListener() != null) {
						// This path reports a null message, while the main manager's equivalent
						// callback reports an empty string.
						getDownloadListener().catalogDownloadError(getLibraryCatalog(), null);
					}
				}
			});
			String catalogXMLPath = getLibraryCatalog().getPath();
			FileDownloadItem catalogXMLDownloadItem = new FileDownloadItem(catalogXMLPath,
																		   getLibraryCatalog().getInteractiveCatalogXMLFile());
			// Size 0 is given because the XML's size is not known in advance, unlike the
			// single-file path, which uses the catalog's declared size.
			catalogXMLDownloadItem.setTmpFile(new File(getLibraryCatalog().getLocalFile().getAbsolutePath()+".download"));
			catalogXMLDownloadItem.setChecksum(getLibraryCatalog().getChecksum());
			catalogXMLDownloadItem.setSize(0);
			catalogXMLDownloadManager.addDownloadItem(catalogXMLDownloadItem);
			
			// With expanded pages XML, the resource list lives in its own file, fetched here in
			// the same stage so both XMLs exist before parsing.
			if (getLibraryCatalog().getLibrary().isExpandPagesXml()) {
				String catalogDownlodableResourcesXMLPath = getLibraryCatalog().getDownloadableResourcesPath();
				FileDownloadItem catalogDownloadableResourcesDownloadItem = new FileDownloadItem(catalogDownlodableResourcesXMLPath,
						 getLibraryCatalog().getInteractiveCatalogDownloadableResourcesFile());
				catalogDownloadableResourcesDownloadItem.setTmpFile(new File(getLibraryCatalog().getLocalDownloadableResourcesFile().getAbsolutePath()+".download"));
				catalogDownloadableResourcesDownloadItem.setChecksum(getLibraryCatalog().getDownloadableResourcesChecksum());
				catalogDownloadableResourcesDownloadItem.setSize(0);
				catalogXMLDownloadManager.addDownloadItem(catalogDownloadableResourcesDownloadItem);
			}
			
			catalogXMLDownloadManager.startDownload();
			
		} else {
			catalogFileDownloadItem = new FileDownloadItem(getLibraryCatalog().getPath(),
														   getLibraryCatalog().getLocalFile());
			// The version is part of the temp name, so different versions get different temp
			// files. For example, local file cat.zip with version 3 gives cat.zip-3.download.
			catalogFileDownloadItem.setTmpFile(new File(String.format("%s-%s.download",
																	  catalogFileDownloadItem.getLocalFile().getAbsolutePath(),
																	  getLibraryCatalog().getVersion())));
			catalogFileDownloadItem.setChecksum(getLibraryCatalog().getChecksum());
			catalogFileDownloadItem.setSize(getLibraryCatalog().getSize());
			downloadManager.addDownloadItem(catalogFileDownloadItem);
			
			downloadManager.startDownload();
		}
					
	}


	/**
	 * This runs from the XML manager's finish callback and refills the main manager, whose
	 * callbacks then report progress and completion.
	 */
	@SuppressWarnings("resource")
	private void doDownloadLibraryResources() throws IOException {
		downloadManager.removeAllDownloadItems();
		// For library base URL B and catalog id c1 this gives "B/c1", so a resource "img/a.png" is
		// fetched from "B/c1/img/a.png".
		String baseRemotePath = String.format("%s/%s",
											  URLUtils.getBaseUrl(getLibraryCatalog().getLibrary().getLibraryLoadInfo().getRemotePath()),
										      getLibraryCatalog().getCatalogId());
		//Process the downloadable resources XML.
		File downloadableResourcesFile;
		if (getLibraryCatalog().getLibrary().isExpandPagesXml()) {
			downloadableResourcesFile = getLibraryCatalog().getInteractiveCatalogDownloadableResourcesFile();
		} else {
			downloadableResourcesFile = getLibraryCatalog().getInteractiveCatalogXMLFile();
		}

		DownloadableResourcesSaxParser resourcesParser = new DownloadableResourcesSaxParser();
		ArrayList<DownloadableResource> downloadableResources = resourcesParser.parseDownloadableResources(new FileInputStream(downloadableResourcesFile));
		// Appending "." still resolves to the base directory itself once the path is
		// canonicalized.
		File localBaseDir = new File(getLibraryCatalog().getLocalBaseDir(), ".");
		for(DownloadableResource downloadableResource:downloadableResources) {
			String remotePath = String.format("%s/%s", baseRemotePath, downloadableResource.getRelativePath());
			File localFile = new File(getLibraryCatalog().getLocalBaseDir(), downloadableResource.getRelativePath());
			// Resources whose relative path resolves outside the local base directory, for example
			// through "..", are never queued.
			if (!isInsideDirectory(localBaseDir, localFile)) {
				continue;
			}
			//Check if the resource was already downloaded
			if (localFile.exists() && MD5Utils.calculateMD5(localFile).equalsIgnoreCase(downloadableResource.getChecksum())) {
				continue;
			}
			FileDownloadItem item = new FileDownloadItem(remotePath,localFile);
			item.setTmpFile(new File(String.format("%s.download",localFile.getAbsolutePath())));
			item.setChecksum(downloadableResource.getChecksum());
			item.setSize(downloadableResource.getSize());
			downloadManager.addDownloadItem(item);
		}

		downloadManager.startDownload();
	}

	/**
	 * Checks whether the given file is located inside the given directory.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops base "/d/cat" from matching "/d/catalog/x". The base
		// directory itself does not count as inside.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(basePrefix);
	}
	
	@Override
	public void stopDownload() {
		// Clearing the flag first makes downloadFinished and the progress callbacks ignore
		// anything arriving after the stop.
		setDownloading(false);
		downloadManager.stopDownloads();
		if (catalogXMLDownloadManager != null) {
			catalogXMLDownloadManager.stopDownloads();
		}
	}

	public void downloadStarted(int numItems) {
		// The flag check drops events that arrive after a stop or an error.
		if (isDownloading() && getDownloadListener() != null) {
			getDownloadListener().catalogDownloadStarted(getLibraryCatalog(), numItems);
		}
	}

	public void downloadProcessChanged(int numItemsDownloaded) {
		if (isDownloading() && getDownloadListener() != null) {
			getDownloadListener().catalogDownloadProcessChanged(getLibraryCatalog(), numItemsDownloaded);
		}
	}

	public void downloadProgressChanged(long bytesDownloaded, long totalBytes) {
		if (isDownloading() && getDownloadListener() != null) {
			getDownloadListener().catalogDownloadProgressChanged(getLibraryCatalog(), bytesDownloaded, totalBytes);
		}
	}

	public void downloadItemSuccess(FileDownloadItem downloadItem) {
		
	}

	public void downloadItemError(FileDownloadItem downloadItem) {
		
	}

	public void downloadFinished() {
		// After stopDownload this does nothing, so a stopped download never reports finished.
		if (isDownloading()) {
			if ((getLibraryCatalog().getCatalogType().equals(CatalogType.INTERACTIVE) || 
				 getLibraryCatalog().getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)) && 
				 (getLibraryCatalog().getLibrary().isCompressedResources())) {
				// Here the flag stays set and no finished event is sent; both are left to
				// processInteractiveFileOrDirectory.
				processInteractiveFileOrDirectory(catalogFileDownloadItem.getLocalFile());
			} else {
				// The flag is cleared before the listener is told, so a listener that restarts the
				// download sees a consistent state.
				setDownloading(false);
				processWebZipPaths();
				if (getDownloadListener()!=null) {
					getDownloadListener().catalogDownloadFinished(getLibraryCatalog());
				}
			}
		}
	}

	public void downloadFinishedWithNumErrors(int numErrors) {
		setDownloading(false);
		if (getDownloadListener()!=null) {
			// Only an empty message is passed; the number of failed items is not forwarded.
			getDownloadListener().catalogDownloadError(getLibraryCatalog(), "");
		}
	}

	public void downloadStopped() {
		// The flag is not touched here because stopDownload has already cleared it.
		if (getDownloadListener()!=null) {
			getDownloadListener().catalogDownloadStopped(getLibraryCatalog());
		}
	}

	public void downloadError(String message) {
		setDownloading(false);
		if (getDownloadListener()!=null) {
			getDownloadListener().catalogDownloadError(getLibraryCatalog(), message);
		}
		
	}

}
