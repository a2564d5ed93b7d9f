/*
 * Fetches the library descriptor from its remote path, then downloads the library's resources
 * through one shared FileDownloadManager and forwards the manager's events to the downloader
 * listener. startDownload posts an AsyncTask that requests the XML, saves it to a temporary file
 * and passes it to processLibraryData; only if that accepts it does the file replace the cached
 * library XML. startDownloadLibraryResources queues either one compressed archive or one item per
 * resource. downloadFinished then either reports completion or hands the archive to
 * processResourcesFile.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.downloader.FileDownloadItem;
import com.zenmeren.commons.downloader.FileDownloadManager;
import com.zenmeren.commons.downloader.IFileDownloadManagerListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloader utilizado para recuperar la versión más reciente de la biblioteca desde el servidor.
 * 
 * NOTA: utiliza un delegado de descargas múltiples.
 *
 */
public class RemoteLibraryDownloader extends BaseLibraryDownloader implements IFileDownloadManagerListener {
	
	/**
	 * Calls back into this object through the listener methods below, and is reused for every
	 * resource download.
	 */
	private FileDownloadManager downloadManager = new FileDownloadManager(this);
	/**
	 * Set only for compressed libraries, and read again in downloadFinished, so it must come from
	 * the most recent fill.
	 */
	private FileDownloadItem resourcesDownloadItem;
	private RemoteLibraryDownloadAsyncTask asyncTask;
	
	public RemoteLibraryDownloader() {
		downloadManager.setNumRetries(2);
	}
	
	@Override
	public void startDownload(final Handler handler) {
		// The flag is raised before the task is posted, so callers see the downloading state at
		// once.
		this.setDownloading(true);
		
		// On the first run libraryNew is null and there is no previous library to keep as the old
		// one.
		if (getLibraryNew() != null) {
			setLibraryOld(getLibraryNew());
		}
		
		// AsyncTask.execute must be called on the main thread, so the task is created and started
		// on the handler's thread. Any exception thrown there is caught and dropped, and the
		// listener hears nothing.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					asyncTask = new RemoteLibraryDownloadAsyncTask();
					asyncTask.execute((Void)null);	
				} catch (Exception e) {}
			}

		});
		
	}
	
	@Override
	public void stopDownload() {
		this.setDownloading(false);
		
		downloadManager.stopDownloads();
	}
	
	@Override
	public void startDownloadLibraryResources(Library library) {
		this.setDownloading(true);

		// Clears items queued for an earlier library, so only this library's files are fetched.
		downloadManager.removeAllDownloadItems();
		fillDownloadItemsForLibrary(downloadManager, library);
		
		downloadManager.startDownload();
	}
	
	private void fillDownloadItemsForLibrary(FileDownloadManager manager, Library library) {
		if (library.isCompressedResources()) {
			//La biblioteca está comprimida -> 1 descarga
			resourcesDownloadItem = new FileDownloadItem(library.getResourcesPath(), 
					COInteractiveViewerApplication.getInstance().getLocalFileForUrl(library.getResourcesPath()));
			// The temporary name carries the version: local file res.zip with version 3 downloads
			// into res.zip-3.download.
			resourcesDownloadItem.setTmpFile(new File(String.format("%s-%s.download", resourcesDownloadItem.getLocalFile().getAbsolutePath(), library.getVersion())));
			
			resourcesDownloadItem.setChecksum(library.getChecksum());
			
			manager.addDownloadItem(resourcesDownloadItem);
		} else {
			//La biblioteca NO está comprimida -> descargar cada recurso
			String baseRemotePath = URLUtils.getBaseUrl(library.getLibraryLoadInfo().getRemotePath());
			for (DownloadableResource downloadableResource:library.getDownloadableResources()) {
				String remotePath = String.format("%s/%s", baseRemotePath, downloadableResource.getRelativePath());
				File localFile = new File(library.getLocalDir(), downloadableResource.getRelativePath());
				// A relative path such as ../other/file resolves outside the library directory, so
				// that resource is left out of the queue without any report.
				if (!isInsideDirectory(new File(library.getLocalDir(), "."), localFile)) {
					continue;
				}
				
				FileDownloadItem item = new FileDownloadItem(remotePath, localFile);
				// Each resource downloads into a .download file beside its target.
				item.setTmpFile(new File(String.format("%s.download", localFile.getAbsolutePath())));
				item.setChecksum(downloadableResource.getChecksum());
				item.setSize(downloadableResource.getSize());
				
				manager.addDownloadItem(item);
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. Appending the
	 * separator stops /data/lib from matching /data/library/x. If either path cannot be resolved,
	 * the file is treated as outside.
	 */
	private boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// IFileDownloadManagerListener
	////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void downloadItemSuccess(FileDownloadItem downloadItem) {
	}

	/**
	 * Like downloadItemSuccess, this forwards nothing. Failures reach the listener only through
	 * downloadFinishedWithNumErrors or downloadError.
	 */
	@Override
	public void downloadItemError(FileDownloadItem downloadItem) {
	}

	@Override
	public void downloadFinished() {
		// Uncompressed resources are ready in place. In both branches the downloading flag is
		// cleared only when a listener is set.
		if (!getLibraryNew().isCompressedResources()) {
			if (this.getDownloaderListener() != null) {
				this.setDownloading(false);
				this.getDownloaderListener().libraryDownloadFinished(getLibraryNew());
			}
		} else {
			// Passes the archive's final local file, not its .download temporary file.
			processResourcesFile(resourcesDownloadItem.getLocalFile());
		}
	}
	
	@Override
	public void downloadFinishedWithNumErrors(int numErrors) {
		if (this.getDownloaderListener() != null) {
			this.setDownloading(false);
			// Only a null message is passed on; the number of errors is not.
			this.getDownloaderListener().libraryDownloadError(null);
		}
	}

	@Override
	public void downloadStopped() {
		if (getDownloaderListener() != null) {
			this.setDownloading(false);
			getDownloaderListener().libraryDownloadStopped();
		}
	}

	@Override
	public void downloadError(String message) {
		if (this.getDownloaderListener() != null) {
			this.setDownloading(false);
			getDownloaderListener().libraryDownloadError(message);
		}
	}

	@Override
	public void downloadStarted(int numItems) {
		if (this.getDownloaderListener() != null) {
			getDownloaderListener().libraryDownloadStarted(numItems);
		}
	}
	
	@Override
	public void downloadProcessChanged(int numItems) {
		if (this.getDownloaderListener() != null) {
			getDownloaderListener().libraryDownloadProcessChanged(numItems);
		}
	}
	
	@Override
	public void downloadProgressChanged(long downloadedBytes, long totalBytes) {
		if (this.getDownloaderListener() != null) {
			getDownloaderListener().libraryDownloadProgressChanged(downloadedBytes, totalBytes);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Clases internas
	////////////////////////////////////////////////////////////////////////////////////////
	
	class RemoteLibraryDownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
	    protected Boolean doInBackground(Void... params) {
	    	boolean success = false;
			// The current time in milliseconds is added as a ts parameter, so each request URL
			// differs and intermediate caches cannot return an older copy.
			String url = String.format("%s?ts=%s", getLibraryLoadInfo().getRemotePath(), new Date().getTime());   

		    HttpGet getRequest = new HttpGet(url);
		    DefaultHttpClient client = new DefaultHttpClient();
		    
	        // Asks the server for gzip. The body is decoded further down only when the
	        // Content-Encoding header says gzip.
	        AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);

			try {
			    HttpResponse response = client.execute(getRequest);
			    
			    // For any other status the listener gets a generic error, yet the task still
			    // returns true.
			    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			    	File libraryLocalCacheFile = getLibraryLoadInfo().getLibraryLocalCacheBaseDir();
			    	
			    	if (!libraryLocalCacheFile.exists()) {
			    		libraryLocalCacheFile.mkdirs();
			    	}
			    	
			    	File libraryXMLFile = getLibraryLoadInfo().getLibraryXMLFile();
			    	File libraryXMLFileTmp = new File(getLibraryLoadInfo().getLibraryXMLFile().getAbsolutePath() + ".tmp");
	
			        // mkdirs returns false when the directory already exists, so exists is checked
			        // again after it.
			        if (libraryXMLFile.getParentFile().exists() || libraryXMLFile.getParentFile().mkdirs() || libraryXMLFile.getParentFile().exists()) {
			    	  	
				        InputStream is = null;
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				            is = AndroidHttpClient.getUngzippedContent(response.getEntity());
				        }
				        else {
				            is = response.getEntity().getContent();
				        }
	
				        // Cargar los datos obtenidos desde el servidor. Se guardan en forma de fichero temporal.
				        FileOutputStream fos = new FileOutputStream(libraryXMLFileTmp);
				        // The whole body goes to the .tmp file first, so a failed transfer leaves
				        // the cached library XML untouched.
				        IOUtils.copyStream(is, fos);
				        fos.close();
				        
				        //Cargar los datos de la bibblioteca. Si OK -> renombrar fichero tmp -> library.xml
				        if (processLibraryData(libraryXMLFileTmp)) {
				            // If processLibraryData returns false, the .tmp file stays, the cached
				            // XML is kept, and success is still set to true.
				            FileUtils.moveFile(libraryXMLFileTmp, libraryXMLFile);
				            getLibraryLoadInfo().clearCacheInfo();
				        }   
				        
				        //Marcar que ya no estamos descargando
				        setDownloading(false);
				        success = true;
				    } else {
						// Reached when the XML file's parent directory can neither be found nor
						// created.
						setDownloading(false);
						if (getDownloaderListener() != null) {
							getDownloaderListener().libraryDownloadError(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
						}
					}    			    	
	
				} else {
					setDownloading(false);
					if (getDownloaderListener() != null) {
						getDownloaderListener().libraryDownloadError(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
					}
					success = true;
				}
			} catch (Exception e) {
				// Any network, file or parsing exception ends here with a generic error, and the
				// task returns false.
				e.printStackTrace();
				setDownloading(false);
				if (getDownloaderListener() != null) {
					getDownloaderListener().libraryDownloadError(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
				}
			} finally {
				// Runs on every path and releases the client's connections.
				client.getConnectionManager().shutdown();
			}

			return success;
	    }
	  
	}

}
